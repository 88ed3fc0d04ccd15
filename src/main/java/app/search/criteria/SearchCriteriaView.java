/*
 * Serves as the base of the search criterion views and as their factory. create picks a subclass
 * by the criterion's type, then sets its search key from the criterion and attaches the
 * controller. The base setSearchValue does nothing and getSearchValue returns null, so a criterion
 * of an unlisted type yields an empty view with no value.
 */
package app.search.criteria;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aggregation.SearchMetaFragment;
import app.model.enums.FilterOperator;

import de.bralevel.dashface.DashfaceApplication;

public class SearchCriteriaView extends LinearLayout {
    public String searchKey;
    public SearchCriteria searchCriteria;
    public SearchMetaFragment searchController;

    public void setSearchKey(String searchKey)
    {
        this.searchKey = searchKey;
    }

    public void setSearchValue(Object value)
    {
    }

    /**
     * The shown subclasses rely on this implicit no-argument constructor, so each view gets the
     * application instance as its context, and that instance must already be set.
     */
    public SearchCriteriaView() {
        super(DashfaceApplication.instance);
    }

    public static SearchCriteriaView create(Context context, SearchCriteria criteria, TextView.OnEditorActionListener editorActionListener, SearchMetaFragment controller) {
        SearchCriteriaView view;
        switch (criteria.type) {
            case STRING:
                view = new TextCriteriaView(context, criteria, editorActionListener, controller, false);
                break;
            case NUMERIC:
                view = new TextCriteriaView(context, criteria, editorActionListener, controller, true);
                break;
            case BOOL:
                view = new ToggleCriteriaView(context, criteria);
                break;
            case DATETIME:
                view = new DateTimeSearchView(context, criteria);
                break;
            case KEY:
                view = new OptionsCriteriaView(context, criteria);
                break;
            // APT criteria get a dropdown that allows several choices only when the mode is
            // SELECTED_MULTIPLE.
            case APT: {
                DropdownSearchView dropdown = new DropdownSearchView(context, criteria);
                view = dropdown;
                dropdown.setMultiSelect(criteria.mode == FilterOperator.SELECTED_MULTIPLE);
                break;
            }
            case SORT:
                view = new SingleChoiceCriteriaView(context, criteria);
                break;
            default:
                view = new SearchCriteriaView();
                break;
        }

        // The key and the controller are set only after construction, so constructors must not
        // rely on searchController.
        view.searchKey = criteria.key;
        view.setSearchController(controller);
        return view;
    }

    private void setSearchController(SearchMetaFragment controller)
    {
        this.searchController = controller;
    }

    public SearchCriteria getSearchCriteria() {
        return this.searchCriteria;
    }

    public String getSearchKey() {
        return this.searchKey;
    }

    public String getSearchValue() {
        return null;
    }
}
