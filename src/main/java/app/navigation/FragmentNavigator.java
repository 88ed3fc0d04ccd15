/*
 * Builds content fragments for a target ViewDefinition and either places them into a
 * FlexibleViewContainer placeholder (showFragment) or looks up a linked record before navigating
 * (openLinkedView). Both read search values through the DataRepository taken from
 * DashfaceApplication.instance at construction, so that instance must be set before a navigator is
 * created. openLinkedView hands its result back through onSelectItem, which does nothing in this
 * class. The FragmentRouter subclass overrides onSelectItem and onReplace to carry out the
 * navigation. canHandle always reports false and onAttach is empty.
 */
package app.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.views.FlexibleViewContainer;

import app.aggregation.CalendarFragment;
import app.aggregation.CommandListFragment;
import app.aggregation.SublistFragment;
import app.aggregation.DocumentFormFragment;
import app.aggregation.SearchMetaFragment;
import app.aggregation.SearchResultFragment;
import app.aggregation.AddEntryFragment;
import app.aggregation.EntryChoiceFragment;
import app.aggregation.MetaViewDetailFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.WebViewFragment;
import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import ui.callbacks.FragmentListener;

import app.mobile.client.task.search.SearchTask;

import java.util.HashMap;

public class FragmentNavigator implements FragmentListener {

    /**
     * Shared with FragmentRouter, which reads every search value through it; it is filled by the
     * instance initializer below, which runs before any constructor body.
     */
    public final DataRepository dataStore;

    {
        dataStore = DashfaceApplication.instance.getDataStore();
    }


    /*
    * Builds the fragment for the target view and shows it in the given container placeholder
     */
    public void showFragment(ViewDefinition targetViewDef, MetaObject2 selectedItem, FlexibleViewContainer container, String fragmentTag, boolean realad, ContentFragment sourceFragment) {
        // The search value of the selected item for the source view's meta object. It stays null
        // unless there is both an item and a source fragment, and in that case the search, list
        // and chart fragments receive a null filter.
        String filterVal = null;
        if(selectedItem != null && sourceFragment != null) {
            filterVal = dataStore.getSearchValue(selectedItem, sourceFragment.config.getMetaObjectId());
        }
        ViewDefinition sourceViewDef = null;
        if (sourceFragment != null) {
            sourceViewDef = sourceFragment.config;
        }
        ContentFragment newFragment = null;
        // AGGREGATION and unmatched types create no fragment, so
        // displayFragment then receives null.
        switch (targetViewDef.viewType) {
            // Detail, web-view, document, command-list and sublist fragments get the item as
            // selection; the three search variants get it as selectedResult plus the filter, and
            // chart gets only the filter.
            case DETAIL:
                newFragment = new MetaViewDetailFragment();
                newFragment.setConfig(targetViewDef);
                newFragment.selection = selectedItem;
                break;
            // entityName is the source view's meta object id, and it is left unset when there is
            // no source fragment.
            case LISTSEARCH:
                newFragment = new SearchMetaFragment2();
                ((SearchMetaFragment2) newFragment).selectedResult = selectedItem;
                if (sourceViewDef != null) {
                    ((SearchMetaFragment2) newFragment).entityName = sourceViewDef.getMetaObjectId();
                }
                newFragment.setConfig(targetViewDef);
                ((SearchMetaFragment2) newFragment).filter = filterVal;
                break;
            case LISTSEARCHEXT:
                newFragment = new SearchMetaFragment();
                ((SearchMetaFragment) newFragment).selectedResult = selectedItem;
                if (sourceViewDef != null) {
                    ((SearchMetaFragment) newFragment).entityName = sourceViewDef.getMetaObjectId();
                }
                newFragment.setConfig(targetViewDef);
                ((SearchMetaFragment) newFragment).filter = filterVal;
                break;
            case AGGREGATION:
                break;
            case LIST:
                // For LIST the search value goes into searchText rather than filter.
                newFragment = new SearchResultFragment();
                ((SearchResultFragment) newFragment).selectedResult = selectedItem;
                if (sourceViewDef != null) {
                    ((SearchResultFragment) newFragment).entityName = sourceViewDef.getMetaObjectId();
                }
                newFragment.setConfig(targetViewDef);
                ((SearchResultFragment) newFragment).searchText = filterVal;
                break;
            case CHART:
                newFragment = new ChartViewFragment();
                newFragment.setConfig(targetViewDef);
                ((ChartViewFragment) newFragment).filterValue = filterVal;
                break;
            case WEB_VIEW:
            newFragment = new WebViewFragment();
            newFragment.selection = selectedItem;
            newFragment.setConfig(targetViewDef);
                break;
            case DOCUMENT:
                newFragment = new DocumentFormFragment();
                newFragment.selection = selectedItem;
                newFragment.setConfig(targetViewDef);
                break;
            // METASEARCHCALENDAR, METASEARCH and CALENDAR fragments get only the configuration,
            // with no selection or filter.
            case METASEARCHCALENDAR:
                newFragment = new AddEntryFragment();
                newFragment.setConfig(targetViewDef);
                break;
            case METASEARCH:
                newFragment = new EntryChoiceFragment();
                newFragment.setConfig(targetViewDef);
                break;
            case VIEWLIST:
                newFragment = new CommandListFragment();
                newFragment.setConfig(targetViewDef);
                newFragment.selection = selectedItem;
                break;
            case DETAIL_WITH_LIST:
                newFragment = new SublistFragment();
                newFragment.setConfig(targetViewDef);
                newFragment.selection = selectedItem;
                break;
            case CALENDAR:
                newFragment = new CalendarFragment();
                newFragment.setConfig(targetViewDef);
                break;
            default:
                break;
        }
        // The built fragment goes to the container under fragmentTag, always with true as the
        // third argument.
        container.displayFragment(newFragment, fragmentTag, true);
    }

    /*
    * Searches the linked object of the default meta view and selects it, or the given item if nothing was found
     */
    public void openLinkedView(ViewDefinition sourceViewDef, MetaObject2 selectedItem, Fragment sourceFragment, ViewDefinition defaultMetaView) {
        // The search value is read for the default view's meta object, not the source view's, so
        // the lookup is aimed at the linked object.
        String filterVal = DashfaceApplication.instance.getDataStore().getSearchValue(selectedItem, defaultMetaView.getMetaObjectId());
        // A single-entry filter map; a missing search value is stored as an empty string so the
        // map never holds null.
        HashMap<String, String> filterMap = new HashMap<String, String>();
        filterMap.put("", (filterVal != null ? filterVal : ""));
        // searchId is cleared on the passed view definition itself, so the change remains on that
        // object after this call.
        defaultMetaView.searchId = "";
        SearchTask searchTask = new SearchTask((RootViewActivity) DashfaceApplication.instance.currentActivity, filterMap, defaultMetaView.getMetaObjectId(), defaultMetaView.id, defaultMetaView.searchId, 1, true);
        // When the task reports, both branches re-enter onSelectItem with value true. In
        // FragmentRouter that opens the DETAIL or DETAIL_WITH_LIST fragment directly instead of
        // calling openLinkedView again.
        searchTask.listener = (searchResult, isPaged, totalRows) -> {
            if (searchResult != null && searchResult.size() > 0) {
                // Only the first hit is used, and the original item's objectSet is carried over to
                // it when present.
                MetaObject2 newItem = searchResult.get(0);
                if (selectedItem.objectSet != null) {
                    newItem.objectSet = selectedItem.objectSet;
                }
                onSelectItem(sourceViewDef, newItem, sourceFragment, true);
            } else {
                // With no hit, the caller's own item is reused after being retagged with the
                // default view's meta object id. For example, an item tagged for one object and
                // opened in a detail view of another leaves here tagged for the detail view's
                // object.
                selectedItem.metaObjectId = defaultMetaView.getMetaObjectId();
                onSelectItem(sourceViewDef, selectedItem, sourceFragment, true);
            }
        };
        searchTask.start();
    }


    /**
     * Always false, so this base never claims a fragment.
     */
    @Override
    public boolean canHandle(Fragment fragment) {
        return false;
    }

    @Override
    public void onAttach(FragmentActivity activity, Fragment fragment, FragmentManager fragmentManager) {

    }

    /**
     * No-op in this base; FragmentRouter overrides this and onReplace.
     */
    @Override
    public void onSelectItem(ViewDefinition def, Object item, Fragment parent, boolean value) {

    }

    @Override
    public void onReplace(Fragment currentFragment, Fragment newFragment, boolean addToBackStack) {

    }
}
