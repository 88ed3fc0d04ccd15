/*
 * Shows a document field as a list of labelled checkboxes, one row per option, and syncs their
 * checked state with the model's keys. The constructor inflates one row per option, ticks rows
 * whose key is among the selected values, and attaches a SingleChoiceListener to every checkbox
 * found in the rows. hasValue and clearValues walk the same rows in the same order, so the nth
 * checkbox found always pairs with the nth key. clearValues writes the checked keys back into the
 * model.
 */
package app.document.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

public class CheckboxFieldView extends DocumentFieldView {
	public LinearLayout optionsLayout;
	
	public CheckboxFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context, fieldModel);
		
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(R.layout.document_field_checkbox_view, this, true);
		this.optionsLayout = (LinearLayout) this.findViewById(R.id.checkboxOptionsViewLayout);
		
		// The options list decides how many rows exist; with no options the layout stays empty and
		// hasValue returns false.
		if (fieldModel.getOptions().size() > 0) {
			View view;
			CheckBox checkBox;
			TextView textView;
			
			for (int index = 0; index < fieldModel.getOptions().size(); index++) {	
				view = inflater.inflate(R.layout.search_criteria_option_view, null); 
				checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
				textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(fieldModel.getOptions().get(index));
				
				// Rows of a disabled field get no toggler, so taps on the row text do nothing
				// there.
				if(fieldModel.isEnabled()) view.setOnClickListener(new CheckBoxToggler(this, checkBox));
				
				// Options and keys pair by position, and the size check skips options past the end
				// of the keys list: with 3 options and 2 keys, index 2 gives 1 >= 2, so that row
				// always starts unchecked.
				if(fieldModel.getKeys().size()-1 >= index && fieldModel.getSelectedValues().contains(fieldModel.getKeys().get(index))) {
					checkBox.setChecked(true);
				}
				checkBox.setEnabled(fieldModel.isEnabled());
				this.optionsLayout.addView(view);
			}
		}

		// Runs after all rows are added so every checkbox, including pre-checked ones, gets the
		// listener; setting it later means the initial setChecked calls above never trigger
		// single-choice clearing.
		for(int row=0; row<this.optionsLayout.getChildCount(); row++)  {
			LinearLayout rowElement = (LinearLayout) this.optionsLayout.getChildAt(row);
			for(int element=0; element<rowElement.getChildCount(); element++) {
				if(rowElement.getChildAt(element) instanceof CheckBox) {
					CheckBox checkBox = (CheckBox)rowElement.getChildAt(element);
					if(checkBox != null) checkBox.setOnCheckedChangeListener(new SingleChoiceListener(this, checkBox));
				}
			}
		}
		
		super.render();
	}
	
	/**
	 * Returns whether the field has one or more selected values
	 */
	@Override
	public boolean hasValue() {
		// Returns on the first checked box, scanning only direct CheckBox children of each row.
		for(int optionsLayoutRow=0; optionsLayoutRow<this.optionsLayout.getChildCount(); optionsLayoutRow++) {
			LinearLayout row = (LinearLayout) this.optionsLayout.getChildAt(optionsLayoutRow);
			for(int optionsLayoutRowElement=0; optionsLayoutRowElement<row.getChildCount(); optionsLayoutRowElement++) {
				if(row.getChildAt(optionsLayoutRowElement) instanceof CheckBox) {
					CheckBox checkBox = (CheckBox) row.getChildAt(optionsLayoutRowElement);
					if (checkBox != null && checkBox.isChecked()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the selected values of the field
	 */
	@Override
	public void clearValues() {
		// The parent call replaces the selected list with an empty one, so the loop below rebuilds
		// it from scratch.
		super.clearValues();
		// Counts checkboxes, not rows, so the key looked up matches the checkbox's position among
		// all boxes found.
		int index=0;
		for(int optionsLayoutRow=0; optionsLayoutRow<this.optionsLayout.getChildCount(); optionsLayoutRow++) {
			LinearLayout row = (LinearLayout) this.optionsLayout.getChildAt(optionsLayoutRow);
			for(int optionsLayoutRowElement=0; optionsLayoutRowElement<row.getChildCount(); optionsLayoutRowElement++) {
				if(row.getChildAt(optionsLayoutRowElement) instanceof CheckBox) {
					CheckBox checkBox = (CheckBox) row.getChildAt(optionsLayoutRowElement);
					
					if (checkBox != null) {
						if(checkBox.isChecked()) this.fieldModel.getSelectedValues().add(this.fieldModel.getKeys().get(index));
						
						index++;
					}
				}
			}
		}
	}
}
