/*
 * Lets the user pick records for one reference row of the detail fragment that was current when
 * the picker was created, and hands the picked records back to it. The search runs once, when the
 * view is first built, seeded with the row's text. Each page that arrives adds the records the
 * parent already refers to to selectedResults and moves them to the top of the first page. Row
 * taps toggle checkmarks and keep selectedResults in step with them. The confirm button, or a
 * single-select tap with selectAutoSave, passes the selection on through save. Cancel goes back
 * without passing anything.
 */
package app.aggregation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.infonova.ifas.R;

import app.aggregation2.DetailRow;
import app.model.MetaObject2;
import app.model.enums.CellAccessory;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the value of the reference row searchRef of the parent detail fragment from a list search
 * (SEARCHSELECT views), searched at once for the text typed into that row. The choice is handed back
 * through applySearchResults.
 */
public class PickerFragment extends SearchMetaFragment2 {

	public boolean required;
	public boolean multiSelect;
	public String searchRef;
	public String searchString;

	public Fragment parentFragment;
	public List<MetaObject2> selectedResults;
	public Button confirmButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MetaViewDetailFragment makes itself the current fragment before opening the picker.
		parentFragment = app.currentFragment;
		selectedResults = new ArrayList<MetaObject2>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		// rootView is already set when the fragment builds its view again after having had one. In
		// that case the search text, page and results are not reset, and no new search runs, so
		// the loaded rows and the selection stay as they were.
		boolean restored = rootView != null;
		View v = super.onCreateView(inflater, group, savedInstanceState);
		// A null config means the list search could not be set up, so the buttons are not wired
		// and the bare view is returned.
		if (config == null)
			return v;
		v.findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
		v.findViewById(android.R.id.button2).setOnClickListener(buttonClickListener);
		confirmButton = (Button) v.findViewById(android.R.id.button3);
		confirmButton.setOnClickListener(buttonClickListener);
		// With required set, confirming needs at least one selected record. Without it, an empty
		// selection can be confirmed. onRowClick applies the same rule after each toggle.
		confirmButton.setEnabled(!required || selectedResults.size() > 0);
		if (!restored) {
			if (searchString != null)
				searchInput.setText(searchString);
			page = 1;
			searchNow();
		}
		return v;
	}

	/**
	 * Records the parent already refers to are shown checked, at the top of the first page.
	 */
	@Override
	public void onList(List<MetaObject2> elements, int elementsCount) {
		// Only a MetaViewDetailFragment parent can say which records it refers to. With any other
		// parent, pages are shown unchanged and nothing starts out selected.
		if (elements != null && parentFragment instanceof MetaViewDetailFragment) {
			MetaViewDetailFragment parent = (MetaViewDetailFragment) parentFragment;
			List<MetaObject2> checked = new ArrayList<MetaObject2>();
			for (MetaObject2 result : elements)
				if (parent.isSameReference(result, searchRef) && !containsKey(selectedResults, result))
					checked.add(result);
			// containsKey keeps a record that shows up on several pages, or again after a reload,
			// from being added to the selection twice.
			selectedResults.addAll(checked);
			// Moving each checked record to index 0 in turn reverses their order. For example,
			// with the page [A, B, C] and B and C checked, the list becomes [B, A, C] and then [C,
			// B, A]. Later pages keep their order.
			if (page <= 1)
				for (MetaObject2 result : checked) {
					elements.remove(result);
					elements.add(0, result);
				}
		}
		super.onList(elements, elementsCount);
	}

	/**
	 * Matches by primaryKey only. A record without a key never counts as contained, so it is never
	 * shown checked by onRowCreated and never skipped as a duplicate in onList.
	 */
	private static boolean containsKey(List<MetaObject2> list, MetaObject2 item) {
		for (MetaObject2 other : list)
			if (other.primaryKey != null && other.primaryKey.equals(item.primaryKey))
				return true;
		return false;
	}

	@Override
	public void onRowCreated(int index, DetailRow row) {
		super.onRowCreated(index, row);
		if (results != null && index < results.size())
			row.setAccessoryType(containsKey(selectedResults, results.get(index))
					? CellAccessory.CHECKMARK : CellAccessory.NONE);
	}

	@Override
	public void onRowClick(DetailRow row, int rowIndex) {
		// A negative index means the caller did not know the position, so it is read from the
		// row's tag, which must then hold a Number.
		if (rowIndex <= -1)
			rowIndex = ((Number) row.getTag()).intValue();
		if (results == null || rowIndex >= results.size())
			return;
		MetaObject2 result = results.get(rowIndex);
		if (result == null)
			return;
		boolean wasChecked = row.getAccessoryType() == CellAccessory.CHECKMARK;
		// In single-select mode every visible checkmark and the whole selection are cleared first.
		// wasChecked was read before that, so tapping the checked row leaves nothing selected, and
		// tapping another row leaves only that row selected.
		if (!multiSelect) {
			for (int i = 0; i < container.getChildCount(); i++)
				if (container.getChildAt(i) instanceof DetailRow)
					((DetailRow) container.getChildAt(i)).setAccessoryType(CellAccessory.NONE);
			selectedResults.clear();
		}
		if (wasChecked) {
			row.setAccessoryType(CellAccessory.NONE);
			selectedResults.remove(result);
		} else {
			row.setAccessoryType(CellAccessory.CHECKMARK);
			selectedResults.add(result);
			// An automatic save leaves the screen at once, so the confirm button is not updated.
			if (!multiSelect && config.selectAutoSave) {
				save();
				return;
			}
		}
		confirmButton.setEnabled(!required || selectedResults.size() > 0);
	}

	public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any button other than confirm, in practice the cancel button, goes back without
			// handing anything to the parent.
			if (v == confirmButton)
				save();
			else
				getActivity().onBackPressed();
		}
	};

	/**
	 * Hands the selection to the parent and leaves the screen.
	 */
	public final void save() {
		if (parentFragment instanceof MetaViewDetailFragment)
			((MetaViewDetailFragment) parentFragment).applySearchResults(selectedResults, searchRef, false);
		// Going back runs even when the parent is not a detail fragment, in which case the
		// selection is dropped.
		getActivity().onBackPressed();
	}
}
