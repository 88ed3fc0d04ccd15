/*
 * Builds a search form from a view definition and runs searches from its values. loadCriteria
 * turns the definition's "searchCriteria" entries into SearchCriteria objects. onCreateView then
 * starts a CriteriaButtonLoader, which makes one button per criterion in the background and, on
 * the UI thread, adds each button and a hidden criteria view at the same index. As a result button
 * i, criteriaLayout child i, criteria i and criteriaViews i line up. Clicking a button shows only
 * its criterion's view, and searchNow gathers the non-empty values, adds the filter and extra
 * parameters, and runs an offline task, a cached-results lookup or a repository search. Values
 * that arrive through onMapNotice before all views exist are held by a SearchCriteriaThread until
 * the loader's finishLoading wakes it.
 */
package app.aggregation;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.model.enums.CellStyle;
import app.model.enums.FieldType;
import app.model.enums.FilterOperator;
import app.search.criteria.SearchCriteria;
import app.search.criteria.SearchCriteriaView;
import app.search.criteria.SearchItemComparator;
import app.search.criteria.SearchOption;
import app.search.criteria.SingleChoiceCriteriaView;
import app.search.criteria.TextCriteriaView;
import app.search.criteria.ToggleCriteriaView;
import app.util.Base64Codec;
import app.offline.sync.OfflineSyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchMetaFragment
   extends SearchMetaFragment2
{
	/**
	 * Parsed criteria in definition order; it can hold one more object than criteriaCount when
	 * parsing stops on an entry that throws.
	 */
	public List<SearchCriteria> criteria;

	/**
	 * Number of fully parsed criteria, used as the loop bound when creating buttons, selecting a
	 * criterion, applying map values and styling buttons.
	 */
	public int criteriaCount;

	/**
	 * One view per criterion at its criterion's index, kept across onCreateView calls so the
	 * loader can reuse detached views; holding at least criteriaCount entries is what marks
	 * loading as done.
	 */
	public List<SearchCriteriaView> criteriaViews;

	public LinearLayout buttonLayout;

	public LinearLayout criteriaLayout;

	/**
	 * Stays null until onMapNotice has to defer its values to a waiting thread.
	 */
	public SearchCriteriaThread waitThread = null;

	/**
	 * JSON of the last search's criteria, filter and extra parameters; it is also the key for the
	 * page counts read here and in onFlag.
	 */
	public String searchJson;

	/**
	 * Cancelled on pause and destroy, and replaced on resume when it was cancelled.
	 */
	public CriteriaButtonLoader loaderTask;

	@SuppressWarnings("unchecked")
	public final void loadCriteria(Map<String, Object> definition)
	{
		// Resets earlier results, so a definition without searchCriteria leaves an empty list and
		// a count of zero.
		if (criteria != null)
		{
			criteria.clear();
			criteriaCount = 0;
		}

		// A value that is not a List fails here with a ClassCastException, which onCreateView
		// catches and prints.
		List<Map<String, Object>> entries = (List<Map<String, Object>>) definition.get("searchCriteria");

		if (entries == null)
			return;

		int total = entries.size();
		criteria = new ArrayList<>(total);
		SearchCriteria c;
		for (int i = 0; i < total; i++)
		{
			Map<String, Object> entry = entries.get(i);
			c = new SearchCriteria();
			// The criterion is added before its fields are read, so an entry that throws below
			// still leaves its half-filled object in the list.
			criteria.add(i, c);
			Object o = entry.get("FieldType");
			// FieldType and SearchType hold enum ordinals as numbers: 2 selects values()[2], a
			// fractional number is truncated by intValue, and an index out of range throws.
			if (o != null)
				c.type = FieldType.values()[((Number) o).intValue()];
			o = entry.get("SearchType");
			if (o != null)
				c.mode = FilterOperator.values()[((Number) o).intValue()];
			o = entry.get("LabelTitle");
			if (o != null)
				c.label = (String) o;
			o = entry.get("SmallTitle");
			if (o != null)
				c.description = (String) o;
			o = entry.get("SearchKey");
			if (o != null)
				c.key = (String) o;
			o = entry.get("LowerBound");
			if (o != null)
				((Number) o).doubleValue();
			o = entry.get("UpperBound");
			if (o != null)
				((Number) o).doubleValue();

			c.optionCount = 0;
			// Only these three field types read options; for any other type optionCount stays 0
			// and options is not assigned here.
			if (c.type == FieldType.APT || c.type == FieldType.KEY || c.type == FieldType.SORT)
			{
				List<Map<String, Object>> opts = (List<Map<String, Object>>) entry.get("SearchCriteriaOptions");

				if (opts != null)
				{
					c.optionCount = opts.size();
					c.options = new SearchOption[c.optionCount];
					// Each option's Key fills its value and its Value fills its label; a missing
					// key leaves that SearchOption field as constructed.
					for (int n = 0; n < c.optionCount; n++)
					{
						Map<String, Object> opt = opts.get(n);
						SearchOption s = new SearchOption();
						c.options[n] = s;
						o = opt.get("Key");
						if (o != null)
							s.value = (String) o;
						o = opt.get("Value");
						if (o != null)
							s.label = (String) o;
					}

					// Sorts a copy with SearchItemComparator and writes it back; toArray fills the
					// given array in place because it has exactly the list's size, so c.options
					// keeps its identity.
					ArrayList<SearchOption> options = new ArrayList<SearchOption>(Arrays.asList((c.options)));
					Collections.sort(options, new SearchItemComparator(c));
					options.toArray(c.options);
				}
			}
			// Raised only after an entry is fully parsed, so if the entry at index 3 throws,
			// criteriaCount stays 3 while criteria holds 4 objects.
			criteriaCount = i + 1;
		}
	}

	public final View.OnClickListener criteriaClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			app.hideKeyboard(criteriaLayout);
			try
			{
				selectCriteriaButton(SearchMetaFragment.this, v);
			} catch (Exception ex)
			{

			}
		}
	};

	/**
	 * Marks button b as selected and shows only the criteria view whose criterion is b's tag. The
	 * selected background is multiplied by 0xFFAAAAAA, scaling each colour channel to about two
	 * thirds (0xAA of 0xFF). The multiplier 0xFFFFFFFF leaves the other buttons unchanged, and the
	 * add colour has zero RGB, so it changes nothing.
	 */
	public static void selectCriteriaButton(SearchMetaFragment f, View b)
	{
		for (int i = 0; i < f.buttonLayout.getChildCount(); i++)
		{
			Drawable d;
			if (f.buttonLayout.getChildAt(i) == b)
				d = f.buttonLayout.getChildAt(i).getBackground();
			else
				d = f.buttonLayout.getChildAt(i).getBackground();

			if (f.buttonLayout.getChildAt(i) == b)
				d.setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xff000000));
			else
				d.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xff000000));
		}

		// The tag is the SearchCriteria set by the loader and is compared by identity below.
		SearchCriteria cr = (SearchCriteria) b.getTag();

		// Child i of criteriaLayout belongs to criteria i because the loader inserts each view at
		// its index; children not yet added are null and skipped.
		for (int i = 0; i < f.criteriaCount; i++)
		{
			View v = f.criteriaLayout.getChildAt(i);
			if (v != null)
				v.setVisibility(f.criteria.get(i) == cr ? View.VISIBLE : View.GONE);
		}
	}

	public final View.OnClickListener searchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			app.hideKeyboard(criteriaLayout);
			// Starts a fresh search at page 1 instead of continuing the current paging.
			page = 1;
			searchNow();
		}
	};

	public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Reacts to the keyboard's search action or to a hardware Enter or Search key; event
			// may be null, hence the check. Returning true consumes the action, while other
			// actions return false and keep their default handling.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)))
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(criteriaLayout.getWindowToken(), 0);
				v.clearFocus();
				page = 1;
				searchNow();
				return true;
			}
			return false;
		}
	};

	@Override
	public void searchNow()
	{
		selectedRow = null;
		Map<String, String> searchCriteria = new HashMap<String, String>();

		// Set when any criterion other than a SingleChoiceCriteriaView has a value. With
		// denyEmptySearch on and only a single-choice value set, the method returns without
		// searching.
		boolean teextFilled = false;
		for (int i = 0; i < criteriaViews.size(); i++)
		{
			SearchCriteriaView c = criteriaViews.get(i);

			String value = c.getSearchValue();
			// Null or empty values are left out, so unset criteria send no key at all.
			if ((value == null) || (value.length() == 0))
				continue;
			searchCriteria.put(c.getSearchKey(), value);
			if (!(c instanceof SingleChoiceCriteriaView))
				teextFilled = true;
		}
		if (config.denyEmptySearch && !teextFilled)
			return;

		// The script sees only the user's criteria, as Base64-encoded JSON, because the filter and
		// extra parameters are added after this call.
		if (config.hasScript("onSearch"))
		{
			String encoded = Base64Codec.encode(new JSONObject(searchCriteria).toString().getBytes());
			scriptBridge.report(String.format("onSearch(\"%s\")", encoded));
		}

		// Insert the filter if it is set
		if (filter != null)
			searchCriteria.put("filter", filter);

		// Insert extra search parameters if there are some
		if (extraParams != null)
		{
			// Extra parameters only fill keys that are still missing: with the user's name=A and
			// an extra name=B, name stays A.
			for (String key : extraParams.keySet())
			{
				// Do not overwrite existing values
				if (!searchCriteria.containsKey(key))
				{
					searchCriteria.put(key, extraParams.get(key));
				}
			}
		}
		// Built after all merges, so it records the full request and is the key passed to
		// getPageCount here and in onFlag.
		searchJson = new JSONObject(searchCriteria).toString();

		if (rowValues != null)
			rowValues.clear();
		// Three paths. With offline data a SearchTask runs without a search id. Otherwise a
		// template not flagged isOfflineObject is answered from OfflineSyncManager's cached
		// results. Any other template starts the repository's search task with this fragment as
		// callback.
		if (cache.hasOfflineData(config.getMetaObjectId()))
		{
			SearchTask t = new SearchTask(cache, getActivity(), searchCriteria, config.getMetaObjectId(), config.id, null, page);
			t.execute();
		} else
		{
			DataRepository s = cache;
			s.loadTemplates();
			MetaObject metaObject = s.templates.get(config.getMetaObjectId());

			if (!metaObject.isOfflineObject)
			{
				// The first field flagged keyField, in the order the fields map yields them, names
				// the key; with none, the empty string is passed.
				String key = "";
				for (MetaField field : metaObject.fields.values())
				{
					if (field.keyField)
					{
						key = field.name;
						break;
					}
				}
				List<MetaObject2> results = OfflineSyncManager.searchCachedResults(config.getMetaObjectId(), config.id, searchJson, page, key);
				s.loadViews();
				ViewDefinition cfg = s.views.get(config.id);
				// Without a view definition for config.id nothing reaches onList; either way the
				// method returns without a repository search.
				if (cfg != null)
				{
					cfg.total = cache.getPageCount(searchJson, config.getMetaObjectId(), config.id);
					cfg.page = page;
					onList(results, null);
				}
				
				return;
			}
			s.startSearchTask(searchCriteria, config.getMetaObjectId(), config.id, config.searchId, page, this);
		}
	}

	@Override
	public void onMapNotice(Map<String, Object> map)
	{
		page = 1;
		// Cleared so the search below does not pass an earlier searchId.
		config.searchId = "";
		// All views exist once criteriaViews holds criteriaCount entries, since the loader adds
		// one per criterion. Each map entry is then written into every view with the same search
		// key, and keys without a view are ignored.
		if (criteriaCount <= criteriaViews.size())
		{
			for (Map.Entry<String, Object> entry : map.entrySet())
			{
				for (int i = 0; i < criteriaCount; i++)
				{
					SearchCriteriaView c = criteriaViews.get(i);
					String key = c.getSearchKey();

					if (key.equals(entry.getKey()))
						c.setSearchValue(entry.getValue());
				}
			}
			searchNow();
		} else
		{
			// Criteria views are not loaded yet: apply the values once loading has finished
			waitThread = new SearchCriteriaThread(this, map);
			// The thread waits until finishLoading sets loaded, then posts SearchCriteriaRunnable
			// to the UI thread, which calls this method again with the same map; by then the views
			// exist, so the first branch applies the values.
			waitThread.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ext_search_meta_view, container, false);
		// Without config only the bare layout is returned: no criteria, loader or header bar.
		if (config == null)
			return view;
		page = 1;

		// A parse failure is printed and ignored; the form then uses the criteria counted before
		// the failing entry.
		try
		{
			loadCriteria(config.definitionMap);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		defaultStyle = CellStyle.SUBTITLE;
		resetSearchState();

		this.container = (LinearLayout) view.findViewById(android.R.id.list);
		buttonLayout = (LinearLayout) view.findViewById(R.id.extSearchMetaViewLayout);
		criteriaLayout = (LinearLayout) view.findViewById(R.id.searchCriteriaViewLayout);
		// Created once and kept across view recreation, so the loader can reuse the existing
		// criteria views.
		if (criteriaViews == null)
			criteriaViews = new ArrayList<SearchCriteriaView>(criteriaCount);

		// Fill button bar
		ImageButton button = (ImageButton) view.findViewById(android.R.id.button1);
		button.setOnClickListener(searchClickListener);
		searchButton = button;

		// On the thread pool executor this task runs in parallel with other AsyncTasks instead of
		// waiting in the default serial queue.
		loaderTask = new CriteriaButtonLoader();
		loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inflater);

		DataRepository s = cache;
		s.loadTemplates();
		MetaObject mo = s.templates.get(config.getMetaObjectId());

		// Page size comes from the template's numResults; 0, or a missing template with no earlier
		// size, falls back to 25.
		if (mo != null)
			pageSize = mo.numResults;
		if (pageSize == 0)
			pageSize = 25;

		setupHeaderBar(view);

		lastCreatedView = view;
		return view;
	}

	/**
	 * Creates one button per criterion in doInBackground and publishes each one with its index.
	 * onProgressUpdate adds the button and its criteria view on the UI thread, and onPostExecute
	 * selects the first criterion. After cancel, publishProgress posts nothing and finishLoading
	 * does not run.
	 */
	public class CriteriaButtonLoader
		extends AsyncTask<LayoutInflater, Object, Void>
	{
		@Override
		public void onPreExecute()
		{
			// Detaches criteria views left in an earlier layout, since a view can have only one
			// parent; onProgressUpdate then reuses them.
			for (int i = 0; i < criteriaViews.size(); i++)
			{
				SearchCriteriaView v = criteriaViews.get(i);
				if (v.getParent() != null)
				{
					LinearLayout parent = (LinearLayout) v.getParent();
					parent.removeView(v);
				}
			}
		}

		@Override
		public void onPostExecute(Void result)
		{
			finishLoading();
		}

		public void finishLoading()
		{
			// Select first button
			if (buttonLayout != null && buttonLayout.getChildCount() > 0)
			{
				// The click runs selectCriteriaButton, so the first criterion is the one shown.
				buttonLayout.getChildAt(0).performClick();
			}

			// Tell interested parties that we're finally ready
			if (waitThread != null)
			{
				// loaded is set under the thread's monitor, matching its wait loop, so the thread
				// proceeds whether it checks the flag before or after this notify.
				synchronized (waitThread)
				{
					waitThread.loaded = true;
					waitThread.notifyAll();
				}
			}
		}

		@Override
		public Void doInBackground(LayoutInflater... args)
		{
			LayoutInflater inflater = args[0];

			for (int i = 0; i < criteriaCount; i++)
			{
				Button b;
				b = (Button) inflater.inflate(R.layout.search_criteria_button, null);
				// Without a description the label shows the zero-based index; for example, the
				// third criterion reads "- 2 - ".
				b.setText(criteria.get(i).description == null || criteria.get(i).description.length() == 0 ? String.format("- %d - ", i) : criteria.get(i).description);
				// A zero width together with layout weight 1 in onProgressUpdate lets the buttons
				// share the bar's width equally.
				b.setWidth(0);
				b.setTag(criteria.get(i));
				b.setOnClickListener(criteriaClickListener);

				// Publishes the button with its index as an Integer; they are read back as
				// params[0] and params[1].
				publishProgress(b, i);
			}
			return null;

		}

		@Override
		public void onProgressUpdate(Object... params)
		{
			SearchCriteriaView v;

			// An existing view at this index is reused unless it still has a parent, in which case
			// a new one replaces it. Otherwise a new view is appended, which lands at this index
			// because indexes arrive in order.
			if (criteriaViews.size() > (int) params[1])
			{
				v = criteriaViews.get((int) params[1]);
				if (v.getParent() != null)
				{
					v = SearchCriteriaView.create(getActivity(), criteria.get((int) params[1]), editorActionListener, SearchMetaFragment.this);
					criteriaViews.remove((int) params[1]);
					criteriaViews.add((int) params[1], v);
				}
			} else
			{
				v = SearchCriteriaView.create(getActivity(), criteria.get((int) params[1]), editorActionListener, SearchMetaFragment.this);
				criteriaViews.add(v);
			}
			// Hidden until its button is selected.
			v.setVisibility(View.GONE);
			try
			{
				buttonLayout.addView((View) params[0], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				// Inserted at its criterion's index, so selectCriteriaButton can find it by
				// position.
				criteriaLayout.addView(v, ((Integer) params[1]).intValue());
			} catch (Exception ex)
			{
				// If adding fails, for example because a view still has a parent, only a short
				// toast is shown.
				Toast.makeText(getActivity(), "BITTE NICHT SO SCHNELL!", Toast.LENGTH_SHORT).show();
			}
			// Returns early while fewer views than criteria exist; when views are kept from an
			// earlier load, it restyles on every step.
			updateButtonStates(null);
		}
	}

	/**
	 * With sv null every button is restyled from its view's value. With sv given, only sv's button
	 * is restyled, and the other views only decide whether any criterion is set. A given sv also
	 * clears searchId and may start a barcode search.
	 */
	public void updateButtonStates(SearchCriteriaView sv)
	{
		if (criteriaViews.size() < criteriaCount)
			return;
		SearchCriteriaView c;
		boolean active = false;
		for (int i = 0; i < criteriaCount; i++)
		{
			c = criteriaViews.get(i);
			if (sv != null && c != sv)
			{
				// A toggle counts as set only when its value is "TRUE"; other views count when
				// their value is non-empty.
				if (c != null && c.getSearchValue() != null && (c instanceof ToggleCriteriaView ? c.getSearchValue().equals("TRUE") : c.getSearchValue().length() > 0))
					active = true;
				continue;
			}
			// Button i belongs to view i because both were added in index order.
			View v = buttonLayout.getChildAt(i);
			if (v instanceof Button)
			{
				Button b = (Button) v;
				Typeface default_type = b.getTypeface();
				Typeface new_type = null;

				if (c instanceof ToggleCriteriaView)
				{
					if (c != null && c.getSearchValue() != null && c.getSearchValue().equals("TRUE"))
					{
						new_type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
						active = true;
					} else
						new_type = Typeface.DEFAULT;
				} else
				{
					if (c != null && c.getSearchValue() != null && c.getSearchValue().length() > 0)
					{
						new_type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
						active = true;
					} else
						new_type = Typeface.DEFAULT;
				}

				b.setTypeface(new_type);
			}
		}

		// With denyEmptySearch the search button is enabled only while some criterion is set; with
		// every field empty it stays disabled.
		if (config.denyEmptySearch)
			searchButton.setEnabled(active);

		// A change coming from a view drops the current searchId.
		if (sv != null)
			config.searchId = "";

		if (sv != null && sv instanceof TextCriteriaView && config.enableBarcodeAutoSearch)
		{
			TextCriteriaView textSearch = (TextCriteriaView) sv;
			// The barcode flag is cleared before searching, so one scan starts one search.
			if (textSearch.barcodeSearch)
			{
				textSearch.setBarcodeSearch(false);
				searchNow();
			}
		}
	}

	@Override
	public void onName(String name)
	{
		// Runs only while visible: it writes the name into the first visible text criterion, if
		// there is one, then searches from page 1. With no visible text criterion, the search
		// still runs with the existing values.
		if (isVisible())
		{
			SearchCriteriaView c;
			for (int i = 0; i < criteriaCount && i < criteriaViews.size(); i++)
			{
				c = criteriaViews.get(i);
				if (c instanceof TextCriteriaView && c.getVisibility() == View.VISIBLE)
				{
					c.setSearchValue(name);
					break;
				}
			}
			app.hideKeyboard(criteriaLayout);
			page = 1;
			searchNow();
		}
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		// A cancelled loader posts no more progress and skips finishLoading, so nothing is added
		// to the destroyed layout.
		if (loaderTask != null && loaderTask.getStatus() != AsyncTask.Status.FINISHED)
			loaderTask.cancel(true);
	}

	@Override
	public void onFlag(boolean wasFilled)
	{
		// Only when the repository should not fetch online: once config.page reaches the page
		// count for the last searchJson, the show-more row is removed, e.g. on page 3 of 3.
		if (cache != null && !cache.shouldFetchOnline())
		{
			if (showMoreRow != null && showMoreRow.getParent() == container) // We have a show more row
			{
				int pages = cache.getPageCount(searchJson, config.getMetaObjectId(), config.id);
				if (config.page >= pages) // Reached the last page
					container.removeView(showMoreRow);
			}
		}
	}

	@Override
	public void onPause()
	{
		// Cancelling here leaves the loader in the cancelled state that onResume checks for.
		super.onPause();
		// Cancel task
		if (loaderTask != null && loaderTask.getStatus() != AsyncTask.Status.FINISHED)
			loaderTask.cancel(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restart a loader that was cancelled while paused
		if (loaderTask != null && loaderTask.isCancelled() && getView() != null && buttonLayout != null)
		{
			// The cancelled run may have added some buttons, so the bar is emptied; the new
			// loader's onPreExecute detaches the criteria views, and they are reused.
			buttonLayout.removeAllViews();
			loaderTask = new CriteriaButtonLoader();
			loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LayoutInflater.from(getActivity()));
		}
	}
}
