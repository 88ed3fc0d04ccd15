/*
 * Lays out one row as a horizontal strip of field widgets, one per width entry, plus optional
 * icon, action and accessory images. bindFields parses comma lists of field names, header hints
 * and column widths, then builds a CheckBoxField for template fields of type BOOL and a TextField
 * for everything else. Widgets are kept both by field name, for lookups such as setFieldValue, and
 * by position, for setColumnValue and boldHeaders. Each widget reports edits through a
 * RowFieldObserver to onFieldChangedListener, and setTemplateModel must come before bindFields for
 * the template to choose widget types.
 */
package app.aggregation2;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.enums.CellAccessory;
import app.model.enums.RecordChange;
import app.offline.files.FileLinkResolver;
import app.model.MetaField;
import app.model.MetaObject;
import app.fields.FieldView;
import app.fields.CheckBoxField;
import app.fields.TextField;
import app.util.AppUtils;
import app.util.Base64Codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiColumnRow extends DetailRow
{
    public interface FieldChangeListener
    {
        /**
         * Called by RowFieldObserver for each column value change while a listener is set.
         */
        void onFieldChanged(MultiColumnRow row, MetaField field, String newValue);

        void onFieldAction(String fieldId, String actionType, int actionId, String fieldList, String fieldValueList);
    }

    public FieldChangeListener onFieldChangedListener;

    /**
     * Trims each token and keeps empty ones, e.g. "a, ,b" gives a, an empty string and b; an empty
     * input gives a single empty token.
     */
    private static final Splitter commaSplitter = Splitter.on(CharMatcher.is(',')).trimResults();

    private boolean headerApplied;
    private boolean canDelete;
    private RecordChange editingStyle;
    private List<Integer> layoutWidthList;
    private String rowIcon;

    /**
     * Keyed by the raw fieldList entry, braces included; duplicate names keep only the last
     * widget, while columnViews keeps every widget in column order.
     */
    private final Map<String, FieldView> fieldViews;
    private final List<FieldView> columnViews;
    private CellAccessory accessoryType;

    private MetaObject templateModel;


    private List<String> fieldList;
    private List<String> headerTextList;

    public MultiColumnRow()
    {
        super();

        fieldViews = new HashMap<String, FieldView>();
        columnViews = new ArrayList<>();
    }

    @Override
    public void bindFields(Map<String, Object> fields)
    {
        if (fields == null)
            return;

        Object rowIdRef = fields.get("rowId");
        if (rowIdRef != null) {
            this.rowId = (String) rowIdRef;
        }

        Object rowIconRef = fields.get("rowIcon");
        if (rowIconRef != null) {
            rowIcon = (String) rowIconRef;
        }

        Object rawFields = fields.get("fieldList");
        if (rawFields != null) {
            // Parsed before layoutWidthList because empty width tokens are sized from this list's
            // length.
            this.fieldList = Lists.newArrayList(commaSplitter.split((String) rawFields));
        }

        Object headerText = fields.get("headerTextList");
        if (headerText != null) {
            this.headerTextList = Lists.newArrayList(commaSplitter.split((String) headerText));
        }

        Object layoutTextFields = fields.get("layoutWidthList");
        if (layoutTextFields != null) {
            List<String> layoutTokens = Lists.newArrayList(commaSplitter.split((String) layoutTextFields));
            List<Integer> layoutWidths = new ArrayList<>();

            for (String layoutToken : layoutTokens) {
                int maxLength = 0;

                if (layoutToken.equals("")) {
                    // an empty list splits the width evenly over all fields; an empty entry takes one even share
                    if (this.fieldList != null && this.fieldList.size() > 0) {
                        // With four fields a width list of "" is one empty token, so the loop adds
                        // 100 / 4 = 25 four times; "30,,40" gives 30, 25, 40. Three fields give 33
                        // each by integer division, and with no fields an empty token becomes 0.
                        for (int i = 0; i < (layoutTokens.size() == 1 ? this.fieldList.size() : 1); i++)
                            layoutWidths.add(100 / this.fieldList.size());
                    }
                    else {
                        layoutWidths.add(maxLength);
                    }
                }
                else {
                    // A non-numeric token throws NumberFormatException out of bindFields.
                    maxLength = Integer.parseInt(layoutToken);
                    layoutWidths.add(maxLength);
                }
            }

            layoutWidthList = layoutWidths;
        }

        Object accessoryTypeRef = fields.get("accessoryType");
        if (accessoryTypeRef != null) {
            // Ordinal into CellAccessory; a number outside its range throws.
            this.accessoryType = CellAccessory.values()[((Number) accessoryTypeRef).intValue()];
        }

        Object editableRef = fields.get("editable");
        if (editableRef != null) {
            boolean editable = ((Number) editableRef).intValue() == 1;
        }

        View v = LayoutInflater.from(DashfaceApplication.instance)
                .inflate(R.layout.multi_column_row, this, true);

        LinearLayout columnContainer = (LinearLayout) v.findViewById(R.id.column_container);

        // Columns come from layoutWidthList, not fieldList: without a width list no columns are
        // built, and columns past the end of fieldList get an empty name.
        for (int i = 0; layoutWidthList != null && i < layoutWidthList.size(); i++) {
            final float controlWidth = layoutWidthList.get(i);
            FieldView widget = null;
            View currentWidget = null;
            String fieldName = "";
            boolean isMixed = false;

            if (fieldList != null && i < fieldList.size())
                fieldName = fieldList.get(i);

            if (templateModel != null) {
                // Braces are stripped for the template lookup, e.g. {Done} looks up Done; a name
                // missing from the template marks the column as mixed text.
                String modelFieldName = fieldName.replace("{", "").replace("}", "");

                if (!templateModel.fields.containsKey(modelFieldName))
                    isMixed = true;
                else {
                    MetaField rowTemplateModel = templateModel.fields.get(modelFieldName);

                    switch (rowTemplateModel.fieldType) {
                        case BOOL:
                            widget = new CheckBoxField(getContext(), controlWidth);
                            currentWidget = (View) widget;
                            break;
                    }
                }
            }

            // Covers rows without a template, non-BOOL types and mixed columns.
            if (widget == null) {
                widget = new TextField(getContext(), controlWidth);

                currentWidget = (View) widget;
            }

            widget.setObserver(new RowFieldObserver(this));
            // The field name itself is the widget's starting value until a real value is set.
            widget.setValue(fieldName);
            widget.setIsMixedText(isMixed);

            if (headerTextList != null && headerTextList.size() > i) {
                widget.setHintText(headerTextList.get(i));
            }

            fieldViews.put(fieldName, widget);
            columnViews.add(widget);
            columnContainer.addView(currentWidget);
        }

        secondaryView = (ImageView) v.findViewById(android.R.id.icon1);
        trailingView = (ImageView) v.findViewById(android.R.id.icon2);

        if (rowIcon != null && !rowIcon.equals("")) {
            // File tags and network URLs go to loadThumbnail; any other text is read as base64
            // image data, and on a decoding error the trace is printed and no icon is set.
            if (FileLinkResolver.containsFileTag(rowIcon) || URLUtil.isNetworkUrl(rowIcon)) {
                loadThumbnail(rowIcon);
            }
            else {
                try {
                    byte[] iconBytes = Base64Codec.decodeFile(rowIcon, 0);
                    setImageBytes(iconBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (accessoryType != null)
            setAccessoryType(accessoryType);
    }

    public void setColumnTextColor(int colIdx, String colorString)
    {
        // Indices at or past the column count are ignored.
        if(colIdx < columnViews.size())
            columnViews.get(colIdx).setTextColor(AppUtils.parseColor(colorString));
    }

    /**
     * A null value keeps the current one and sends no notification; a real value is set and then
     * pushed through notifyObserver, which reaches the row's listener through RowFieldObserver.
     * readOnly is applied in every in-range case.
     */
    public void setColumnValue(int colIdx, String value, String colorString, boolean readOnly)
    {
        if(colIdx < columnViews.size()) {
            if(value != null) {
                columnViews.get(colIdx).setValue(value);
                columnViews.get(colIdx).notifyObserver();
            }

            if(colorString != null) {
                columnViews.get(colIdx).setTextColor(AppUtils.parseColor(colorString));
            }

            columnViews.get(colIdx).setReadonly(readOnly);
        }
    }

    public void setFieldModel2(String fieldName, MetaField fieldModel)
    {
        FieldView widget = findFieldView(fieldName);

        if(widget != null)
            widget.setFieldModel(fieldModel);
    }

    /**
     * Three tries: the exact key, then the name in braces, then the first key containing the name,
     * e.g. Name finds {FirstName} when neither Name nor {Name} exists. HashMap order decides among
     * several partial matches; null when nothing matches.
     */
    private FieldView findFieldView(String fieldName)
    {
        FieldView widget = fieldViews.get(fieldName);

        if(widget == null)
            widget = fieldViews.get("{" + fieldName + "}");

        if(widget == null) {
            for(String field : fieldViews.keySet()) {
                if(field.contains(fieldName)) {
                    widget = fieldViews.get(field);
                    break;
                }
            }
        }

        return widget;
    }

    public void setFieldValue(String fieldName, String fieldValue)
    {
        FieldView widget = findFieldView(fieldName);

        // The name must match some column, since the lookup result is used without a null check
        // here and in getFieldValue.
        widget.setValue(fieldValue);
    }

    public void setDeleteState(boolean allowsDelete, boolean showIcon)
    {
        // rowActionIcon is looked up lazily and cached in thumbnailView.
        if(this.thumbnailView == null) {
            this.thumbnailView = (ImageView) this.findViewById(R.id.rowActionIcon);
        }

        this.canDelete = allowsDelete;

        // canDelete is recorded even when the icon is not shown.
        if(this.thumbnailView != null && showIcon) {
            this.thumbnailView.setImageResource(android.R.drawable.ic_delete);
            this.thumbnailView.setMinimumWidth(0);
        }
    }

    public void setEditable(boolean editable)
    {
    }

    @Override
    public void setEditing(boolean editing)
    {
        for(FieldView fieldView : fieldViews.values()) {
            fieldView.setEditing(editing);
        }
    }

    @Override
    public void setEditingStyle(final boolean editing)
    {
        if(this.thumbnailView == null) {
            this.thumbnailView = (ImageView) this.findViewById(R.id.rowActionIcon);
        }

        // Editing on a row that cannot be deleted leaves editingStyle at its previous value, which
        // is null before the first call.
        if(editing) {
            if(this.canDelete) {
                this.editingStyle = RecordChange.DELETE;

                if(this.thumbnailView != null) {
                    this.thumbnailView.setImageResource(android.R.drawable.ic_delete);
                    this.thumbnailView.setMinimumWidth(0);
                    this.thumbnailView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.editingStyle = RecordChange.NONE;

            if(this.thumbnailView != null) {
                // Rows with an icon keep the thumbnail visible.
                if (rowIcon == null || rowIcon.equals("")) {
                    this.thumbnailView.setVisibility(View.GONE);
                }
            }
        }

        // Fields get the new style whatever happened to the thumbnail.
        for(FieldView fieldView : fieldViews.values()) {
            fieldView.setEditingStyle(editing);
        }
    }

    public void setHeaderText(String text) {
        // Replaces all hints and applies them at once as bold column text.
        this.headerTextList = Lists.newArrayList(commaSplitter.split(text));
        boldHeaders();
    }

    @Override
    public void setAccessoryType(CellAccessory aAccessoryType)
    {
        // BARCODE is stored but leaves trailingView as it was; trailingView is set only in
        // bindFields, which must have run.
        this.accessoryType = aAccessoryType;

        switch(aAccessoryType) {
            case NONE:
                trailingView.setImageResource(0);
                trailingView.setVisibility(View.GONE);
                break;

            case DISCLOSURE_INDICATOR:
            case DETAIL_DISCLOSURE_BUTTON:
                trailingView.setImageResource(R.drawable.navigation_next_item);
                trailingView.setVisibility(View.VISIBLE);
                break;

            case CHECKMARK:
                trailingView.setImageResource(R.drawable.ic_checkmark);
                trailingView.setVisibility(View.VISIBLE);
                break;

            case BARCODE:
                // nothing
        }
    }

    public boolean hasHeaderText() {
        // A single empty token, which is what an empty header string splits into, counts as no
        // header text.
        return this.headerTextList != null && (this.headerTextList.size() != 1 || !this.headerTextList.get(0).equals(""));
    }

    public String getFieldValue(String fieldName)
    {
        FieldView widget = findFieldView(fieldName);

        return widget.getValue();
    }

    /**
     * Every column widget must be a TextView for the casts to hold, and headerTextList must be
     * set. Columns beyond the header list keep their text but still turn bold, and the trailing
     * accessory is hidden while keeping its space.
     */
    public void boldHeaders()
    {
        Integer i = 0;

        for(FieldView tv : columnViews) {
            if (i < headerTextList.size())
                ((TextView) tv).setText(headerTextList.get(i));
            ((TextView) tv).setTypeface(Typeface.DEFAULT_BOLD);
            i++;
        }

        trailingView.setVisibility(View.INVISIBLE);
        headerApplied = true;
    }

    public boolean hasField(String fieldName)
    {
        // Matches by substring on the stored keys, so Name is found when a column is named
        // {FirstName}.
        for(String field : fieldViews.keySet()) {
            if(field.contains(fieldName))
                return true;
        }

        return fieldViews.containsKey(fieldName);
    }

    public boolean getCanDelete() {
        return this.canDelete;
    }

    public RecordChange getEditingStyle() {
        return this.editingStyle;
    }

    public List<String> getFieldList() {
        return this.fieldList;
    }

    public List<String> getHeaderTextList() {
        return this.headerTextList;
    }

    public List<Integer> getLayoutWidthList() {
        return this.layoutWidthList;
    }

    public String getRowIcon() {
        return this.rowIcon;
    }

    public void setOnFieldChangedListener(FieldChangeListener onFieldChangedListener) {
        this.onFieldChangedListener = onFieldChangedListener;
    }

    @Override
    public CellAccessory getAccessoryType() {
        return this.accessoryType;
    }

    public MetaObject getTemplateModel() {
        return this.templateModel;
    }

    public void setTemplateModel(MetaObject templateModel) {
        this.templateModel = templateModel;
    }
}
