/*
 * Keeps a single-choice checkbox field to one ticked box: when one box is checked it unchecks all
 * other boxes in the owner's option rows. One listener is attached per checkbox by
 * CheckboxFieldView.
 */
package app.document.view;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.bralevel.dashface.models.document.DocumentFieldModel;

public class SingleChoiceListener implements CompoundButton.OnCheckedChangeListener {
	public final CheckboxFieldView owner;
	public final CheckBox checkBox;
	
	public SingleChoiceListener(CheckboxFieldView owner, CheckBox checkBox) {
		this.owner = owner;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// single-choice fields: unchecks every other option
		if(isChecked && owner.fieldModel.getFieldType() == DocumentFieldModel.FieldType.Checkbox_Single) {
			for(int optionsLayoutRow=0; optionsLayoutRow<owner.optionsLayout.getChildCount(); optionsLayoutRow++) {
				LinearLayout row = (LinearLayout) owner.optionsLayout.getChildAt(optionsLayoutRow);
				
				for(int optionsLayoutRowElement=0; optionsLayoutRowElement<row.getChildCount(); optionsLayoutRowElement++) {
					if(row.getChildAt(optionsLayoutRowElement) instanceof CheckBox) {
						CheckBox currCheckBox = (CheckBox) row.getChildAt(optionsLayoutRowElement);
						// Compared by identity so only the box just checked is skipped; each
						// unchecked box calls this listener again with isChecked false, which does
						// nothing, so there is no loop.
						if(currCheckBox != null && currCheckBox != checkBox) {
							currCheckBox.setChecked(false);
						}
					}
				}
			}
		}
	}
	
}
