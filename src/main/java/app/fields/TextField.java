/*
 * A text field for a form row. While it is editing and not locked, a tap opens a picker chosen by
 * the model's fieldType: a date picker, a date-time picker, a time picker, a single-choice list,
 * or a free-text dialog. Each picker callback writes formatted text back with setText and then
 * calls notifyObserver, which passes the text to the observer cast to RowFieldObserver.
 * getCurrentCalendar parses the text with the same patterns the callbacks write, so each picker
 * opens at the current value, or at now if parsing gives null.
 */
package app.fields;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.infonova.ifas.R;

import app.aggregation2.RowFieldObserver;
import app.model.MetaField;
import app.model.MetaFieldOption;
import app.ui.dialog.TextInputDialog;
import app.util.AppUtils;
import app.util.ThemeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TextField extends AppCompatTextView implements FieldView {

	public FieldObserver observer;
	public MetaField model;
	public String hintText;
	public boolean readonly;
	public boolean editing;
	public boolean mixedText;

	/**
	 * Rechecks editing at click time, so a listener left attached does nothing outside edit mode.
	 */
	public final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (editing) {
				showPicker(TextField.this);
			}
		}
	};


	public static void showPicker(final TextField textField) {
		// Without a model the field type is unknown, so no picker opens.
		if (textField.model != null) {
			Calendar calendar;
			// Dialogs are built on the application's current activity, wrapped in an AppCompat
			// DayNight theme.
			Context ctx = new ContextThemeWrapper((RootViewActivity) DashfaceApplication.instance.currentActivity, R.style.Theme_AppCompat_DayNight_DarkActionBar);
			// the picker depends on the field type
			switch (textField.model.fieldType) {
			case DATE:
				// date
				calendar = textField.getCurrentCalendar();
                DatePickerDialog.OnDateSetListener datePickerDialogCall = new DateSetCallback(textField);
                new DatePickerDialog(ctx, datePickerDialogCall, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
			case APPOINTMENT_START:
			case APPOINTMENT_END:
			case DATETIME:
				// date and time
				DateTimePickerDialog dtpPicker = new DateTimePickerDialog(ctx, new DateTimeSelectedCallback(textField, ctx));
				dtpPicker.use24HourView();
				calendar = textField.getCurrentCalendar();
				dtpPicker.datePicker.updateDate(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				dtpPicker.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				dtpPicker.timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
				dtpPicker.show();
				break;
			case TIME:
				// time
				calendar = textField.getCurrentCalendar();
                TimePickerDialog.OnTimeSetListener timePickerDialog = new TimeSetCallback(textField);
                // The true argument selects a 24-hour clock, matching the HH:mm text that
                // TimeSetCallback writes.
                new TimePickerDialog(ctx, timePickerDialog, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                break;
			case SELECT:
				// single selection
				List<MetaFieldOption> items = textField.model.getSortedOptions();
                DialogInterface.OnClickListener epDialogListener = new ListItemClickCallback(textField, items);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(textField.hintText);
				CharSequence[] singleItems = new CharSequence[items.size()];
				// -1 leaves no item checked when the current text matches no option. If several
				// options match, the last one is preselected.
				int selectedIndex = -1;
				for (int i = 0; i < items.size(); i++) {
					singleItems[i] = items.get(i).getValue();
					if (singleItems[i].equals(textField.getText().toString())) {
						selectedIndex = i;
					}
				}
                builder.setSingleChoiceItems(singleItems, selectedIndex, epDialogListener);
                builder.setNegativeButton(android.R.string.cancel, null);
				builder.create();
				builder.show();
				break;
			default:
				// free text input
				EditTextCallback callback = new EditTextCallback(textField);
				SearchCallback searchCallback = new SearchCallback(textField);

				// NUMBER fields get the numeric flag, and the model's maxLength limits the input.
				TextInputDialog tx = new TextInputDialog(ctx, callback,
					searchCallback, textField.hintText, textField.getText().toString(),
					textField.model.fieldType == MetaField.FieldType.NUMBER, true, false,
					textField.model.maxLength);

				tx.show();
				break;
			}
		}
	}

	private Calendar getCurrentCalendar(){
		Calendar calendar= Calendar.getInstance();
		
		// Each type is parsed with the same pattern its picker callback writes: date_format for
		// DATE, HH:mm for TIME, and last_update_date_format for the rest. A null result falls back
		// to the current time.
		if (model.fieldType == MetaField.FieldType.DATE) {
			calendar = AppUtils.parseDate(getText().toString(), (String) getContext()
					.getText(R.string.date_format));
			if (calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTime(new Date());
			}

		} else if (model.fieldType == MetaField.FieldType.TIME) {
			calendar = AppUtils.parseDate(getText().toString(), "HH:mm");
			if (calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTime(new Date());
			}

		} else {
			calendar = AppUtils.parseDate(getText().toString(),
					(String) getContext().getText(R.string.last_update_date_format));
			if (calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTime(new Date());
			}
		}
		return calendar;
	}

	@Override
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
		// The style first passes through the non-editing state, which removes the click listener
		// and restores the colour and enabled state, and then is re-applied with the new flag.
		// Without that reset, a listener added earlier would stay attached.
		if (editing) {
			setEditingStyle(false);
			setEditingStyle(editing);
		}
	}

	@Override
	public void setEditingStyle(boolean editing) {
		if (editing) {
			// A read-only model, mixed text or the readonly flag greys the text with the hint
			// colour and disables the view.
			if ((model != null && model.readOnly) || mixedText || readonly) {
				setEnabled(false);
				setTextColor(Color.argb(255, 132, 132, 132));
			} else {
				setOnClickListener(clickListener);
			}
		} else {
			// Leaving edit mode removes the picker listener and makes the view unclickable again.
			setOnClickListener(null);
			setClickable(false);
			setTextColor(ThemeUtils.getTextColor());
			setEnabled(true);
		}
	}

	public TextField(Context context, float weight) {
		super(context);
		setMinHeight(AppUtils.dpToPxXdpi(30, getContext()));
		setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Inverse);
		setTextColor(ThemeUtils.getTextColor());
		setHintTextColor(Color.argb(255, 132, 132, 132));
		// A width of 0 with a weight lets the parent LinearLayout divide the row width among
		// fields by weight.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
			LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		lp.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(lp);
		setGravity(Gravity.CENTER_VERTICAL);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void setFieldModel(MetaField model) {
		this.model = model;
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
	public void setIsMixedText(boolean mixedText) {
		this.mixedText = mixedText;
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
		// Sets the text without notifying the observer; the picker callbacks call notifyObserver
		// themselves after setText.
		setText(value);
	}

	@Override
	public String getValue() {
		return getText().toString();
	}

	@Override
	public void notifyObserver() {
		if (observer != null) {
			((RowFieldObserver) observer).onValueChanged(model, getText().toString());
		}
	}

}
