/*
 * Runs a search from free text or, without it, from extraParams, and shows the results in a list
 * with swipe-to-refresh. searchNow sends the criteria to a SearchTask when offline data exists, or
 * else to the repository's search task with this fragment as callback. The first search runs 150
 * ms after onCreate if the fragment is visible, and it sets autoSearchReady. After that, onResume,
 * swipe refresh and the search-again menu item search again; the first two reset rows, searchId
 * and page before doing so.
 */
package app.aggregation;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultFragment
   extends SearchMetaFragment2
   implements SwipeRefreshLayout.OnRefreshListener
{
	public SwipeRefreshLayout swipeRefreshLayout;

	public String searchText;
	
	/**
	 * Set only by the delayed first search; until then onResume does not search.
	 */
	public boolean autoSearchReady;

	public void search()
	{
		searchNow();
	}
	
	@Override
	public void searchNow()
	{
		selectedRow = null;
		Map<String, String> searchCriteria;
		if (searchText != null)
		{
			searchCriteria = new HashMap<String, String>();
			// Free text goes under the empty key; otherwise extraParams is sent, or an empty map
			// when it is null.
			searchCriteria.put("", searchText);
		} else
			searchCriteria = extraParams;
		if (searchCriteria == null)
			searchCriteria = new HashMap<String, String>();
		if (cache.hasOfflineData(config.getMetaObjectId()))
		{
			SearchTask t = new SearchTask(cache, getActivity(), searchCriteria, config.getMetaObjectId(), config.id, config.searchId, page);
			t.execute();
		} else
		{
			cache.startSearchTask(searchCriteria, config.getMetaObjectId(), config.id, config.searchId, page, this);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == R.id.searchAgain)
		{
			search();
			return true;
		} else
		{
			return super.onMenuItemClick(item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.searchAgain)
		{
			search();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("dashface", "onCreate: called to do initial creation of the fragment");
		// If the fragment is not visible 150 ms after creation, no search runs and autoSearchReady
		// stays false, so onResume will not search later either.
		new Handler().postDelayed(() -> {
			if(isVisible())
			{
				search();
				autoSearchReady = true;
		}
			
		}, 150);

	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.v("dashface", "onStart: makes the fragment visible to the user");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.list_view, container, false);
		if (config == null)
			return view;

		// Hook up swipe-to-refresh
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
		   android.R.color.holo_red_light);

		this.container = (LinearLayout) view.findViewById(android.R.id.list);
		// Each new view starts from page 1 without a searchId.
		config.searchId = "";
		page = 1;

		DataRepository s = cache;
		s.loadTemplates();
		MetaObject mo = s.templates.get(config.getMetaObjectId());

		if (mo != null)
			pageSize = mo.numResults;
		if (pageSize == 0)
			pageSize = 25;

		setupHeaderBar(view);

		lastCreatedView = view;

		return view;
	}

	@Override
	public void onResume()
	{
		// Only when position is -1: rows, searchId and page are reset, and the search runs before
		// super.onResume.
		if (autoSearchReady && position == -1)
		{
			if (rowValues != null)
				rowValues.clear();
			config.searchId = "";
			page = 1;
			search();
		}
		super.onResume();
	}

	@Override
	public void onRefresh()
	{
		if (rowValues != null)
			rowValues.clear();
		config.searchId = "";
		page = 1;
		search();
	}

	@Override
	public void onList(List<MetaObject2> results, String error)
	{
		// Stops the refresh spinner for results and errors alike.
		swipeRefreshLayout.setRefreshing(false);
		if (rowValues != null)
			rowValues.clear();

		super.onList(results, error);
	}
	
	@Override
	public void onFlag(boolean wasFilled)
	{
		if (!wasFilled)
		{
			if (showMoreRow != null && showMoreRow.getParent() == container) // We have a show more row
			{
				// The page count is keyed by searchText; the show-more row is removed once
				// config.page reaches that count, and only when wasFilled is false.
				int pages = cache.getPageCount(searchText, config.getMetaObjectId(), config.id);
				if (config.page >= pages) // Reached the last page
					container.removeView(showMoreRow);
			}
		}
	}
}
