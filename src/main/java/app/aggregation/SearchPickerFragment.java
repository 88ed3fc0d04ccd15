/*
 * Shows search results as a pick list for a field of the parent fragment, a MetaViewDetailFragment
 * taken from app.currentFragment in onCreate. onList asks the parent about each result: results it
 * reports as matching are dropped from the list, and results with the same reference join
 * selectedResults. On the first page the selected results are moved to the top. Row clicks toggle
 * checkmarks in single or multiple mode, and save hands selectedResults to the parent's
 * applySearchResults and leaves the screen.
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

public class SearchPickerFragment
   extends SearchMetaFragment
{
	public Fragment parentFragment;

	public List<MetaObject2> selectedResults;

	public String fieldKey;

	public boolean selectMultiple;

	public boolean requireSelection;

	public Button confirmButton;

	@Override
	public void onList(List<MetaObject2> results, int totalPages)
	{
		List<MetaObject2> relevantResults = new ArrayList<MetaObject2>(results.size());
		for (MetaObject2 result : results)
		{
			if (((MetaViewDetailFragment) parentFragment).matchesReference(result, fieldKey, false))
				relevantResults.add(result);
			else if (((MetaViewDetailFragment) parentFragment).isSameReference(result, fieldKey))
				selectedResults.add(result);
		}

		// Removal happens after the loop, because removing inside a for-each over the same list
		// would throw ConcurrentModificationException.
		for (MetaObject2 result : relevantResults)
			results.remove(result);

		// If we are on the first search page, put the selected results at top
		if (config.page <= 1)
		{
			// Each selected result replaces any entry with the same primaryKey and goes to index
			// 0, so the last one ends up first: selected [A, B] gives B, A, then the rest.
			for (MetaObject2 result : selectedResults)
			{
				MetaObject2 resultOnList = null;
				for (MetaObject2 otherResult : results)
					if (otherResult.primaryKey.equals(result.primaryKey))
					{
						resultOnList = otherResult;
						break;
					}
				if (resultOnList != null)
					results.remove(resultOnList);

				results.add(0, result);
			}
		}
		super.onList(results, totalPages);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Captured once; every later cast assumes it is a MetaViewDetailFragment.
		parentFragment = app.currentFragment;
		selectedResults = new ArrayList<MetaObject2>();
	}

	@Override
	public void onRowClick(DetailRow row, int id)
	{
		// The row tag is the result's index in results.
		int rowId = ((Number) row.getTag()).intValue();
		MetaObject2 result = results.get(rowId);
		if (result == null) return;

		if (selectMultiple)
		{
			if (row.getAccessoryType() == CellAccessory.CHECKMARK)
			{
				row.setAccessoryType(CellAccessory.NONE);
				selectedResults.remove(result);
			} else
			{
				row.setAccessoryType(CellAccessory.CHECKMARK);
				selectedResults.add(result);
			}
		} else
		{
			// Single mode clears every checkmark and the selection. Clicking the checked row
			// leaves nothing selected; clicking another row makes it the only choice and, with
			// selectAutoSave, saves at once.
			boolean wasChecked = row.getAccessoryType() == CellAccessory.CHECKMARK;
			for (int i = 0; i < container.getChildCount(); i++)
				if (container.getChildAt(i) instanceof DetailRow)
					((DetailRow) container.getChildAt(i)).setAccessoryType(CellAccessory.NONE);

			selectedResults.clear();
			if (!wasChecked)
			{
				row.setAccessoryType(CellAccessory.CHECKMARK);
				selectedResults.add(result);

				if (config.selectAutoSave)
					save();
			}
		}
		// Confirm is disabled only when a selection is required and none exists.
		if (requireSelection && selectedResults.size() == 0)
			confirmButton.setEnabled(false);
		else
			confirmButton.setEnabled(true);
	}

	@Override
	public void onRowCreated(int index, DetailRow row)
	{
		super.onRowCreated(index, row);

		MetaObject2 result = results.get(index);
		// Recreated rows get their checkmark back by looking the result up in selectedResults.
		row.setAccessoryType(selectedResults.contains(result)? CellAccessory.CHECKMARK : CellAccessory.NONE);
	}

	public final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == confirmButton)
			{
				save();
			} else
			{
				// Any button other than confirm leaves without applying the selection.
				getActivity().onBackPressed();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		v.findViewById(R.id.button_bar).setVisibility(View.VISIBLE);

		// Hook up buttons
		v.findViewById(android.R.id.button2).setOnClickListener(buttonClickListener);
		confirmButton = (Button) v.findViewById(android.R.id.button3);
		confirmButton.setOnClickListener(buttonClickListener);
		
		return v;
	}

	public final void save()
	{
		((MetaViewDetailFragment) parentFragment).applySearchResults(selectedResults, fieldKey, false);
		// Removes the handed-over results from the shown list before leaving.
		if (results != null)
		{
			// Do not allow duplicate entries
			results.removeAll(selectedResults);
		}
		getActivity().onBackPressed();
	}
}
