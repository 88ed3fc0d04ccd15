package app.aggregation;

import app.aggregation2.MultiColumnRow;
import app.model.MetaField;
import app.model.MetaObject2;
import app.model.ViewDefinition;

// forwards sublist and cell events to corresponding webcontrollers.
public class RowEventForwarder implements MultiColumnRow.FieldChangeListener {

    /**
     * Both callbacks do nothing while host.scripting is null.
     */
    public final SublistFragment host;
    public final ViewDefinition config;
    public final MetaObject2 page;

    public RowEventForwarder(final SublistFragment host, final ViewDefinition config, final MetaObject2 page) {
        this.host = host;
        this.config = config;
        this.page = page;
    }

    @Override
    public void onFieldChanged(final MultiColumnRow row, final MetaField meta, final String newValue) {
        if(host.scripting != null) {
            host.scripting.notifyKeyDownDetailed(config.id, page.primaryKey, row.getRowId(), meta.name, newValue);
        }
    }

    @Override
    public void onFieldAction(final String triggererId, final String sublistId, final int rowNumber, final String rowId, final String value) {
        // Sublist key events are sent only if the view declares an onSublistKeyDown script.
        if(SublistFragment.getViewFor(host).hasScript("onSublistKeyDown")) {
            if(host.scripting != null) {
                host.scripting.notifySublistKeyDown(config.id, page.primaryKey, value, rowId, triggererId, sublistId, rowNumber);
            }
        }
    }
}
