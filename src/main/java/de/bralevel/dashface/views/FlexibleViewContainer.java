/*
 * Places a view definition's child views into placeholder frames laid out across swipeable pages.
 * PageAdapter turns each section of layoutModel into a page of side-by-side cells and records each
 * cell's placeholder frame under its viewRef. When the container is attached, bindMetaViews works
 * out which child view belongs in which placeholder and shows it there, either through the
 * fragment navigator or as a logo fragment via displayFragment. setMetaViewModel has to come
 * before attachment, since bindMetaViews returns without binding while no definition is set.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.fragment.base.LogoFragment;
import ui.callbacks.FragmentListener;
import app.model.DataRepository;
import app.model.ViewDefinition;
import app.model.pages.ElementData;
import app.model.pages.PageData;
import app.model.pages.SectionData;
import app.navigation.FragmentNavigator;
import app.views.PageView;
import app.views.SectionCellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexibleViewContainer extends LinearLayout
{
	/**
	 * Page and section layout that PageAdapter builds its pages from; it must be set before the
	 * adapter is created.
	 */
	public PageData layoutModel;
	public ViewPager viewPager;
	public CirclePageIndicator pageIndicator;
	public DataRepository metaViewStore;
	public ViewDefinition metaViewModel;
	public FragmentListener viewBuilder;
	/**
	 * Maps a child view id to the placeholder id it was shown in; bindMetaViews fills it.
	 */
	public Map<String, String> viewIdPlaceholders;
	/**
	 * Maps a placeholder id, taken from a section's viewRef, to the frame its fragment goes into.
	 */
	public Map<String, FrameLayout> placeholderLayouts;
	public boolean attached = false;

	public FlexibleViewContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initViews();
	}

	public FlexibleViewContainer(Context context)
	{
		super(context);

		initViews();
	}

	public Map<String, String> getMetaViewIdPlaceholderDict() {
		return this.viewIdPlaceholders;
	}

	/**
	 * placeholderLayouts starts empty here; PageAdapter fills it with the section cells'
	 * placeholder frames, so it must run before displayFragment is called.
	 */
	public final void initViews()
	{
		this.viewPager = (ViewPager) findViewById(R.id.viewPager);
		this.pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		this.metaViewStore = DashfaceApplication.instance.getDataStore();
		this.viewIdPlaceholders = new HashMap<String, String>();
		this.placeholderLayouts = new HashMap<String, FrameLayout>();
		// Stored under the interface type, but bindMetaViews casts it back to FragmentNavigator to
		// call showFragment.
		this.viewBuilder = new FragmentNavigator();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.attached = true;
		bindMetaViews();
	}

	public void setMetaViewModel(ViewDefinition viewDefinition)
	{
		metaViewModel = viewDefinition;
	}

	/**
	 * Every transaction is added to the back stack. Any exception, including an unknown
	 * placeholder name, is caught and logged, so a failure leaves the placeholder empty.
	 */
	public void displayFragment(Fragment fragment, String placeholderName, boolean replace)
	{
		Log.i("dashface", String.format("displayContentFragment placeholder: %s", placeholderName));

		FrameLayout parent = this.placeholderLayouts.get(placeholderName);

		try
		{
			// A frame that is not found under this container is only logged; the transaction is
			// still attempted with that frame's id.
			if(findViewById(parent.getId()) == null)
			{
				Log.i("dashface", String.format("displayContentFragment - id not found: %d", parent.getId()));
			}

			// Assumes the current activity is a RootViewActivity. Any other activity throws here,
			// and the catch below logs it.
			FragmentManager fm = ((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager();
			FragmentTransaction tx = fm.beginTransaction();

			// replace removes whatever fragment already sits in the frame, while add places the
			// new one alongside it.
			if (replace)
				tx.replace(parent.getId(), fragment);
			else
				tx.add(parent.getId(), fragment, null);
			tx.addToBackStack(null);

			tx.commit();
		}
		catch (Exception e)
		{
			Log.e("dashface", String.format("displayContentFragment failed for placeholder: %s", placeholderName), e);
		}
	}

	/**
	 * Builds placeholder-to-view relations for every stored view whose parent list names the
	 * current view, then shows each related view that findViewsContaining also returns.
	 */
	public final void bindMetaViews() {
		if (this.metaViewStore == null || this.metaViewModel == null) {
			return;
		}

		String currentViewId = this.metaViewModel.id;

		// Gather placeholder-view-relations
		Map<String, String> relations = new HashMap<>();
		ArrayList<ViewDefinition> allViews = new ArrayList<>(this.metaViewStore.views.values());
		for (int index = 0; index < this.metaViewStore.views.size(); index++) {
			ViewDefinition candidate = allViews.get(index);
			if (candidate.parentIds.size() != 0) {
				for (int position = 0; position < candidate.parentIds.size(); position++) {
					// parentIds and parentPlaceholderIds are read as parallel lists: the
					// placeholder at the same position as the matching parent id is used. Example:
					// parentIds [A, B] with placeholders [3, 7] and current view B maps
					// placeholder "7" to the candidate. If that position has no placeholder, later
					// positions are still checked.
					if (candidate.parentIds.get(position).equals(currentViewId)) {
						List<Integer> placeholders = candidate.parentPlaceholderIds;
						if (placeholders != null && placeholders.size() > position) {
							// A later candidate that uses the same placeholder overwrites the
							// earlier one in this map.
							relations.put(String.valueOf(candidate.parentPlaceholderIds.get(position)), candidate.id);
							break;
						}
					}
				}
			}
		}

		// Get only parent-child views relations
		List<ViewDefinition> views = this.metaViewStore.findViewsContaining(this.metaViewModel.id);

		// A view is shown only if it both targets a placeholder here and appears in the list from
		// findViewsContaining.
		for (String placeholder : relations.keySet()) {
			String viewId = relations.get(placeholder);

			for (ViewDefinition view : views) {
				if (view.id.equals(viewId)) {
					this.viewIdPlaceholders.put(viewId, placeholder);
					// view types 0 and 4 only show the logo fragment
					int ordinal = view.viewType.ordinal();
					if (ordinal != 0 && ordinal != 4) {
						// Build the current MetaView
						((FragmentNavigator) this.viewBuilder).showFragment(view, null, this, placeholder, false, null);
						continue;
					}
					this.displayFragment(new LogoFragment(), placeholder, true);
				}
			}
		}
	}

	/**
	 * Builds every page view up front in the constructor, so instantiateItem and destroyItem only
	 * attach and detach these same instances. saveState returns null, so no pager state is kept.
	 */
	public class PageAdapter extends PagerAdapter
	{
		public final ArrayList<View> pages;

		public PageAdapter()
		{
			pages = new ArrayList<>();

			for(SectionData aLayoutModel : layoutModel.sections)
			{
				PageView current = new PageView(getContext(), null);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				current.setPadding(2, 2, 2, 2);

				current.setLayoutParams(params);
				current.setPage(aLayoutModel);

				current.setWeightSum(100);

				addSections(aLayoutModel.elements, current, false);

				pages.add(current);
			}
		}

		/**
		 * Adds one SectionCellView per element, in list order, and registers its placeholder frame
		 * under the element's viewRef; if a viewRef repeats, the last frame is kept. The only call
		 * here passes vertical false, which lays the cells out in a horizontal row.
		 */
		public final void addSections(List<ElementData> sections, LinearLayout parent, boolean vertical)
		{
			if(vertical)
				parent.setOrientation(LinearLayout.VERTICAL);
			else
				parent.setOrientation(LinearLayout.HORIZONTAL);

			for (int index = 0; index < sections.size(); index++) {
				ElementData section = sections.get(index);
				SectionCellView view = new SectionCellView(getContext(), null);
				view.setSection(section);
				placeholderLayouts.put(section.viewRef, view.placeholder);
				view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 100);

				view.setLayoutParams(params);

				parent.addView(view, index);

				if(section.subSections != null && section.subSections.size() > 0)
				{
					// nested sections are not supported
					throw new NullPointerException();
				}
				params.setMargins(4, 4, 4, 4);
				view.setBackgroundResource(R.drawable.card_ui);
			}
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public void startUpdate(View container)
		{

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Log.i("dashface", String.format("erzeuge viewpager position: %d", position));

			View view = pages.get(position);

			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(pages.get(position));
		}

		@Override
		public void finishUpdate(View container)
		{

		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{

		}
	}

	public class ZoomPageTransformer implements ViewPager.PageTransformer
	{
		@Override
		public void transformPage(View page, float position)
		{
			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();

			if(position < -1)
				page.setAlpha(0);
			else
				if(position <= 1)
				{
					float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
					float vertMargin = pageHeight * (1 - scaleFactor) / 2;
					float horzMargin = pageWidth * (1 - scaleFactor) / 2;

					// The shift is horzMargin minus half of vertMargin: positive for pages left of
					// center and mirrored for pages right of center.
					if (position < 0)
						page.setTranslationX(horzMargin - vertMargin / 2);
					else
						page.setTranslationX(-horzMargin + vertMargin / 2);

					page.setScaleX(scaleFactor);
					page.setScaleY(scaleFactor);

					page.setAlpha(0.5f + (((scaleFactor - 0.85f) / (1 - 0.85f))) * (1 - 0.5f));
				}
				else
					page.setAlpha(0);
		}
	}
}
