/*
 * A check box form field that stores its value as the string "1" or "0". It is disabled unless it
 * is in editing style and neither its own flag nor the model is read-only. setValue sets the
 * checked state and installs the listener that reports the user's toggles. That listener casts the
 * observer to RowFieldObserver and sends the model with "1" or "0", so setObserver and
 * setFieldModel should be called before the user can toggle.
 */
package app.fields;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.aggregation2.RowFieldObserver;
import app.model.MetaField;
import app.util.AppUtils;
import app.util.ThemeUtils;

public class CheckBoxField extends CheckBox implements FieldView {

	public FieldObserver observer;
	public MetaField model;
	public String hintText;
	public boolean editing;
	private boolean readonly;
	/**
	 * Any string other than "1" leaves the box unchecked. Only the listener installed for "1"
	 * updates this field on later toggles.
	 */
	public String value; //to use after edit if no new value set

	@Override
	public String getValue() {

		// Checked always yields "1". When unchecked, the stored value is returned, or "0" if it is
		// empty. For example, after setValue("1") and a user uncheck, the listener has stored "0".
		if ((isChecked()))
			return "1";

		if (value.equals(""))
			return "0";
		else {
			return value;
		}
	}

	public CheckBoxField(Context context, float weight) {
		super(context);
		setMinHeight(AppUtils.dpToPxXdpi(30, getContext()));
		setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Inverse);
        setTextColor(ThemeUtils.getTextColor());
		setHintTextColor(Color.argb(255, 132, 132 , 132));
		LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		lp.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(lp);
		setGravity(Gravity.CENTER_VERTICAL);
		setEllipsize(TextUtils.TruncateAt.END);

		//Use actual, unscaled system drawable
		int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
		setButtonDrawable(resId);

		//Disable Checkbox at creation
		setEnabled(false);

	}

	@Override
	public void setFieldModel(MetaField model) {
		this.model = model;
	}


	@Override
	public void setReadonly(boolean readonly) {
		// The argument is stored. It or model.readOnly keeps the box disabled while editing.
		this.readonly = readonly;
		// Outside editing the box is disabled anyway. While editing, the style passes through the
		// non-editing state and is then re-applied, so the new flag takes effect at once.
		if (editing) {
			setEditingStyle(false);
			setEditingStyle(editing);
		}
	}

	@Override
	public void setEditingStyle(boolean editing) {
		if (editing) {
			if (readonly || (model != null && model.readOnly)) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
		} else {
			setEnabled(false);
		}
	}

	@Override
	public void setIsMixedText(boolean b) {
		// mixed text has no effect on a check box
	}

	@Override
	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
	}

	@Override
	public void setEditing(boolean editing) {
		this.editing = editing;
		// The hint appears only while editing and only when there is no text.
		this.setHint(editing && getText().equals("") ? hintText : null);
	}

	@Override
	public void setObserver(FieldObserver observer) {
		this.observer = observer;
	}

	@Override
	public void setValue(String value) {
        // The listener from an earlier call is removed before setChecked, so it cannot
        // fire here and notify the observer.
        setOnCheckedChangeListener(null);
        setChecked(value.equals("1"));
		this.value = value;
		//use listener to notify about change
		if (value.equals("1")) {
			// This listener also writes the toggled state into value, so getValue follows the
			// user's changes.
			setOnCheckedChangeListener((buttonView, isChecked) -> {
                String text = isChecked ? "1" : "0";
                this.value = text;
                if (observer != null) {
                    ((RowFieldObserver) observer).onValueChanged(model, text);
                }
            });
		} else {
			// This listener only notifies the observer; value keeps the string passed to setValue.
			setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (observer != null) {
					String text = isChecked ? "1" : "0";
					((RowFieldObserver) observer).onValueChanged(model, text);
				}
			});
		}
	}

	@Override
	public void notifyObserver() {
		if (observer != null) {
			// Reports the current checked state, not the stored value.
			String text = isChecked() ? "1" : "0";
			((RowFieldObserver) observer).onValueChanged(model, text);
		}
	}

}
