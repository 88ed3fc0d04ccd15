/*
 * Shows a search criterion as a titled list of checkboxes, with one inflated row per option of the
 * SearchCriteria. A change on any checkbox makes searchController refresh its button states. In
 * SELECTED_SINGLE mode, checking one box unchecks all the others. Rows map to
 * searchCriteria.options by position. setSearchValue checks the options whose value matches, and
 * getSearchValue joins the values of the checked options with ":".
 */
package app.search.criteria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.enums.FilterOperator;
import de.infonova.ifas.R;

import java.util.List;

public class OptionsCriteriaView extends SearchCriteriaView {
	
	public final TextView titleView;
	public final LinearLayout optionsLayout;

	public String getTitle() {
		return null;
	}

	public OptionsCriteriaView(Context context, SearchCriteria c) {
		// Set first because the option rows and the title below are built from it.
		searchCriteria = c; 
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.search_criteria_options_view, this, true);
		titleView = (TextView)view.findViewById(android.R.id.text1);
		optionsLayout = (LinearLayout)view.findViewById(R.id.searchCriteriaOptionsViewLayout);
		if (searchCriteria.optionCount > 0) {
			for (int j = 0; j < searchCriteria.optionCount; j++) {
				// Inflated without a parent and then added, so each row becomes a direct child of
				// optionsLayout.
				View optionView = inflater.inflate(R.layout.search_criteria_option_view, null);
				TextView optionTitle = (TextView)optionView.findViewById(android.R.id.text1);
				optionTitle.setText(searchCriteria.options[j].label);
				optionsLayout.addView(optionView);
			}
		}

		// listen for checked changes on each option's checkbox
		for (int i=0; i < optionsLayout.getChildCount(); i++) {
			// Every child of optionsLayout is cast to LinearLayout, so the option row layout needs
			// a LinearLayout root.
			LinearLayout sl = (LinearLayout) optionsLayout.getChildAt(i);
			for (int j=0; j < sl.getChildCount(); j++) {
				if (sl.getChildAt(j) instanceof CheckBox) {
					final CheckBox cb = (CheckBox)sl.getChildAt(j);
					if (cb != null) {
						cb.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								searchController.updateButtonStates(OptionsCriteriaView.this);
								// Unchecking never triggers the single-select pass, so calling
								// setChecked(false) on the other boxes does not recurse into
								// another clearing pass.
								if (isChecked && searchCriteria.mode == FilterOperator.SELECTED_SINGLE) {
									notifySingleSelect(OptionsCriteriaView.this, cb);
								}
							}
						});
						
					}
				}
			}
		}
		
		titleView.setText(searchCriteria.label);
	}
	
	public static void notifySingleSelect(OptionsCriteriaView listener, CheckBox box) {
		listener.uncheckAllExcept(box);		
	}
	
	/**
	 * Passing null matches no box, so every checkbox is cleared.
	 */
	public final void uncheckAllExcept(CheckBox box) {
		for (int i=0; i < optionsLayout.getChildCount(); i++) {
			LinearLayout sl = (LinearLayout) optionsLayout.getChildAt(i);
			for (int j=0; j < sl.getChildCount(); j++) {
				if (sl.getChildAt(j) instanceof CheckBox) {
					CheckBox cb = (CheckBox)sl.getChildAt(j);
					if (cb != null && cb != box) {
						cb.setChecked(false);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSearchValue(Object value) {
		if (value instanceof List) {
			// A list replaces the whole selection. A single String only adds a check and leaves
			// the other boxes as they were.
			uncheckAllExcept(null);
			for(String s : ((List<String>)value)) {
				checkOption(s);
			}
		}
		if (value instanceof String) {
			checkOption((String)value);
		}
	}
	
	// TODO: may use a hashtable to map types to checkboxes ?
	public final void checkOption(String type) {
		for (int i=0; i < optionsLayout.getChildCount(); i++) {
			LinearLayout sl = (LinearLayout) optionsLayout.getChildAt(i);
			for (int j=0; j < sl.getChildCount(); j++) {
				if (sl.getChildAt(j) instanceof CheckBox) {
					CheckBox cb = (CheckBox)sl.getChildAt(j);
					// Row i is compared with options[i], so the row order must match the options
					// array.
					if (searchCriteria.options[i].value.equals(type)) {
						if (cb != null) {
							cb.setChecked(true);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public String getSearchValue() {
		// E.g. options with values A, B and C, with the first and third checked, give "A:C";
		// nothing checked gives "".
		String result = "";
		int index = 0;
		for (int i=0; i < optionsLayout.getChildCount(); i++) {
			LinearLayout sl = (LinearLayout) optionsLayout.getChildAt(i);
			for (int j=0; j < sl.getChildCount(); j++) {
				if (sl.getChildAt(j) instanceof CheckBox) {
					CheckBox cb = (CheckBox)sl.getChildAt(j);
					if (cb != null) {
						if (cb.isChecked()) {
							if (result.length() > 0) {
								result += ":";	
							}
							result += searchCriteria.options[index].value;
						}
						// Counts every checkbox, checked or not, so index stays equal to the
						// option's position.
						index++;
					}
				}
			}
		}
		return result;
	}
}
