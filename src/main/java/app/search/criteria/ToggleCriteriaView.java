/*
 * Shows a yes/no search criterion as a label and one checkbox. Each toggle makes searchController
 * refresh its button states. It takes a Boolean as its value and returns "TRUE" or "FALSE".
 */
package app.search.criteria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.infonova.ifas.R;

public class ToggleCriteriaView extends SearchCriteriaView {
	
	public final TextView titleView;
	public final CheckBox toggleBox;

	public String getTitle() {
		return null;
	}
	
	public ToggleCriteriaView(Context context, SearchCriteria c) {
		searchCriteria = c; 
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.search_criteria_toggle_view, this, true);
		titleView = (TextView)view.findViewById(android.R.id.text1);
		toggleBox = (CheckBox)view.findViewById(android.R.id.checkbox);
		toggleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					searchController.updateButtonStates(ToggleCriteriaView.this);
				}
			});
		titleView.setText(searchCriteria.label);
	}
	
	public void setSearchValue(Object value) {
		// The value must be a Boolean; the cast unboxes it for setChecked.
		toggleBox.setChecked((Boolean)value);
	}

	public String getSearchValue() {
		// Returns the uppercase strings "TRUE" and "FALSE", not Boolean.toString's lowercase form.
		return toggleBox.isChecked()?"TRUE":"FALSE";
	}

}
