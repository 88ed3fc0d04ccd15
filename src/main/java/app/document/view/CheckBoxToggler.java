/*
 * Flips the checkbox it was built with whenever the view it is registered on is clicked, so a tap
 * anywhere on an option row toggles that row's box.
 */
package app.document.view;

import android.view.View;
import android.widget.CheckBox;

public class CheckBoxToggler implements View.OnClickListener {
	public final CheckBox checkBox;
	
	public CheckBoxToggler(CheckboxFieldView owner, CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	
	@Override
	public void onClick(View v) {
		this.checkBox.setChecked(!this.checkBox.isChecked());
	}
}
