/*
 * Opens a single-choice dialog listing the owner's items, with its current selection marked, and
 * writes the tapped choice back into the owner's selectedIndex and value text.
 */
package app.document.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class ComboDialogOpener implements View.OnClickListener {
	public final ComboFieldView owner;
	
	public ComboDialogOpener(ComboFieldView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getContext());
		builder.setTitle(this.owner.fieldModel.getLabel());
		builder.setSingleChoiceItems(this.owner.items, this.owner.selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int number) {
				// Tapping the item that is already selected clears it: selectedIndex returns to -1
				// and the text is emptied; any other item becomes the new selection.
				if(owner.selectedIndex == number) {
					owner.selectedIndex = -1;
					owner.valueText.setText("");
				}
				else {
					owner.selectedIndex = number;
					owner.valueText.setText(owner.items[number]);
				}
			    d.dismiss();
			}
		});
		builder.show();
	}
}
