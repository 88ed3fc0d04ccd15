/*
 * Routes item selections and fragment swaps between a content pane and a detail pane, recording
 * each navigation step in a per-tab history. onSelectItem resolves the target view definition from
 * the repository and builds the matching fragment. It then hands that fragment either to onAttach,
 * which puts it into the detail pane, or to onReplace, which swaps out the source fragment. Both
 * methods append FragmentOp records to the application's tabItems list for the current action-bar
 * tab, so the history grows alongside the fragment back stack. When the current activity has a
 * flexible container, onReplace writes no history and linked views are placed into that
 * container's placeholders instead. clearDetailStack empties the detail pane before a new detail
 * fragment goes in.
 */
package app.navigation;

import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.views.FlexibleViewContainer;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.fragment.base.LogoFragment;
import app.aggregation.AggregationFragment;
import app.aggregation.CalendarFragment;
import app.aggregation.CommandListFragment;
import app.aggregation.DocumentFormFragment;
import app.aggregation.SearchMetaFragment;
import app.aggregation.SearchResultFragment;
import app.aggregation.EntryChoiceFragment;
import app.aggregation.MetaViewDetailFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.WebViewFragment;
import app.aggregation.SublistFragment;
import app.ui.FragmentOp;
import ui.callbacks.FragmentListener;
import app.model.DataRepository;
import app.model.MetaObject2;
import app.model.ViewDefinition;

import java.util.ArrayList;

/**
 * Serves both as the navigator (canHandle, onReplace, onAttach) and as the listener that receives
 * selection callbacks. It keeps no navigation state of its own; all history lives in the
 * application singleton.
 */
public class ContentNavigator extends FragmentNavigator implements FragmentListener {

    /**
     * Application singleton whose tabItems map holds, for each action-bar tab, the ordered
     * FragmentOp list that onReplace and onAttach append to and onAttach trims.
     */
    public final DashfaceApplication application = DashfaceApplication.instance;

    /**
     * Returns true only when the fragment is the one in the content pane and is a search-meta-2,
     * chart or calendar fragment, or a web view in list or search mode. Such fragments open their
     * follow-ups in the detail pane. The answer is always false while the activity has a flex
     * container, because placeholders decide placement there.
     */
    @Override
    public boolean canHandle(Fragment fragment) {
        if (((RootViewActivity) DashfaceApplication.instance.currentActivity).hasFlexContainer())
            return false;

        // Is the fragment the one shown in the content pane?
        Fragment attachedContentFragment = fragment.getFragmentManager().findFragmentById(R.id.fragment_content);
        // Same test as in onSelectItem, except that calendar fragments count here too;
        // onSelectItem sets the flag for calendars separately, further down.
        boolean replacingOwnFragment = attachedContentFragment == fragment && (fragment instanceof SearchMetaFragment2 || fragment instanceof ChartViewFragment || fragment instanceof CalendarFragment);
        // A web view qualifies only in list or search mode; a plain web view in the content pane
        // falls through to the result computed above.
        if (attachedContentFragment == fragment && fragment instanceof WebViewFragment
                && (((WebViewFragment) fragment).listMode || ((WebViewFragment) fragment).searchMode))
            return true;

        return replacingOwnFragment;
    }

    /**
     * Swaps the contents of top's container for replacement and pushes a back-stack entry. With a
     * flex container, it commits on the current activity's manager and records nothing. Otherwise
     * it empties the detail pane first when top is the content-pane fragment, and appends a
     * REPLACE op to the current tab's history when remember is true.
     */
    @Override
    public void onReplace(Fragment top, Fragment replacement, final boolean remember) {
        // Check if their is already a detail container within this Activity
        if (((RootViewActivity) DashfaceApplication.instance.currentActivity).hasFlexContainer()) {
            // Failures are only logged; this branch writes no history, so there is nothing to roll
            // back.
            try {
                if (top == null)
                    Log.i("dashface", "displayContentFragment - id not found: top fragment is null");
                FragmentTransaction fragmentTransaction =
                        ((RootViewActivity) DashfaceApplication.instance.currentActivity)
                                .getSupportFragmentManager().beginTransaction();
                // Replacing by top's own container id means the replacement lands in whichever
                // pane top occupies, content or detail.
                fragmentTransaction.replace(top.getId(), replacement);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (Exception e) {
                Log.e("dashface", "onReplace failed", e);
            }
        } else {
            // A new content fragment must not keep the old detail fragment beside it, so the
            // detail pane is emptied before the new transaction.
            if (top.getId() == R.id.fragment_content) {
                top.getActivity();
                clearDetailStack(top.getFragmentManager());
            }

            // The op is recorded before the commit and carries top's container id, which onAttach
            // later uses to find trailing detail-pane ops. Aggregation targets pass remember as
            // false, so they leave no history record.
            if (remember) {
                FragmentOp replaceOp = new FragmentOp(top.getId(), FragmentOp.Operation.REPLACE, replacement);
                application.tabItems.get(((RootViewActivity) DashfaceApplication.instance.currentActivity).getCurrentTab()).add(replaceOp);
            }

            FragmentManager fragmentManager = top.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(top.getId(), replacement);
            fragmentTransaction.addToBackStack(null);
            if (replacement instanceof ContentFragment) {
                // Because addToBackStack was called, the commit returns the identifier of the new
                // back-stack entry, which is stored on the fragment as its position. Allowing
                // state loss avoids an exception when the replace arrives after the activity has
                // saved its state.
                int position = fragmentTransaction.commitAllowingStateLoss();
                ((ContentFragment) replacement).position = position;
                Log.d("Entry", String.format("%d", position));
            }
            else
                fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds the fragment to the detail pane and records a SET op. Trimming runs first, but only
     * when the current tab's history holds more than one op. Example: history [content REPLACE,
     * detail SET, detail SET] is trimmed to [content REPLACE]; the new SET then makes two entries.
     */
    @Override
    public void onAttach(FragmentActivity activity, Fragment fragment, FragmentManager fragmentManager) {
        ActionBar.Tab currentTab = ((RootViewActivity) DashfaceApplication.instance.currentActivity).getCurrentTab();

        // Get fragment history for current tab
        if (application.tabItems.get(currentTab) != null && application.tabItems.get(currentTab).size() > 1) {
            // Remove all fragments on top of detail container
            FragmentOp op = application.tabItems.get(currentTab).get(0);
            // When a calendar fragment opened the tab's history, everything after it is dropped,
            // leaving the calendar op as the only entry.
            if (op.fragment instanceof CalendarFragment) {
                application.tabItems.get(currentTab).clear();
                application.tabItems.get(currentTab).add(op);
            } else {
                // Walks backwards and removes detail-pane ops until the first op for another
                // container, so earlier content history stays intact.
                for (int i = application.tabItems.get(currentTab).size() - 1; i >= 0; i--) {
                    if (application.tabItems.get(currentTab).get(i).containerId == R.id.fragment_detail_content) {
                        application.tabItems.get(currentTab).remove(i);
                    } else
                        break;
                }
            }
        }
        // The SET op is appended before the transaction; the catch block removes it again if the
        // transaction throws, so the history never lists a fragment that was not shown.
        FragmentOp setOp = new FragmentOp(R.id.fragment_detail_content, FragmentOp.Operation.SET, fragment);
        application.tabItems.get(((RootViewActivity) DashfaceApplication.instance.currentActivity).getCurrentTab()).add(setOp);

        // Emptying the pane first keeps a single fragment in the detail container; without this,
        // add would put the new fragment over the old one.
        clearDetailStack(fragmentManager);
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_detail_content, fragment, null);
            fragmentTransaction.addToBackStack(null);
            if (fragment instanceof ContentFragment) {
                int position = fragmentTransaction.commitAllowingStateLoss();
                ((ContentFragment) fragment).position = position;
            } else
                fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // The op is removed from the list captured at the start for the current tab, which is
            // the same list it was added to.
            Log.e("dashface", "onAttach failed", e);
            application.tabItems.get(currentTab).remove(setOp);
        }
    }

    /**
     * Loops while the detail container holds a fragment that is not already being removed. The
     * logo placeholder is removed in a synchronous commit, which ends the loop. Any other fragment
     * is cleared by synchronously popping the top back-stack entry, so the next lookup sees the
     * new top. An exception stops the loop and leaves the remaining fragments in place.
     */
    public final void clearDetailStack(FragmentManager fragmentManager) {
        // Checking isRemoving stops the loop on a fragment whose removal is already underway, so
        // it is not popped a second time.
        while (fragmentManager.findFragmentById(R.id.fragment_detail_content) != null && !fragmentManager.findFragmentById(R.id.fragment_detail_content).isRemoving()) {
            Fragment containerFragment = fragmentManager.findFragmentById(R.id.fragment_detail_content);
            if (containerFragment == null || containerFragment.isRemoving())
                break;
            try {
                // The logo placeholder is removed directly, other fragments are popped from the back stack
                if (containerFragment instanceof LogoFragment) {
                    // Remove dummy fragment
                    if (containerFragment.isAdded()) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(containerFragment);
                        // commitNow applies the removal at once; the loop then ends, so anything
                        // beneath the placeholder is left in place.
                        fragmentTransaction.commitNowAllowingStateLoss();
                        break;
                    }
                } else
                    fragmentManager.popBackStackImmediate();
            } catch (Exception e) {
                // Stops clearing on the first failure instead of retrying the same fragment.
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Opens the view that follows a selection made in fragment. First it resolves the target
     * definition. For command lists this is from itself; otherwise it is looked up among the
     * repository views containing from.id. Then it derives a filter from the selected entry, and
     * finally builds a fragment by the target's view type. replacingOwnFragment decides between
     * onAttach (detail pane, source kept) and onReplace (source swapped).
     */
    @Override
    public void onSelectItem(ViewDefinition from, Object result, Fragment fragment, boolean createNewDetail) {

        // Without a source definition there is nothing to look up, so the selection is ignored.
        if (from == null)
            return;

        FragmentActivity activity = fragment.getActivity();

        if (activity == null || activity.getSupportFragmentManager() == null)
            return;

        fragment.getActivity().getSupportFragmentManager().saveFragmentInstanceState(fragment);

        // Is fragment displayed already in detail pane?
        Fragment attachedContentFragment = fragment.getFragmentManager().findFragmentById(R.id.fragment_content);
        // True means the source stays in the content pane and the target goes into the detail pane
        // through onAttach.
        boolean replacingOwnFragment = attachedContentFragment == fragment && (fragment instanceof SearchMetaFragment2 || fragment instanceof ChartViewFragment);
        if (attachedContentFragment == fragment && fragment instanceof WebViewFragment
                && (((WebViewFragment) fragment).listMode || ((WebViewFragment) fragment).searchMode))
            replacingOwnFragment = true;
        MetaObject2 entry = null;
        FlexibleViewContainer flex = null;
        String filter = null;
        // view definition the selection is made from
        ViewDefinition originViewDefinition;
        //this only applies for selecting a list item - for entry selections just skip that
        ViewDefinition srcFragmentViewDefinition = null;
        if (!(fragment instanceof CommandListFragment)) {
            // get the view(s) matching the id of the selected field
            ArrayList<ViewDefinition> listViewDefinitions = (ArrayList<ViewDefinition>) DataRepository.instance.findViewsContaining(from.id);
            // No view contains the selected field, so nothing is opened.
            if (listViewDefinitions.size() == 0)
                return;
            boolean handled = false;
            // get if we have a placeholder for linked views
            entry = (MetaObject2) result;
            for (ViewDefinition viewDefinition : listViewDefinitions) {
                // selection list types are not opened from here
                if (viewDefinition.viewType == ViewDefinition.ViewType.SELECTLIST || viewDefinition.viewType == ViewDefinition.ViewType.SELECTLISTMULTI
                        || viewDefinition.viewType == ViewDefinition.ViewType.SEARCHSELECT || viewDefinition.viewType == ViewDefinition.ViewType.SEARCHSELECTMULTI
                        || viewDefinition.viewType == ViewDefinition.ViewType.EXTSEARCHSELECT || viewDefinition.viewType == viewDefinition.viewType.EXTSEARCHSELECTMULTI)
                    continue;
                // For metasearch, calendar and web origins with a typed entry, views of another
                // meta object type are skipped. Example: an entry of type A with candidate views
                // of types A and B keeps only the A view.
                if ((from.viewType == ViewDefinition.ViewType.METASEARCH || from.viewType == ViewDefinition.ViewType.METASEARCHCALENDAR || from.viewType == ViewDefinition.ViewType.WEB_VIEW)
                        && entry != null && !entry.metaObjectId.equals("") && !viewDefinition.getMetaObjectId().equals(entry.metaObjectId))
                    continue;
                // Without a flex container the first eligible view is the target, and the loop
                // stops.
                if (!(fragment.getActivity() instanceof RootViewActivity)
                        || ((RootViewActivity) fragment.getActivity()).flexContainer == null) {
                    srcFragmentViewDefinition = viewDefinition;
                    break;
                }

                flex = ((RootViewActivity) fragment.getActivity()).flexContainer;
                // look up the placeholder of the linked view
                String placeholderId = flex.getMetaViewIdPlaceholderDict().get(viewDefinition.id);
                if (placeholderId == null)
                    placeholderId = flex.getMetaViewIdPlaceholderDict().get(((ContentFragment) fragment).config.id);

                if (placeholderId != null) {
                    // The flag passed along is true when the target placeholder differs from the
                    // one holding the origin view. The loop goes on, so every eligible view that
                    // has a placeholder gets shown.
                    showFragment(viewDefinition, entry, flex, placeholderId, !placeholderId.equals(flex.getMetaViewIdPlaceholderDict().get(from.id)), ((ContentFragment) fragment));
                    handled = true;
                }
                // The last eligible view is remembered as the target for the non-placeholder path.
                srcFragmentViewDefinition = viewDefinition;
            }
            // linked views were shown in their placeholders
            if (handled || srcFragmentViewDefinition == null) return;
            // A calendar source always opens its target in the detail pane, even when it is not
            // the content-pane fragment.
            if (fragment instanceof CalendarFragment) {
                replacingOwnFragment = true;
            }
            originViewDefinition = from;

        } else {
            // Command lists navigate to from itself, and the filter is the entry's search value
            // for the list's meta object type, or an empty string when there is none. The target
            // always goes to the detail pane unless a flex container overrides it below.
            CommandListFragment fr = (CommandListFragment) fragment;
            originViewDefinition = fr.config;
            entry = (MetaObject2) result;
            filter = DataRepository.instance.getSearchValue(entry, originViewDefinition.getMetaObjectId());
            filter = filter != null ? filter : "";
            replacingOwnFragment = true;
            srcFragmentViewDefinition = from;
        }

        // With a flex container, onReplace must be used, since its flex branch is the one that
        // places fragments there.
        if (((RootViewActivity) DashfaceApplication.instance.currentActivity).hasFlexContainer())
            replacingOwnFragment = false;

        // The class is compared exactly, so subclasses of these search fragments do not match. For
        // list-type targets, the filter is recomputed against the source config's meta object
        // type.
        if (fragment.getClass().equals(SearchResultFragment.class) || fragment.getClass().equals(SearchMetaFragment2.class) || fragment.getClass().equals(SearchMetaFragment.class)) {
            if (srcFragmentViewDefinition.viewType == ViewDefinition.ViewType.LIST || srcFragmentViewDefinition.viewType == ViewDefinition.ViewType.LISTSEARCH || srcFragmentViewDefinition.viewType == ViewDefinition.ViewType.LISTSEARCHEXT)
                filter = DataRepository.instance.getSearchValue(entry, ((ContentFragment) fragment).getConfig().getMetaObjectId());
        }

        // Filter for ChartViewFragment
        if (fragment instanceof ChartViewFragment || srcFragmentViewDefinition.viewType == ViewDefinition.ViewType.CHART)
            filter = DataRepository.instance.getSearchValue(entry, ((ContentFragment) fragment).getConfig().getMetaObjectId());

        ContentFragment frag = null;
        // Create fragment based on the target view type
        switch (srcFragmentViewDefinition.viewType) {
            // A detail view needs a selected entry; a null result opens nothing.
            case DETAIL: {
                if (result == null)
                    return;

                MetaViewDetailFragment detailFragment = new MetaViewDetailFragment();
                // Set configuration data
                detailFragment.setConfig(srcFragmentViewDefinition);
                detailFragment.selection = (MetaObject2) result;
                frag = detailFragment;

                //select item on linked view
                if (originViewDefinition.viewType == ViewDefinition.ViewType.WEB_VIEW || (originViewDefinition.getMetaObjectId().equals(srcFragmentViewDefinition.getMetaObjectId())) || (entry.isNew || createNewDetail)) {
                    detailFragment.forceReload = false;
                    if (replacingOwnFragment)
                        onAttach(fragment.getActivity(), detailFragment, fragment.getFragmentManager());
                    else
                        onReplace(fragment, detailFragment, true);
                } else
                    openLinkedView(from, detailFragment.selection, fragment, srcFragmentViewDefinition);
                break;
            }
            // The entity name comes from the source fragment's config, and the derived filter
            // seeds the search.
            case LISTSEARCH: {
                SearchMetaFragment2 searchFragment = new SearchMetaFragment2();
                // Set configuration data
                searchFragment.selectedResult = (MetaObject2) result;
                if (((ContentFragment) fragment).config != null)
                    searchFragment.entityName = ((ContentFragment) fragment).config.getMetaObjectId();
                searchFragment.setConfig(srcFragmentViewDefinition);
                frag = searchFragment;
                // Set the search filter from fragment's filter
                searchFragment.filter = filter;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // Same setup as LISTSEARCH, but with a SearchResultFragment.
            case LIST: {
                SearchResultFragment searchFragment = new SearchResultFragment();
                // Set configuration data
                searchFragment.selectedResult = (MetaObject2) result;
                if (((ContentFragment) fragment).config != null)
                    searchFragment.entityName = ((ContentFragment) fragment).config.getMetaObjectId();
                searchFragment.setConfig(srcFragmentViewDefinition);
                frag = searchFragment;
                // Set the search filter from fragment's filter
                searchFragment.filter = filter;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // Always uses onReplace and ignores replacingOwnFragment. A command-list source is
            // replaced itself; any other source has the content-pane fragment replaced, so the new
            // list lands in the content pane.
            case VIEWLIST: {
                // Replace detail view with given entries
                frag = new CommandListFragment();
                // Set configuration data
                frag.setConfig(srcFragmentViewDefinition);
                ((CommandListFragment) frag).selection = (MetaObject2) result;

                if (fragment instanceof CommandListFragment)
                    onReplace(fragment, frag, true);
                else
                    onReplace(fragment.getFragmentManager().findFragmentById(R.id.fragment_content), frag, true);
                break;
            }
            // Same null check and direct-or-linked rule as DETAIL, but the view shows a sublist.
            case DETAIL_WITH_LIST: {
                if (result == null)
                    return;

                // Replace detail view with given entries
                SublistFragment sublistFragment = new SublistFragment();
                // Set configuration data
                sublistFragment.setConfig(srcFragmentViewDefinition);
                sublistFragment.selection = (MetaObject2) result;
                frag = sublistFragment;

                //select item on linked view
                if (originViewDefinition.viewType == ViewDefinition.ViewType.WEB_VIEW || (originViewDefinition.getMetaObjectId().equals(srcFragmentViewDefinition.getMetaObjectId())) || (entry.isNew || createNewDetail)) {
                    sublistFragment.forceReload = false;
                    if (replacingOwnFragment)
                        onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                    else
                        onReplace(fragment, frag, true);
                } else
                    openLinkedView(from, sublistFragment.selection, fragment, srcFragmentViewDefinition);
                break;
            }
            // Same setup as LISTSEARCH, but with the extended SearchMetaFragment.
            case LISTSEARCHEXT: {
                SearchMetaFragment searchFragment = new SearchMetaFragment();
                // Set configuration data
                searchFragment.selectedResult = (MetaObject2) result;
                if (((ContentFragment) fragment).config != null)
                    searchFragment.entityName = ((ContentFragment) fragment).config.getMetaObjectId();
                searchFragment.setConfig(srcFragmentViewDefinition);
                frag = searchFragment;
                // Set the search filter from fragment's filter
                searchFragment.filter = filter;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // The filter becomes the pending load key, and no config is set. Passing remember as
            // false keeps this step out of the tab history.
            case AGGREGATION: {
                AggregationFragment aggregationFragment = new AggregationFragment();
                aggregationFragment.pendingLoadKey = filter;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), aggregationFragment, fragment.getFragmentManager());
                else
                    onReplace(fragment, aggregationFragment, false);
                break;
            }
            // The selected entry and the target definition are handed to the document form.
            case DOCUMENT: {
                // Replace detail view with given entries
                frag = new DocumentFormFragment();
                // Set configuration data
                ((DocumentFormFragment) frag).selection = (MetaObject2) result;
                frag.setConfig(srcFragmentViewDefinition);
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // Only the configuration is passed; the selected entry is not handed on.
            case METASEARCH: {
                EntryChoiceFragment entryChoiceFragment = new EntryChoiceFragment();
                // Set configuration data
                entryChoiceFragment.setConfig(srcFragmentViewDefinition);
                frag = entryChoiceFragment;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // The derived filter is passed as the chart's filter value.
            case CHART: {
                // Replace detail view with given entries
                frag = new ChartViewFragment();
                // Set configuration data
                frag.setConfig(srcFragmentViewDefinition);
                ((ChartViewFragment) frag).filterValue = filter;

                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // The selected entry and the filter, passed as search parameters, both go to the web
            // view.
            case WEB_VIEW: {
                // Replace detail view with given entries
                frag = new WebViewFragment();
                // Set configuration data
                frag.setConfig(srcFragmentViewDefinition);
                frag.selection = (MetaObject2) result;
                ((WebViewFragment) frag).searchParams = filter;
                if (replacingOwnFragment)
                    onAttach(fragment.getActivity(), frag, fragment.getFragmentManager());
                else
                    onReplace(fragment, frag, true);
                break;
            }
            // Any other view type opens nothing.
            default:
                break;
        }
    }
}
