/*
 * Shows a multi-line text field for a document field using the text region layout, filled from the
 * first selected value, and writes its text back as the only value on save.
 */
package app.document.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

public class TextRegionFieldView extends DocumentFieldView {
	public EditText editText;
	
	public TextRegionFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context, fieldModel);
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(R.layout.document_field_text_region_view, this, true);
		this.editText = (EditText) this.findViewById(R.id.editText1);
		
		// Values after the first are ignored.
		if(fieldModel.getSelectedValues().size() >= 1) {
			this.editText.setText(fieldModel.getSelectedValues().get(0));
		}
		
		// Only the edit box is disabled; render disables the container as well.
		this.editText.setEnabled(fieldModel.isEnabled());
		
		super.render();
	}
	
	/**
	 * Returns whether the field has one or more selected values
	 */
	@Override
	public boolean hasValue() {
		// Whitespace counts as a value; only an empty string does not.
		return !editText.getText().toString().equals("");
	}
	
	/**
	 * Sets the selected values of the field
	 */
	@Override
	public void clearValues() {
		super.clearValues();
		// Adds the text even when empty, so the model always holds exactly one value after saving.
		this.fieldModel.getSelectedValues().add(editText.getText().toString()); 
	}
	
}
