/*
 * A table cell that picks a referenced object by search: it reads its reference settings from a
 * data map, shows an inline search field with a search button and an optional barcode scan button,
 * and hands the typed or scanned text to a key-value listener. The editing state decides whether
 * the search field is shown and which accessory indicator is set, and bindViews, setEditingStyle
 * and setRowAction each recompute that accessory rule. When the referenced object reports
 * deletion, the cell falls back to its stored hidden texts and drops the reference. bindFields
 * should run before bindViews, which reads the barcode flag it sets, and performSearch
 * dereferences the views found in bindViews or setStyle.
 */
package app.aggregation2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.model.enums.ActionType;
import app.model.enums.CellAccessory;
import app.model.enums.CellStyle;
import app.model.MetaObject2;
import app.model.DataRepository;
import ui.callbacks.ItemListener;
import ui.callbacks.KeyValueListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchRow extends TextDetailCell implements ItemListener {

    public String childListViewId;
    public String childDetailViewId;
    public String referenceObjectId;
    public String referenceField;
    /**
     * Text restored into the cell by onItem when the referenced object is deleted; filled from the
     * "text" key in bindFields.
     */
    public String hiddenText;
    public boolean hasRef;
    /**
     * Detail text restored by onItem on deletion; filled from the "detailText" key.
     */
    public String hiddenDetailText;
    public boolean hasDetailView;
    public MetaObject2 referencedObject;
    public String searchRef;
    public boolean hasMultipleResults;
    public String lastSearchString;
    /**
     * Reference field names this row depends on, matched against other rows' referenceField in
     * dependenciesSatisfied; bindFields rebuilds it from a comma-separated string.
     */
    public List<String> dependingFields;
    public boolean useInlineSearch;
    public boolean showBarcodeButton;
    /**
     * When true, a keyboard search with only whitespace is swallowed, and setDenyEmptySearch also
     * disables the search button.
     */
    public boolean denyEmptySearch = false;
    public KeyValueListener searchDelegate;
    /**
     * Result of the last setEditingStyle call (editing and scriptingAllowsEdit), read by
     * setRowAction to pick the accessory rule.
     */
    public boolean editingStyleActive = false;
    /**
     * Veto used by both setEditingStyle and setEditable; when false the cell never enters editing
     * and is forced non-editable.
     */
    public boolean scriptingAllowsEdit = true;

    public LinearLayout searchView;
    public AutoCompleteTextView searchEditText;
    public ImageButton searchButton;


    @Override
    public void onItem(MetaObject2 obj) {
        // Only deletion is handled; other updates to the referenced object leave the cell
        // untouched.
        if (obj.isDeleted) {
            setText(getHiddenText());
            setDetailText(getHiddenDetailText());
            setHasRef(false);
            setReferencedObject(null);
        }
    }



    /**
     * Sends the current field text and this row to the delegate, then hides the soft keyboard both
     * through the input method manager and the application helper and clears focus; without a
     * delegate only the keyboard handling runs.
     */
    public final void performSearch() {
        if (searchDelegate != null) {
            searchDelegate.onKeyValue(searchEditText.getText().toString(), this);
        }
        InputMethodManager imm = (InputMethodManager) DashfaceApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        DashfaceApplication.instance.hideKeyboard(searchView);
        searchView.clearFocus();
    }



    @Override
    public void bindViews(View v) {
        super.bindViews(v);

        searchView = (LinearLayout) findViewById(R.id.searchView1);

        searchEditText = (AutoCompleteTextView) findViewById(android.R.id.edit);

        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    // Fires for the IME search action or for an Enter or Search key event;
                    // returning true consumes the event.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (keyEvent != null && ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_SEARCH)))) {

                        // Whitespace-only input such as "   " has trimmed length 0, so it is
                        // consumed without searching and the keyboard stays open.
                        if (denyEmptySearch && TextUtils.getTrimmedLength(searchEditText.getText()) == 0)
                            return true;

                        performSearch();

                        return true;
                    }

                    // Other actions are left to the default editor handling.
                    return false;
                }
            });
        }


        searchButton = (ImageButton) findViewById(R.id.searchButton);

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    performSearch();
                }
            });
        }

        ImageButton barcodeButton = (ImageButton) findViewById(R.id.barcodeButton);

        if (barcodeButton != null) {
            barcodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).barcodeResultHandler = SearchRow.this;
                    new IntentIntegrator((RootViewActivity) DashfaceApplication.instance.currentActivity).initiateScan();
                }
            });
            // Uses showBarcodeButton as it stands when the views are bound, so later changes to
            // the flag do not change visibility.
            barcodeButton.setVisibility(showBarcodeButton == true ? View.VISIBLE : View.GONE);
        }

        if (searchView != null) {
            searchView.setBackgroundResource(0);
            clearImageBackgrounds(searchView);

            // The container itself is made non-focusable; focus handling is left to the edit text
            // inside it.
            searchView.setFocusable(false);
            searchView.setFocusableInTouchMode(false);
        }

        // Outside editing the disclosure indicator appears only when the row both holds a
        // reference and has a detail view.
        setAccessoryType(hasRef && hasDetailView ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE);
        setRowAction(ActionType.SETREF);
    }

    @Override
    public void setEditingStyle(boolean editing) {

        // The bitwise & on booleans gives the same result as &&; a scripting veto turns an editing
        // request into non-editing.
        boolean shouldEdit = editing & scriptingAllowsEdit;
        editingStyleActive = shouldEdit;

        super.setEditingStyle(shouldEdit);

        if (shouldEdit) {

            setEditingAccessoryType(getEditable() == 1 ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE);
            setAccessoryType(getEditable() == 1 ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE);

            DataRepository dataStore = DashfaceApplication.instance.getDataStore();

            boolean hasTemplate = false;

            // hasTemplate ends up true only when a template exists for the reference object id and
            // is marked as an offline object.
            if (referenceObjectId != null) {
                dataStore.loadTemplates();
                if (dataStore.templates.containsKey(referenceObjectId)) {
                    dataStore.loadTemplates();
                    hasTemplate = dataStore.templates.get(referenceObjectId).isOfflineObject;
                }
            }

            // The inline search is shown only if enabled, present, editable (1), and either online
            // fetching is on or an offline template exists; e.g. offline mode without an offline
            // template hides it.
            if (useInlineSearch && searchView != null && (dataStore.shouldFetchOnline() || hasTemplate) && getEditable() == 1) {
                searchView.setVisibility(View.VISIBLE);
                searchView.setGravity(Gravity.RIGHT);
            } else if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }

        } else {
            // Editing was requested but vetoed by scripting: the row is greyed out with a
            // translucent light grey background (unless one is already set) and disabled grey
            // texts.
            if (editing) {

                if (getBackgroundColor() == null)
                    setBackgroundColor(Color.argb(33, 209, 209, 209));

                titleView.setEnabled(false);
                detailTextView.setEnabled(false);

                titleView.setTextColor(Color.argb(255, 132, 132, 132));
                detailTextView.setTextColor(Color.argb(255, 132, 132, 132));
            }
            setAccessoryType(hasRef && hasDetailView ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE);
            // Leaving editing restores the detail text in place of the search field.
            if (useInlineSearch) {
                if (searchView != null) {
                    detailTextView.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Writes the scanned contents into the search field and searches at once, so a scan behaves
     * like typing and pressing search.
     */
    @Override
    public void onScanResult(IntentResult result) {
        if (searchEditText != null) {
            searchEditText.setText(result.getContents());
        }
        performSearch();
    }

    /**
     * Reapplies the accessory after the superclass stores the action: while editing it follows
     * editable (1 gives disclosure), otherwise it needs both hasRef and hasDetailView.
     */
    @Override
    public void setRowAction(ActionType rowAction) {
        super.setRowAction(rowAction);
        setAccessoryType(editingStyleActive ? (getEditable() == 1 ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE) : ((hasRef && hasDetailView) ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE));
    }


    /**
     * ANDs hasRef of the first row whose referenceField matches each depending field; fields with
     * no matching row do not count against the result, and an empty list gives true. Example:
     * depends on "a,b", row a has a reference, row b not: result false. Map iteration order
     * decides which row is first when several share a field.
     */
    public boolean dependenciesSatisfied(Map<String, SearchRow> groupSearchRows) {

        boolean result = true;

        List<String> dependingFields = getDependingFields();

        for (String df : dependingFields) {

            Iterator<String> it = groupSearchRows.keySet().iterator();

            while (it.hasNext()) {
                String rowId = it.next();
                SearchRow nextSearchRow = groupSearchRows.get(rowId);

                if (nextSearchRow.getReferenceField().equals(df)) {
                    result &= nextSearchRow.hasRef;
                    break;
                }

            }
        }

        return result;
    }


    @Override
    public void bindFields(Map<String, Object> data) {

        // Absent keys keep earlier values, except dependingFields, which is reset to an empty list
        // on every call.
        Object objectId = data.get("ReferenceObjectId");
        if (objectId != null) {
            // Stored lowercased, e.g. "Customer" becomes "customer", and used in that form for the
            // template lookup in setEditingStyle.
            referenceObjectId = ((String) objectId).toLowerCase();
        }
        Object field = data.get("ReferenceField");
        if (field != null) {
            referenceField = (String) field;
        }

        Object text = data.get("text");
        if (text != null) {
            hiddenText = (String) text;
        }
        Object detailText = data.get("detailText");
        if (detailText != null) {
            hiddenDetailText = (String) detailText;
        }

        dependingFields = new ArrayList<String>();
        Object dependingFields = data.get("dependsOnFields");
        if (dependingFields != null) {
            // "a, b" yields ["a", "b"] after trimming; an empty string yields a single empty
            // entry.
            String[] fields = ((String) dependingFields).split(",");
            for (String r : fields) {
                this.dependingFields.add(r.trim());
            }
        }

        Object inlineSearch = data.get("useInlineSearch");
        if (inlineSearch != null) {
            // Only the number 1 means true; any other number gives false.
            useInlineSearch = (((Number) inlineSearch).intValue() == 1);
        }

        Object showBarcodeButton = data.get("showBarcodeButton");
        if (showBarcodeButton != null) {
            this.showBarcodeButton = (((Number) showBarcodeButton).intValue() == 1);
        }

        // The superclass binds after this row's own settings are in place.
        super.bindFields(data);
    }

    /**
     * Walks SearchView and LinearLayout children recursively, leaves text views alone and gives
     * image views (image buttons included) a transparent background; other container types are not
     * descended into.
     */
    public final void clearImageBackgrounds(View view) {

        if (view instanceof SearchView) {

            SearchView v = (SearchView) view;

            for (int i = 0; i < v.getChildCount(); i++) {
                clearImageBackgrounds(v.getChildAt(i));
            }

        } else if (view instanceof LinearLayout) {

            LinearLayout v = (LinearLayout) view;

            for (int i = 0; i < v.getChildCount(); i++) {
                clearImageBackgrounds(v.getChildAt(i));
            }

        } else if (view instanceof EditText || view instanceof TextView) {

        } else if (view instanceof ImageView) {

            view.setBackgroundColor(Color.argb(0, 255, 255, 255));

        }
    }


    public String getChildDetailViewId() {
        return this.childDetailViewId;
    }
    public List<String> getDependingFields() {
        return this.dependingFields;
    }
    public boolean getHasMultipleResults() {
        return this.hasMultipleResults ;
    }
    public String getHiddenDetailText() {
        return this.hiddenDetailText ;
    }
    public String getHiddenText() {
        return this.hiddenText ;
    }
    public String getLastSearchString() {
        return this.lastSearchString ;
    }
    public String getReferenceField() {
        return this.referenceField;
    }
    public String getReferenceObjectId() {
        return referenceObjectId;
    }
    public MetaObject2 getReferencedObject() {
        return referencedObject ;
    }
    public KeyValueListener getSearchDelegate() {
        return searchDelegate ;
    }
    public String getSearchRef() {
        return searchRef ;
    }

    public void setChildDetailViewId(String childViewId) {
        this.childDetailViewId = childViewId;
    }
    public void setChildListViewId(String childViewId) {
        this.childListViewId = childViewId;
    }
    public void setDenyEmptySearch(boolean value) {
        denyEmptySearch = value;
        // The button stays disabled as long as the flag is set, not only while the field is empty;
        // searchButton must already have been found by bindViews.
        searchButton.setEnabled(!value);
    }
    public void setDependingFields(List<String> value) {
        this.dependingFields = value;
    }
    @Override
    public void setEditable(int editable) {
        // Forces non-editable when no child list view is configured or scripting forbids editing;
        // e.g. childListViewId null and editable 1 gives 0.
        editable = (childListViewId == null || !scriptingAllowsEdit ? 0 : editable);
        super.setEditable(editable);
        if (editable == 1) {
            // Color 0 is fully transparent, clearing any greyed background.
            setBackgroundColor(0);
        }
    }
    public void setHasDetailView(boolean value) {
        hasDetailView = value;
    }
    public void setHasMultipleResults(boolean hasMultipleResults) {
        this.hasMultipleResults = hasMultipleResults;
    }
    public void setHasRef(boolean value) {
        hasRef = value;
    }
    public void setHiddenDetailText(String value) {
        hiddenDetailText = value;
    }
    public void setHiddenText(String value) {
        hiddenText = value;
    }
    public void setLastSearchString(String lastSearchString) {
        this.lastSearchString = lastSearchString;
    }
    public void setReferencedObject(MetaObject2 referencedObject) {
        this.referencedObject = referencedObject;
    }
    public void setScriptingAllowsEdit(boolean value) {
        scriptingAllowsEdit = value;
    }
    public void setSearchDelegate(KeyValueListener searchDelegate) {
        this.searchDelegate = searchDelegate;
    }
    public void setSearchRef(String searchRef) {
        this.searchRef = searchRef;
    }
    public void setSearchString(String searchString) {
        if (searchEditText != null) {
            searchEditText.setText(searchString);
        }
    }
    @Override
    public void setStyle(CellStyle cellStyle) {
        super.setStyle(cellStyle);
        // Looks up the search container again after the superclass applies the style; unlike
        // bindViews this expects the layout to contain it.
        searchView = (LinearLayout) findViewById(R.id.searchView1);
        clearImageBackgrounds(searchView);
        searchView.setFocusable(false);
    }
    public void setUseInlineSearch(boolean b) {
        this.useInlineSearch = b;
    }
}
