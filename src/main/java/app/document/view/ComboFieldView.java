/*
 * Shows a document field as one text line holding the chosen option, with a tap opening
 * ComboDialogOpener to pick another. Options and keys pair by position; the view keeps the chosen
 * position in selectedIndex, with -1 meaning none, and clearValues turns it back into a key for
 * the model.
 */
package app.document.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

public class ComboFieldView extends DocumentFieldView {
	public CharSequence [] items;
	public TextView valueText;
	public int selectedIndex = -1;
	
	public ComboFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context, fieldModel);
		
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);
		this.valueText = (TextView) this.findViewById(R.id.textView2);
		
		// Only the first selected value is matched; if several keys equal it, the last matching
		// position wins.
		if(fieldModel.getSelectedValues().size() >= 1) {
			for(int index=0; index < fieldModel.getKeys().size(); index++) {
				if(fieldModel.getKeys().get(index).equals(fieldModel.getSelectedValues().get(0))) {
					valueText.setText(fieldModel.getOptions().get(index));
					selectedIndex = index;
				}
			}
		}
		
		// items keeps the options' order, so a dialog position equals an option and key position.
		this.items = new CharSequence[fieldModel.getOptions().size()];
		boolean[] checkedItems = new boolean[fieldModel.getOptions().size()];
		
		for (int index = 0; index < fieldModel.getOptions().size(); index++) {
			items[index] = fieldModel.getOptions().get(index);
			checkedItems[index] = false;
		}		
		
		this.setOnClickListener(new ComboDialogOpener(this));
		
		super.render();
	}
	
	@Override
	public boolean hasValue() {
		// -1 is the only "nothing chosen" marker, set initially and when the dialog deselects.
		return this.selectedIndex > -1;
	}
	
	@Override
	public void clearValues() {
		super.clearValues();
		String keyOfSelectedValue = null;
		// Maps the chosen item back to its key by comparing option text, so with duplicate option
		// texts the key of the last equal option is stored; e.g. options [A, B, A], selectedIndex
		// 0, stores keys[2].
		for (int index = 0; index < fieldModel.getOptions().size(); index++) {		
			if(selectedIndex > -1 && items[selectedIndex].equals(fieldModel.getOptions().get(index))) keyOfSelectedValue = fieldModel.getKeys().get(index);
		}
		
		if(keyOfSelectedValue != null) this.fieldModel.getSelectedValues().add(keyOfSelectedValue);
	}
}
