/*
 * Forwards field edits and key actions from multi-column sublist rows to the host fragment's sync
 * helper, identifying each by this sublist's view id and the page object's primary key.
 */
package app.aggregation;

import app.aggregation2.MultiColumnRow;
import app.model.MetaField;
import app.model.MetaObject2;
import app.model.ViewDefinition;

// forwards sublist and cell events to corresponding webcontrollers.
public class RowEventForwarder implements MultiColumnRow.FieldChangeListener {

    /**
     * Both callbacks do nothing while host.syncHelper is null.
     */
    public final MetaViewDetailFragment host;
    public final ViewDefinition config;
    public final MetaObject2 page;

    public RowEventForwarder(final MetaViewDetailFragment host, final ViewDefinition config, final MetaObject2 page) {
        this.host = host;
        this.config = config;
        this.page = page;
    }

    @Override
    public void onFieldChanged(final MultiColumnRow row, final MetaField meta, final String newValue) {
        if(host.syncHelper != null) {
            // The row id and field name identify the changed cell for the sync helper.
            host.syncHelper.notifySublistFieldChanged(config.id, page.primaryKey, row.getRowId(), meta.name, newValue);
        }
    }

    @Override
    public void onFieldAction(final String triggererId, final String sublistId, final int rowNumber, final String rowId, final String value) {
        // Key actions are forwarded only if the host's own view definition has an onSublistKeyDown
        // script; the check uses host.config, not this sublist's config.
        if(host.config.hasScript("onSublistKeyDown")) {
            if(host.syncHelper != null) {
                host.syncHelper.notifySublistKeyDown(config.id, page.primaryKey, value, rowId, triggererId, sublistId, rowNumber);
            }
        }
    }
}
