package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a database table's column
 */
public class MetaField {

    public String name; // field name
    public String label; // label: name wrapped in braces
    public boolean readOnly; // editable?
    public boolean required; // mandatory?
    public boolean keyField; // is key field for this object
    public boolean foreignKey; // is foreignkey for this object
    public MetaField.FieldType fieldType; // type of this field, see enums
    public boolean copyField; // can be copied
    public boolean searchField; // is search field
    public boolean displayField; // is it part of the view?
    public boolean offlineIndex; // create db index for this column
    public int maxLength = -1; // maximum avaialable lengt htfor this value

    public boolean appointmentStart; // may represent start for an available time frame
    public boolean appointmentEnd; // may represent end for an available time frame
    public boolean forceSubmit; // always sent on save
    public boolean submitIfMissing; // sent on save when unchanged

    // for enum fields: available choices
    public Map<String, MetaFieldOption> options;

    /**
     * A null map leaves every field at its default: options null, fieldType null, maxLength -1.
     */
    public MetaField(Map<String,Object> properties) {
        if (properties == null) return;

        Object oobj;
        if((oobj = properties.get("Name")) != null) {
            name = (String) oobj;
            // The label is only set when Name is present, e.g. "City" becomes "{City}".
            label = String.format("{%s}", name);
        }

        if((oobj = properties.get("IsReadonly")) != null) {
            readOnly = (Boolean) oobj;
        }
        if((oobj = properties.get("IsRequired")) != null) {
            required = (Boolean) oobj;
        }
        if((oobj = properties.get("IsKeyField")) != null) {
            keyField = (Boolean) oobj;
        }
        if((oobj = properties.get("IsForeignKey")) != null) {
            foreignKey = (Boolean) oobj;
        }
        if((oobj = properties.get("FieldType")) != null) {
            // The numeric code is an ordinal index into FieldType, so the enum order must match
            // the codes sent (3 gives SELECT). toJson writes the ordinal back. A code outside the
            // range throws ArrayIndexOutOfBoundsException.
            fieldType = FieldType.values()[((Number)oobj).intValue()];
        }
        if((oobj = properties.get("IsCopyField")) != null) {
            copyField = (Boolean) oobj;
        }
        if((oobj = properties.get("IsSearchField")) != null) {
            searchField = (Boolean) oobj;
        }
        if((oobj = properties.get("IsDisplayField")) != null) {
            displayField = (Boolean) oobj;
        }
        if((oobj = properties.get("LoadOfflineBinaryData")) != null) {
            boolean loadOfflineBinaryData = (Boolean) oobj;
        }
        if((oobj = properties.get("MaxLen")) != null) {
            // If MaxLen is absent, maxLength stays -1.
            maxLength = ((Number) oobj).intValue();
        }
        if((oobj = properties.get("UseOfflineIndex")) != null) {
            offlineIndex = (Boolean) oobj;
        }
        // The appointment flags come from fieldType, not from properties, so without a FieldType
        // both stay false.
        appointmentStart = fieldType == FieldType.APPOINTMENT_START;
        appointmentEnd = fieldType == FieldType.APPOINTMENT_END;
        // Foreign and copy fields are sent on save even when no row shows them.
        submitIfMissing = foreignKey || copyField;

        // options stays null when MetaFieldOptions is absent. An empty list gives an empty map.
        List<Map<String, Object>> options = (List<Map<String,Object>>)(properties.get("MetaFieldOptions"));
        Map<String, MetaFieldOption> myOptions = null;
        if (options != null) {
            myOptions = new HashMap<>();
            for (int i=0;i<options.size();i++) {
                Map<String,Object> rawOption = options.get(i);
                MetaFieldOption option = new MetaFieldOption(rawOption);
                // Top-level options are depth 0.
                option.depth = 0;
                // Options are keyed by their key, so a later option with the same key replaces the
                // earlier one.
                myOptions.put(option.key, option);
            }
        }
        this.options = myOptions;
    }

    // set of available field types
    public static enum FieldType {
        STRING,
        DATE,
        BOOL,
        SELECT,
        TELEPHONE,
        MAIL,
        GUID,
        NUMBER,
        URL,
        METAOPTION,
        APPOINTMENT_START,
        APPOINTMENT_END,
        IMAGE,
        TIME,
        BINARY,
        DOCUMENT,
        DATETIME,
        UNKNOWN;
    }

    /**
     * serialize this {@link MetaField} to JSON
     * @return JSONObject with all properties as key-value pairs
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", this.name);
            result.put("isReadonly", this.readOnly);
            result.put("isRequired", this.required);
            result.put("isKeyField", this.keyField);
            result.put("isForeignKey", this.foreignKey);
            // Written as the same ordinal code the constructor reads; left out without a type.
            result.put("fieldType", this.fieldType != null ? this.fieldType.ordinal() : null);
            result.put("isCopyField", this.copyField);
            result.put("isDisplayField", this.displayField);
            result.put("isAppointmentStartField", this.appointmentStart);
            result.put("isAppointmentEndField", this.appointmentEnd);

            JSONObject options = new JSONObject();
            // With no options, an empty object is written rather than leaving the key out.
            if (this.options != null && this.options.size() >= 1) {
                for (MetaFieldOption option: this.options.values()) {
                    try {
                        // An option that fails to serialize is logged and skipped, and the others
                        // are still written.
                        options.put(option.key, option.toJson());
                    }
                    catch(JSONException jsone){
                        jsone.printStackTrace();
                    }
                }
            }
            result.put("metaFieldOptions", options);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        return result;
    }

    /**
     * get sorted list of {@link MetaFieldOption}
     * sorting: empty option first, then human readable options
     * @return a copy of the sorted Key:Value pairs based on the value.
     */
    public List<MetaFieldOption> getSortedOptions() {

        // Read-only fields and fields without options give an empty list. Each call returns a new
        // list.
        if (this.options != null && this.options.size() > 0 && !this.readOnly) {
            List<MetaFieldOption> optionList = new ArrayList<>(this.options.values());
            Collections.sort(optionList, new Comparator<MetaFieldOption>(){
                @Override
                public int compare(MetaFieldOption lhs, MetaFieldOption rhs) {
                    // Sorts by display value, ignoring case. getValue turns a null value into "",
                    // so it sorts first.
                    return (lhs != null && rhs != null) ? lhs.getValue().compareToIgnoreCase(rhs.getValue()) : 0;
                }
            });

            List<MetaFieldOption> result = new ArrayList<>();
            // First pass takes only options with an empty key, so the blank choice leads.
            // Read-only options are dropped in both passes.
            for (MetaFieldOption option: optionList) {
                if (option.readOnly) continue;
                if (option.key.length() == 0) result.add(option);
            }
            // Second pass appends the keyed options in their sorted order.
            for (MetaFieldOption option: optionList) {
                if (option.readOnly) continue;
                if (option.key.length() > 0) result.add(option);
            }
            return result;

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * get the formatted representation of a value for this field type
     *
     * can be used for example to turn enum f567f8-567-577:abc4-876-8768-856578 into label A,B
     *
     * @param raw a value in the fields representation *and* format
     * @return raw if nothing applies or a "prettier" string
     */
    public String formatValue(String raw) {
        String result = raw;

        // Only SELECT and METAOPTION fields with options are translated. Any other field returns
        // raw unchanged.
        if ((this.fieldType == MetaField.FieldType.SELECT || this.fieldType == MetaField.FieldType.METAOPTION) && this.options != null && this.options.size() > 0) {
            String value = raw;
            // Multiple values are ';'-separated and joined with ", ". For example "a;b" becomes
            // "Label A, Label B".
            String[] values = raw.split(";");
            result = "";
            boolean first = true;
            for (String v:values) {
                MetaFieldOption valueOption = this.options.get(v);
                // Retries the lookup with the key upper-cased in the default locale.
                if(valueOption == null) valueOption = this.options.get(v.toUpperCase(Locale.getDefault()));
                value = valueOption != null ? valueOption.getValue() : null;
                if(value == null)
                    value = MetaFieldOption.resolveValue(v, this.options);
                if (value == null) value = v;

                if (first) {
                    result = result + value;
                    first = false;
                } else {
                    result = result + ", " + value;
                }
            }
        }

        return result;
    }
}
