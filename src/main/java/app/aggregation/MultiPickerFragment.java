package app.aggregation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Picks the value of a reference row from a plain select list (SELECTLIST views): the list is
 * searched with the parent's filter and has no search bar.
 */
public class MultiPickerFragment extends PickerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, group, savedInstanceState);
		if (config != null)
			searchBar.setVisibility(View.GONE);
		return v;
	}
}
