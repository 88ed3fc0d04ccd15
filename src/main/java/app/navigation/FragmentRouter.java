/*
 * Routes a selection made in one content fragment to the fragment that should show it, and
 * performs the fragment replacement. onSelectItem picks source and target view definitions
 * according to the source fragment's class and derives a filter value through the inherited
 * dataStore. It then either fills container placeholders through the inherited showFragment or
 * builds one fragment and hands it to onReplace. For DETAIL and DETAIL_WITH_LIST targets of
 * another meta object it first runs openLinkedView, which calls onSelectItem again with value
 * true. onReplace records tab history in config.tabItems only when the activity has no flex
 * container.
 */
package app.navigation;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.features.push.NotificationViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.views.FlexibleViewContainer;
import de.infonova.ifas.R;

import app.aggregation.AggregationFragment;
import app.aggregation.CommandListFragment;
import app.aggregation.SublistFragment;
import app.aggregation.DocumentFormFragment;
import app.aggregation.EntryChoiceFragment;
import app.aggregation.MetaViewDetailFragment;
import app.aggregation.SearchMetaFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.SearchResultFragment;
import app.aggregation.WebViewFragment;
import app.fragment.base.ContentFragment;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.ui.FragmentOp;
import ui.callbacks.FragmentListener;

import java.util.ArrayList;

public class FragmentRouter extends FragmentNavigator implements FragmentListener {

    /**
     * The application singleton, captured at construction; onReplace uses its tabItems to record
     * replace operations for each tab.
     */
    public final DashfaceApplication config;

    {
        config = DashfaceApplication.instance;
    }


    @Override
    public void onSelectItem(ViewDefinition viewDef, Object entry, Fragment sourceFragment, boolean value) {
        ContentFragment newFragment;
        // Nothing happens without a view definition, or while the source fragment has no activity
        // or fragment manager.
        if (viewDef == null) return;
        if (sourceFragment.getActivity() == null || sourceFragment.getActivity().getSupportFragmentManager() == null)
            return;
        sourceFragment.getActivity().getSupportFragmentManager().saveFragmentInstanceState(sourceFragment);
        MetaObject2 selectedItem;
        ViewDefinition targetViewDef = null;
        ViewDefinition sourceViewDef = null;
        String filterVal = null;
        // These are exact class checks, so subclasses of these fragments fall to the generic
        // branch below. From a notification view, the given definition is both source and target,
        // and the filter comes from its meta object id, with null turned into an empty string.
        if ((sourceFragment.getClass().equals(NotificationViewFragment.class) || sourceFragment.getClass().equals(NotificationViewDetailFragment.class))) {
            selectedItem = (MetaObject2) entry;
            filterVal = dataStore.getSearchValue(selectedItem, viewDef.getMetaObjectId());
            filterVal = filterVal != null ? filterVal : "";
            sourceViewDef = viewDef;
            targetViewDef = viewDef;
        } else {
            // From a command list, the list's own config is the source and the filter uses its
            // meta object id, while viewDef is the target.
            if (sourceFragment.getClass().equals(CommandListFragment.class)) {
                sourceViewDef = ((ContentFragment) sourceFragment).config;
                selectedItem = (MetaObject2) entry;
                filterVal = dataStore.getSearchValue(selectedItem, sourceViewDef.getMetaObjectId());
                filterVal = filterVal != null ? filterVal : "";
                targetViewDef = viewDef;
            } else {
                //See which MetaView should now be open
                ArrayList<ViewDefinition> containingViews = (ArrayList<ViewDefinition>) dataStore.findViewsContaining(viewDef.id);
                // If no view contains viewDef, the call ends with nothing shown.
                if (containingViews.size() == 0)
                    return;
                boolean fragsToBeDeleted = false;
                selectedItem = (MetaObject2) entry;
                for (ViewDefinition contView : containingViews) {
                    // Selection-type candidates are never navigated to. For METASEARCH,
                    // METASEARCHCALENDAR and WEB_VIEW definitions, candidates of a meta object
                    // other than the one the item names are skipped as well.
                    if (contView.viewType == ViewDefinition.ViewType.SELECTLIST || contView.viewType == ViewDefinition.ViewType.SELECTLISTMULTI || contView.viewType == ViewDefinition.ViewType.SEARCHSELECT || contView.viewType == ViewDefinition.ViewType.SEARCHSELECTMULTI||
                    contView.viewType == ViewDefinition.ViewType.EXTSEARCHSELECT || contView.viewType == ViewDefinition.ViewType.EXTSEARCHSELECTMULTI)
                        continue;
                    if ((viewDef.viewType == ViewDefinition.ViewType.METASEARCH || viewDef.viewType == ViewDefinition.ViewType.METASEARCHCALENDAR || viewDef.viewType == ViewDefinition.ViewType.WEB_VIEW) && !selectedItem.metaObjectId.equals("") && !contView.getMetaObjectId().equals(selectedItem.metaObjectId))
                        continue;
                    // With a flex container, every remaining candidate that maps to a placeholder
                    // is shown, so one selection can fill several placeholders; without one, the
                    // first candidate becomes the single target.
                    if ((sourceFragment.getActivity() instanceof RootViewActivity) && ((RootViewActivity) sourceFragment.getActivity()).flexContainer != null) {
                        targetViewDef = contView;
                        //Find out if the targetView is inside the same Container or not
                        FlexibleViewContainer flexibleViewContainer = ((RootViewActivity) sourceFragment.getActivity()).flexContainer;
                        // The placeholder is looked up by the candidate's id, falling back to the
                        // source fragment's own view id, so an unmapped candidate is shown in the
                        // source's placeholder.
                        String targetPlaceholderTag = flexibleViewContainer.getMetaViewIdPlaceholderDict().get(contView.id);
                        if (targetPlaceholderTag == null) {
                            targetPlaceholderTag = flexibleViewContainer.getMetaViewIdPlaceholderDict().get(((ContentFragment) sourceFragment).config.id);
                        }
                        if (targetPlaceholderTag != null) {
                            fragsToBeDeleted = true;
                            //See if sourceFragment and targetFragment are in same view or not
                            String sourcePlaceholderTag = flexibleViewContainer.getMetaViewIdPlaceholderDict().get(viewDef.id);
                            // realad is false when the selecting view and the candidate share a
                            // placeholder tag, and true otherwise or when the selecting view has
                            // no placeholder.
                            boolean realad = true;
                            if (sourcePlaceholderTag != null && targetPlaceholderTag.equals(sourcePlaceholderTag))
                                realad = false;
                            showFragment(contView, selectedItem, flexibleViewContainer, targetPlaceholderTag, realad, (ContentFragment) sourceFragment);
                        }
                    } else {
                        targetViewDef = contView;
                        break;
                    }
                }
                if (fragsToBeDeleted)
                    return; //The fragments were already shown in the container
                // Reached only when no candidate had a placeholder. targetViewDef is then the last
                // candidate that passed the filters, or null if none did, and it is opened by
                // replacement below.
                sourceViewDef = viewDef;
            }
        }
        // From a search or result fragment into another list-type view, the filter is recomputed
        // from the source fragment's config, overriding whatever the branch above set.
        if ((sourceFragment.getClass().equals(SearchResultFragment.class) || sourceFragment.getClass().equals(SearchMetaFragment2.class)
                || sourceFragment.getClass().equals(SearchMetaFragment.class)) && targetViewDef != null) {
            if (targetViewDef.viewType == ViewDefinition.ViewType.LIST || targetViewDef.viewType == ViewDefinition.ViewType.LISTSEARCH || targetViewDef.viewType == ViewDefinition.ViewType.LISTSEARCHEXT) {
                filterVal = dataStore.getSearchValue(selectedItem, ((ContentFragment) sourceFragment).getConfig().getMetaObjectId());
            }
        }
        // Charts, as source or target, also take the filter from the source fragment's config,
        // which requires the source to be a ContentFragment.
        if (sourceFragment instanceof ChartViewFragment || (targetViewDef != null && targetViewDef.viewType == ViewDefinition.ViewType.CHART)) {
            filterVal = dataStore.getSearchValue(selectedItem, ((ContentFragment) sourceFragment).getConfig().getMetaObjectId());
        }
        if (targetViewDef != null) {
            switch (targetViewDef.viewType) {
                // AGGREGATION passes the filter as pendingLoadKey and calls onReplace with
                // addToBackStack false, so no tab history entry is recorded.
                case AGGREGATION:
                    AggregationFragment aggregationFragment = new AggregationFragment();
                    aggregationFragment.pendingLoadKey = filterVal;
                    onReplace(sourceFragment, aggregationFragment, false);
                    break;
                case DETAIL:
                    if (entry == null) return;
                    //set the parameters
                    newFragment = new MetaViewDetailFragment();
                    newFragment.setConfig(targetViewDef);
                    ((MetaViewDetailFragment) newFragment).selection = (MetaObject2) entry;
                    // The fragment opens directly when the source is a web view, the source shares
                    // the target's meta object, the item is new, or value is true; otherwise
                    // openLinkedView looks up the linked record first. Example: a LIST on one
                    // object selecting into a DETAIL of another, with value false, runs the
                    // search, and its listener calls onSelectItem again with value true, which
                    // lands here and replaces.
                    if (sourceViewDef.viewType == ViewDefinition.ViewType.WEB_VIEW || sourceViewDef.getMetaObjectId().equals((targetViewDef.getMetaObjectId())) || selectedItem.isNew || value)
                        ((MetaViewDetailFragment) newFragment).forceReload = false;
                    else {
                        openLinkedView(viewDef, newFragment.selection, sourceFragment, targetViewDef);
                        return;
                    }
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case METASEARCH:
                    newFragment = new EntryChoiceFragment();
                    newFragment.setConfig(targetViewDef);
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case LISTSEARCH:
                    newFragment = new SearchMetaFragment2();
                    ((SearchMetaFragment2) newFragment).selectedResult = selectedItem;
                    if (((ContentFragment) sourceFragment).config != null) {
                        ((SearchMetaFragment2) newFragment).entityName = ((ContentFragment) sourceFragment).config.getMetaObjectId();
                    }
                    newFragment.setConfig(targetViewDef);
                    ((SearchMetaFragment2) newFragment).filter = filterVal;
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case LISTSEARCHEXT:
                    newFragment = new SearchMetaFragment();
                    ((SearchMetaFragment) newFragment).selectedResult = selectedItem;
                    if (((ContentFragment) sourceFragment).config != null) {
                        ((SearchMetaFragment) newFragment).entityName = ((ContentFragment) sourceFragment).config.getMetaObjectId();
                    }
                    newFragment.setConfig(targetViewDef);
                    ((SearchMetaFragment) newFragment).filter = filterVal;
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case LIST:
                    newFragment = new SearchResultFragment();
                    ((SearchResultFragment) newFragment).selectedResult = selectedItem;
                    if (((ContentFragment) sourceFragment).config != null) {
                        ((SearchResultFragment) newFragment).entityName = ((ContentFragment) sourceFragment).config.getMetaObjectId();
                    }
                    newFragment.setConfig(targetViewDef);
                    ((SearchResultFragment) newFragment).searchText = filterVal;
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case DETAIL_WITH_LIST:
                    if (entry == null) return;
                    //set the parameters
                    newFragment = new SublistFragment();
                    newFragment.setConfig(targetViewDef);
                    ((SublistFragment) newFragment).selection = (MetaObject2) entry;
                    // Same rule as in the DETAIL case, applied to the sublist fragment.
                    if (sourceViewDef.viewType == ViewDefinition.ViewType.WEB_VIEW || sourceViewDef.getMetaObjectId().equals((targetViewDef.getMetaObjectId())) || selectedItem.isNew || value)
                        ((SublistFragment) newFragment).forceReload = false;
                    else {
                        openLinkedView(viewDef, newFragment.selection, sourceFragment, targetViewDef);
                        return;
                    }
                    onReplace(sourceFragment, newFragment, true);

                    break;
                case WEB_VIEW:
                    newFragment = new WebViewFragment();
                    newFragment.setConfig(targetViewDef);
                    newFragment.selection = (MetaObject2) entry;
                    ((WebViewFragment) newFragment).searchParams = filterVal;
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case DOCUMENT:
                    newFragment = new DocumentFormFragment();
                    newFragment.selection = (MetaObject2) entry;
                    newFragment.setConfig(targetViewDef);
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case CHART:
                    newFragment = new ChartViewFragment();
                    newFragment.setConfig(targetViewDef);
                    ((ChartViewFragment) newFragment).filterValue = filterVal;
                    onReplace(sourceFragment, newFragment, true);
                    break;
                case VIEWLIST:
                    newFragment = new CommandListFragment();
                    newFragment.setConfig(targetViewDef);
                    newFragment.selection = (MetaObject2) entry;
                    // From anywhere but a command list, the fragment found in
                    // R.id.fragment_content through the source's fragment manager is replaced, and
                    // that fragment can differ from the source.
                    if (!(sourceFragment instanceof CommandListFragment)) {
                        Fragment currentFragment = sourceFragment.getFragmentManager().findFragmentById(R.id.fragment_content);
                        onReplace(currentFragment, newFragment, true);
                        return;// Entry did not come from a command list, so the current content fragment is replaced
                    }
                    onReplace(sourceFragment, newFragment, true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onReplace(Fragment currentFragment, Fragment newFragment, boolean addToBackStack) {
        // With a flex container, the replacement uses the current activity's support fragment
        // manager and always adds to the back stack, whatever addToBackStack says; any exception
        // during it is logged and swallowed.
        if (((RootViewActivity) DashfaceApplication.instance.currentActivity).hasFlexContainer()) {
            try {
                if (currentFragment == null) {
                    Log.i("dashface", "displayContentFragment - id not found: current fragment is null");
                }
                FragmentTransaction fragmentTransaction = ((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(currentFragment.getId(), newFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("dashface", "onReplace - fragment replacement failed", e);
            }
            return;
        }
        // Without a flex container, a requested back-stack entry is also recorded as a REPLACE
        // FragmentOp under the current tab, keyed by the current fragment's id; with no current
        // tab, nothing is recorded.
        if (addToBackStack) {
            if (((RootViewActivity) DashfaceApplication.instance.currentActivity).getCurrentTab() != null)
                config.tabItems.get(((RootViewActivity) DashfaceApplication.instance.currentActivity).getCurrentTab()).add(new FragmentOp(currentFragment.getId(), FragmentOp.Operation.REPLACE, newFragment));
        }
        // Here the current fragment's own manager performs the replace, and the transaction is
        // added to the back stack in every case.
        FragmentTransaction fragmentTransaction = currentFragment.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(currentFragment.getId(), newFragment);
        fragmentTransaction.addToBackStack(null);
        if (newFragment instanceof ContentFragment) {
            // Because addToBackStack was called, commitAllowingStateLoss returns the back stack
            // entry's identifier, which a ContentFragment keeps in position.
            int pos = ((ContentFragment) newFragment).position = fragmentTransaction.commitAllowingStateLoss();
            Log.d("Entry", String.format("%d", pos));
        } else {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
