/*
 * Builds the view of one document section: a title line taken from the platform's preference
 * category layout, then a table whose rows follow the section's grid rows. Each field in a row is
 * turned into a field view chosen by its field type and added as an equal-width cell. The created
 * views are collected in fieldViews in row-by-row order.
 */
package app.document.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.bralevel.dashface.models.document.DocumentSectionModel;

import java.util.ArrayList;
import java.util.List;

public class SectionView extends LinearLayout {
	
	public DocumentSectionModel section;
    public final TextView title;
    public List<DocumentFieldView> fieldViews;
	
	public List<DocumentFieldView> getFieldsViews() {
    	return fieldViews;
    }

	public DocumentSectionModel getSectionModel() {
		return section;
	}

	public SectionView(Context context, DocumentSectionModel section) {
		super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(android.R.layout.preference_category, this, true);
        title = (TextView) view.findViewById(android.R.id.title);
        // Long headers are cut off with an ellipsis at the end instead of wrapping.
        title.setEllipsize(TextUtils.TruncateAt.END);
		
		this.section = section;
		
		fieldViews = new ArrayList<>();
		
		title.setText(this.section.getHeader());
		
		final TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        
        // Zero width plus weight 1 gives every field in a row the same share of the row's width.
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableLayout table = new TableLayout(getContext());
        table.setLayoutParams(tableParams);
        table.setStretchAllColumns(true);

        addView(table, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        for (int y = 0; y < section.getGridYCount(); ++y) {
        	
        	TableRow row = new TableRow(getContext());
        	row.setLayoutParams(cellParams);
        	// A row is added even when none of its fields gets a view, which leaves it empty.
        	table.addView(row, tableParams);

            for (DocumentFieldModel field : section.getSortedGridYRows(y)) {

                DocumentFieldView fieldView = null;
                // Both checkbox types share one view, and Signature and Image share one view. Time
                // fields use DateTimeComboView while Date fields use DateTimeFieldView.
                switch (field.getFieldType()) {
                    case Text:
                        fieldView = new TextFieldView(getContext(), field);
                        break;
                    case TextRegion:
                        fieldView = new TextRegionFieldView(getContext(), field);
                        break;
                    case ComboBox:
                        fieldView = new ComboFieldView(getContext(), field);
                        break;
                    case Checkbox_Single:
                    case Checkbox_Multi:
                        fieldView = new CheckboxFieldView(getContext(), field);
                        break;
                    case Date:
                        fieldView = new DateTimeFieldView(getContext(), field);
                        break;
                    case Time:
                        fieldView = new DateTimeComboView(getContext(), field);
                        break;
                    case Signature:
                    case Image:
                        fieldView = new SignatureFieldView(getContext(), field);
                        break;
                    // Any other field type yields no view and is skipped, so fieldViews can hold
                    // fewer entries than the section has fields.
                    default:
                        break;
                }

                if (fieldView != null) {
                    fieldViews.add(fieldView);

                    row.addView(fieldView, cellParams);
                }
            }
        }
	}
}
