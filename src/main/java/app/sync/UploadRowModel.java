/*
 * Holds the object and template behind one upload row and builds the row's display text and status
 * detail. buildDescription fills text and detail as side effects. The callers read them
 * afterwards, alongside the returned string.
 */
package app.sync;

import android.content.Context;

import de.infonova.ifas.R;

import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UploadRowModel {

    public MetaObject2 objectModel;

    public MetaObject templateModel;

    /**
     * Set by buildDescription to the template name followed by each display field's entry.
     */
    public String text;

    /// detail (optional), ist zb wenn der Wert vom Server kommt. Dann ist er höher priorisiert als der Default-Text
    public String detail;


    /**
     * Returns an empty string when objectModel or templateModel is missing, or when values has an
     * entry for the object's primary key; in that second case detail holds that entry.
     */
    public String buildDescription(Context c, Map<String, String> values, Map<String, String> columnNames) {
        if (objectModel == null || templateModel == null) return "";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(templateModel.name).append(": ");


        List<MetaField> checkedMetaFields = templateModel.getDisplayFields();

        ViewDefinition vd = new ViewDefinition(null);
        for (MetaField mf : checkedMetaFields) {
            // Each display field adds its name and label, e.g. "Status: State; ", followed by
            // whatever appendField appends for it.
            stringBuilder.append(String.format(Locale.getDefault(), "%s: %s; ", mf.name, mf.label));
            vd.appendField(stringBuilder, mf.name, columnNames, mf, false);
        }
        text = stringBuilder.toString();
        if (values != null && values.containsKey(objectModel.primaryKey)) {
            detail = values.get(objectModel.primaryKey);
            return "";
        } else if (objectModel.isNew) {
            detail = c.getString(R.string.newString);
        } else if (objectModel.isDeleted) {
            detail = c.getString(R.string.deleted);
        } else if (objectModel.isDirty) {
            detail = c.getString(R.string.modified);
        }

        return stringBuilder.toString();
    }

}
