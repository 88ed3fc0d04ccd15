/*
 * Shows a document field as a date, lets a tap pick a new one, and stores it back as a seconds
 * string. The constructor reads the first selected value either as seconds or as text in the
 * date_format resource; DatePickerOpener and dateSetListener then replace selectedCalendar and the
 * shown text. clearValues converts selectedCalendar into seconds, so the constructor and
 * clearValues must keep the same offset handling.
 */
package app.document.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.TextView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFieldView extends DocumentFieldView {
	public TextView valueText;
	public Calendar selectedCalendar;
	public DatePickerDialog datePickerDialog;
	/**
	 * Builds the picked day at midnight in the default zone, shows it with date_format and keeps
	 * it as the field's value.
	 */
	public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day, 0, 0, 0);

			selectedCalendar = cal;
			valueText.setText(AppUtils.formatCalendar(cal, (String) getContext().getText(R.string.date_format)));
			
			// datePickerDialog was set by DatePickerOpener just before showing, so it refers to
			// the open dialog.
			datePickerDialog.dismiss();
		}
	};
	
	public DateTimeFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context, fieldModel);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);
		
		valueText = (TextView) this.findViewById(R.id.textView2);
		
		if(fieldModel.getSelectedValues().size() >= 1) {
			try {
				// First read as epoch seconds with the zone offset added (as clearValues stores
				// them): "86400" becomes 86,400,000 ms less the offset.
				Long timestamp = Long.valueOf(fieldModel.getSelectedValues().get(0)) * 1000L;
				Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
				cal.setTimeInMillis(timestamp - cal.getTimeZone().getOffset(timestamp));
				selectedCalendar = cal;
				valueText.setText(AppUtils.formatCalendar(cal, (String) getContext().getText(R.string.date_format)));
			}
			catch (Exception e) { 
				// Reached when the value is not a whole number; it is then parsed as date_format
				// text, and if parseDate gives null the raw text is shown with no calendar kept.
				Calendar cal = AppUtils.parseDate(fieldModel.getSelectedValues().get(0), (String) getContext().getText(R.string.date_format));
				if(cal != null) {
					selectedCalendar = cal;
					valueText.setText(AppUtils.formatCalendar(cal, (String) getContext().getText(R.string.date_format)));
				}
				else {
					valueText.setText(fieldModel.getSelectedValues().get(0));
				}
			}
		}

		setOnClickListener(new DatePickerOpener(this));
		// Click and long click are both handled on the whole field view.
		setOnLongClickListener(new DateLongClickListener(this));
		
		super.render();
	}
	
	/**
	 * Returns whether the field has one or more selected values
	 */
	@Override
	public boolean hasValue() {
		// Judged by the shown text, not selectedCalendar, so a raw unparsed value still counts as
		// a value.
		return !valueText.getText().equals("");
	}
	
	/**
	 * Sets the selected values of the field
	 */
	@Override
	public void clearValues() {
		// Read before the parent call empties the list; if no date was picked this old value, or
		// "" when there was none, is written back unchanged.
		String value=fieldModel.getSelectedValues().size() >= 1 ? fieldModel.getSelectedValues().get(0) : "";
		
		super.clearValues();
		
		if(this.selectedCalendar != null) {
			// Stores seconds with the zone offset added. At UTC+2, 86,400,000 ms plus 7,200,000
			// gives 93,600. The constructor subtracts the offset again.
			value = String.valueOf(Math.round(((double)this.selectedCalendar.getTimeInMillis() + this.selectedCalendar.getTimeZone().getOffset(this.selectedCalendar.getTimeInMillis()))/1000));
		}
		
		this.fieldModel.getSelectedValues().add(value); 
	}
}
