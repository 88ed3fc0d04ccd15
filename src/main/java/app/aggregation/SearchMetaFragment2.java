/*
 * Shows a searchable, paged list of records for one configured entity and lets the user open a row
 * or add a record. A search from the bar goes through runSearch, which starts either a SearchTask
 * or a repository search. The task's results go through onList(List,int), which merges the page
 * into `results`, and then onList(List,String), which rebuilds the row container by posting view
 * changes in order. Resolved row values are cached per record in `rowValues`, and script-chosen
 * colors are kept per primary key in `rowColors`. Resetting `page` to 1 and clearing
 * `config.searchId` starts a fresh search, while keeping the search id lets paging continue it.
 * When the configuration has an event handler, a WebScriptingController is told about search, key
 * and view events, and it can call back through the notice methods to click, color or recolor rows
 * by key value.
 */
package app.aggregation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import com.readystatesoftware.viewbadger.BadgeView;

import app.offline.sync.OfflineSyncManager;

import app.ui.FragmentOp;
import ui.callbacks.Closeable;
import ui.callbacks.FlagListener;
import ui.callbacks.FragmentListener;
import ui.callbacks.ItemListener;
import ui.callbacks.ListListener;
import ui.callbacks.NameListener;
import app.model.enums.CellStyle;
import app.fragment.base.RowListFragment;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.navigation.FragmentNavigator;
import app.net.request.SearchRequest;
import app.scripting.BridgeNotifier;
import app.scripting.WebScriptingController;
import view.close.CloseAction;
import view.close.CloseViewHelper;
import app.location.LocationProvider;
import app.scan.QrScanner;
import app.util.BackspaceTrackingWatcher;
import app.util.Base64Codec;
import app.views.TabBadgeView;
import app.aggregation2.DetailRow;
import app.aggregation2.MultiColumnRow;
import app.aggregation2.TextDetailCell;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list, item, flag, name and notice callbacks through which repository calls and
 * the script bridge report back. It also takes location updates for geolocated searches, popup
 * menu clicks for the overflow add action, and close() so the list can be reset from outside.
 */
public class SearchMetaFragment2 extends RowListFragment implements ListListener,
          ItemListener,
          BridgeNotifier,
          FlagListener,
          NameListener,
          LocationListener,
          PopupMenu.OnMenuItemClickListener,
          Closeable
{
     /**
      * The search bar button; its click hides the keyboard and searches from page one. When
      * denyEmptySearch is set, it is disabled while the input is empty.
      */
     public ImageButton searchButton;
     public EditText searchInput;
     public LinearLayout searchBar;

     /**
      * Optional filter value. It is sent as the "filter" criterion, appended to config.id to look
      * up cached results in onResume, and used as the value of foreign-key fields in records
      * created by addRecord.
      */
     public String filter;
     /**
      * Last submitted search text. When runSearch sees different input text, it clears rowValues
      * and config.searchId so the request starts a new search instead of continuing the previous
      * one.
      */
     public String query;
     /**
      * Records currently listed. The tag of each row view is its index here; container children
      * are offset by one when a header row is shown (hasRows).
      */
     public List<MetaObject2> results;
     /**
      * When non-null, the record whose copyField values addRecord copies into each new record.
      */
     public MetaObject2 selectedResult;
     /**
      * Row view currently marked selected. onResume reads its Integer tag to select the same
      * position again after redrawing.
      */
     public View selectedRow;
     /**
      * Template id looked up in addRecord to find which parent fields are flagged copyField.
      */
     public String entityName;
     public boolean clickAllowed = true;
     /**
      * Set by onFlagNotice; when false, isAddVisible returns false and the add action is hidden.
      */
     public boolean searchAllowed = true;
     /**
      * Extra criteria merged into each search. A key that is already set (query or filter) is
      * never overridden.
      */
     public Map<String, String> extraParams;
     /**
      * Row values keyed by record. getRowData reuses an entry until the map is cleared by a new
      * query or close(), or until the record is marked dirty.
      */
     public Map<MetaObject2, Map<String, Object>> rowValues;
     /**
      * Background colors by primary key, set through onPairNotice and applied by onRowCreated. It
      * only exists when the configuration has an event handler, and onList(List,int) replaces it
      * with an empty map for each search result.
      */
     public Map<String, Integer> rowColors;
     /**
      * The first child view of this configuration that is not a select-list or search-select type.
      * Its entity is what the add action creates, and when it is null the add action is not
      * offered.
      */
     public ViewDefinition firstInput;
     public View showMoreRow;
     /**
      * The remote search currently started, if any; onPause cancels it while it runs.
      */
     public SearchTask searchTask;
     /**
      * Scroll offset saved before opening a row or loading the next page. onList scrolls back to
      * it 150 ms after rebuilding; zero means no restore.
      */
     public int scrollPosition;
     /**
      * Latest known location. Geolocated searches send it as Longitude and Latitude, or "0" for
      * both while it is null.
      */
     public Location lastLocation;
     /**
      * Page number sent with each request. It is reset to 1 by the search button, keyboard search,
      * onError and close(), and incremented by the show-more row.
      */
     public int page;
     /**
      * The entity template's numResults, or 25 when that is zero. It is shown in the show-more
      * label as the size of the next page.
      */
     public int pageSize;
     /**
      * Total number of matches reported by the last search. Used for badges, script notifications
      * and the remaining-count label.
      */
     public int totalCount;
     /**
      * Last view returned by onCreateView; onList searches it for the scroll view whose offset it
      * restores.
      */
     public View lastCreatedView;
     public DashfaceApplication app;
     public DataRepository cache;
     public WebScriptingController scriptBridge;

     @Override
     public MetaObject getTemplateModel(int position)
     {
          if (results != null && results.size() != 0 && results.size() > position) {
               MetaObject2 key = results.get(position);
               String entity = config.getMetaObjectId() != null && !config.getMetaObjectId()
                         .equals("") ? config.getMetaObjectId() :
                         key.metaObjectId;

               // Templates are loaded before the templates map is read; every template lookup in
               // this class follows the same order.
               cache.loadTemplates();


               return cache.templates.get(entity);
          }
          return null;
     }

     @Override
     public void onRowCreated(int pos, final DetailRow row)
     {
          row.setBackgroundResource(R.color.list_bg);

          if (row instanceof MultiColumnRow) {
               MultiColumnRow row2 = (MultiColumnRow)row;
               if (results == null || results.size() == 0 || results.size() <= pos) {
                    return;
               }
               MetaObject2 key = results.get(pos);
               String entity = config.getMetaObjectId() != null && !config.getMetaObjectId()
                         .equals("") ? config.getMetaObjectId() :
                         key.metaObjectId;
               // A script color overrides the default list background set above.
               if (rowColors != null && rowColors.containsKey(key.primaryKey)) {
                    row.setBackgroundColor(rowColors.get(key.primaryKey));
               }

               cache.loadTemplates();


               // Assumes a template exists for the entity. Each field's label is the placeholder
               // searched for in the row id, the icon and the column names. When it is found, the
               // current text goes into a StringBuilder, config.appendField is given the field and
               // the record's dataFields, and the builder's text is stored back.
               for (MetaField field : cache.templates.get(entity).fields.values()) {
                    String name = field.name;
                    String fieldName = field.label;
                    if (row2.getRowId() != null && row2.getRowId().contains(fieldName)) {
                         StringBuilder sb = new StringBuilder(row2.getRowId());
                         config.appendField(sb, name, key.dataFields, field, false);
                         row2.setRowId(sb.toString());
                    }
                    if (row2.getRowIcon() != null && row2.getRowIcon().contains(fieldName)) {
                         StringBuilder sb = new StringBuilder(row2.getRowIcon());
                         config.appendField(sb, name, key.dataFields, field, false);
                         // For image fields, the built icon text is decoded as Base64 into the
                         // row's image bytes; a decoding failure only prints the stack trace and
                         // leaves the row without an image.
                         if (field.fieldType == MetaField.FieldType.IMAGE) {
                              try {
                                   row2.setImageBytes(Base64Codec
                                             .decode(sb.toString(), 0));
                              } catch (IOException e) {
                                   e.printStackTrace();
                              }
                         }
                         else {
                              // Other icon text is loaded as a thumbnail only if it parses as a
                              // URL; a MalformedURLException skips the thumbnail without any
                              // message.
                              try {
                                   new URL(sb.toString());
                                   row2.loadThumbnail(sb.toString());
                              } catch (MalformedURLException e) {
                              }
                         }
                    }
                    if (row2.hasField(fieldName)) {
                         StringBuilder sb = new StringBuilder(row2.getFieldValue(fieldName));
                         config.appendField(sb, name, key.dataFields, field, false);
                         row2.setFieldValue(fieldName, sb.toString());
                         row2.setFieldModel2(fieldName, field);
                    }
               }
          }
          else if (row instanceof TextDetailCell) {
               // Text rows only take a script color, so without a color map there is nothing to
               // apply.
               if (rowColors == null) {
                    return;
               }
               if (results == null || results.size() == 0 || results.size() <= pos) {
                    return;
               }
               MetaObject2 object = results.get(pos);
               if (rowColors.containsKey(object.primaryKey)) {
                    row.setBackgroundColor(rowColors.get(object.primaryKey));
               }
          }
     }

     @Override
     public void onList(List<MetaObject2> elements, String error)
     {
          if (elements != null) {
               results = elements;
          }

          if (results == null) {
               return;
          }

          // Nothing is drawn while the fragment is hidden; onResume calls this again when it
          // becomes visible.
          if (!isVisible()) return;

          // Posted like the additions below so the clearing runs before them on the same queue.
          container.post(() -> container.removeAllViews());

          // Multi-column lists get a header row built from the definition's row attributes.
          // hasRows records that the header is the container's first child, and onResume,
          // onIndexedNotice and onPairNotice add one to row indexes for it.
          if (config.isMultiColumn) {
               try {
                    Map<String, Object> def = config.definitionMap;

                    MultiColumnRow row = new MultiColumnRow();

                    View rowView = null;

                    Map<String, Object> rowAttrs = null;

                    rowAttrs = config.getRowAttributes(def);

                    row.bindFields(rowAttrs);

                    if (row.hasHeaderText()) {
                         row.boldHeaders();

                         rowView = row;

                         final View headerView = rowView;
                         container.post(() -> container.addView(headerView,
                                   new LinearLayout.LayoutParams(
                                             ViewGroup.LayoutParams.MATCH_PARENT,
                                             ViewGroup.LayoutParams.WRAP_CONTENT)));

                         hasRows = true;
                    }

               } catch (Exception e) {
                    // Any failure while building the header leaves the list without one; the rows
                    // are still drawn.
                    e.printStackTrace();
               }
          }

          final ArrayList<DetailRow> rows = new ArrayList<DetailRow>();

          for (int i = 0; i < results.size(); i++) {
               DetailRow row = createRow(i);
               // The tag is the record's index in results; onRowClick reads it back to find the
               // record behind a tapped row.
               row.setTag(i);
               rows.add(row);
               container.post(() -> {
                    // The fragment may be detached by the time the posted work runs, so adding is
                    // skipped then.
                    if (getContext() == null) {
                         return;
                    }

                    container.addView(row,
                              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
               });
          }


          // A show-more row is added while config.page is below config.total; tapping it loads the
          // next page.
          if (config.page < config.total) {
               container.post(() -> {
                    if (getContext() == null) {
                         return;
                    }

                    LayoutInflater inflater = LayoutInflater
                              .from(DashfaceApplication.instance);
                    showMoreRow = inflater
                              .inflate(R.layout.text_detail_row_subtitle, null);
                    showMoreRow.setPadding(0, 15, 0, 15);

                    showMoreRow.setBackgroundResource(R.color.list_bg);
                    showMoreRow.setOnClickListener(showMoreClickListener);
                    TextView label = (TextView)showMoreRow.findViewById(android.R.id.title);
                    String text = "";
                    // When exactly one page remains, the label shows the number of records left
                    // instead of a full page. For example, totalCount 60 with 50 records listed
                    // gives 10; otherwise pageSize is shown.
                    if (config.total - config.page == 1) {
                         int remaining = totalCount - results.size();
                         text = String
                                   .format((String)getText(R.string.show_next), remaining);
                    }
                    else {
                         text = String
                                   .format((String)getText(R.string.show_next), pageSize);
                    }
                    label.setText(text);
                    container.addView(showMoreRow,
                              new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
               });
          }

          // Returns to the saved scroll offset. The 150 ms delay lets the rows posted above be
          // added first.
          if (lastCreatedView != null && scrollPosition != 0) {
               View scrollView = lastCreatedView.findViewById(R.id.search_meta_scrollview);
               if (scrollView != null) {

                    scrollView.postDelayed(() -> {
                         if (getContext() == null) {
                              return;
                         }

                         scrollView.scrollTo(0, scrollPosition);
                    }, 150);
               }
          }

          // Every row gets the same click listener, which forwards to onRowClick.
          for (int i = 0; i < rows.size(); i++) {
               DetailRow row = rows.get(i);
               row.setOnClickListener(rowClickListener);
          }
     }

     @Override
     public void onError(String error)
     {
          if (searchInput != null) {
               if (error != null) {
                    page = 1;
                    config.searchId = "";
                    searchInput.setText(error);
                    runSearch(true);
               }
          }
     }

     @Override
     public void onFlag(boolean changed)
     {
          if (isVisible() && !cache.hasOfflineData(config.getMetaObjectId())) {
               // drop the "show next" row once all pages are loaded
               if (showMoreRow != null && showMoreRow.getParent() == container) {
                    // The page count is asked for this query, entity and view, so the row is
                    // dropped once config.page reaches it; for example, page 3 of 3 removes it.
                    int pageCount = cache.getPageCount(query, config.getMetaObjectId(), config.id);
                    if (config.page >= pageCount) {
                         container.removeView(showMoreRow);
                    }
               }
          }
          if (scriptBridge != null) {
               scriptBridge.notifyNetworkStateChanged(cache.shouldFetchOnline());
          }
     }

     @Override
     public Map<String, Object> getRowData(int rowIndex)
     {
          if (results == null || results.size() == 0 || results.size() <= rowIndex) {
               return null;
          }

          if (rowValues == null) {
               rowValues = new HashMap<MetaObject2, Map<String, Object>>();
          }

          MetaObject2 key = results.get(rowIndex);

          // The cache is consulted only when it holds more entries than rowIndex, and a dirty
          // record is always resolved again. For example, index 3 with two cached entries resolves
          // anew even if that record is among them.
          if (rowValues.size() > rowIndex) {
               Map<String, Object> result = rowValues.get(key);
               if (result != null && !key.isDirty) {
                    return result;
               }
          }


          String entity = config.getMetaObjectId() != null && !config.getMetaObjectId()
                    .equals("") ? config.getMetaObjectId() :
                    key.metaObjectId;

          cache.loadTemplates();


          MetaObject metaObject;
          metaObject = cache.templates.get(entity);

          Map<String, Object> result = null;

          if (config.isMultiColumn) {
               try {
                    result = config.definitionMap;
               } catch (Exception e) {
                    e.printStackTrace();
               }
          }
          else {
               result = config.resolveDefinition(key.dataFields, metaObject);
          }

          // Storing the result and clearing the dirty mark lets the next call for this record
          // return the cached map.
          rowValues.put(key, result);
          key.isDirty = false;

          return result;
     }

     public void runSearch(boolean reset)
     {
          String searchQuery;
          // A script with an onSearch handler is told the raw input, quoted as a JSON string,
          // before any checks. It is told even when an empty search is refused below.
          if (scriptBridge != null && config.hasScript("onSearch")) {
               WebScriptingController s = scriptBridge;
               searchQuery = searchInput.getText().toString();


               s.report("onSearch(" + JSONObject.quote(searchQuery) + ")");
          }
          if (!reset) {
               searchInput.clearFocus();
          }
          else {
               searchInput.setSelection(searchInput.getText().length());
          }

          selectedRow = null;

          // Changed text starts a new search: cached row values and the server search id are
          // dropped. Unchanged text keeps config.searchId, so requesting the next page continues
          // the same search.
          if (!searchInput.getText().toString().equals(query)) {
               query = searchInput.getText().toString();
               if (rowValues != null) {
                    rowValues.clear();
               }
               config.searchId = "";
          }

          // With denyEmptySearch, an empty query ends here without any request.
          if (config.denyEmptySearch && query.equals("")) {
               return;
          }


          // Insertion order is kept: the query under the empty key first, then the filter, then
          // the extra parameters.
          Map<String, String> searchCriteria = new LinkedHashMap<String, String>();
          searchCriteria.put("", query);
          if (filter != null) {
               searchCriteria.put("filter", filter);
          }

          if (extraParams != null) {
               for (String key : extraParams.keySet()) {
                    if (!searchCriteria.containsKey(key)) {
                         searchCriteria.put(key, extraParams.get(key));
                    }
               }
          }

          // isRemoteSearch returns whether the repository has offline data for this entity. When
          // it does, a SearchTask with a progress dialog runs; otherwise the repository runs the
          // search and reports back to this fragment.
          if (isRemoteSearch()) {
               searchTask = new SearchTask(cache, getActivity(), searchCriteria,
                         config.getMetaObjectId(), config.id, config.searchId, page);
               searchTask.execute();
          }
          else {
               cache.startSearchTask(searchCriteria, config.getMetaObjectId(), config.id, config.searchId, page, this);
          }
     }

     /**
      * Hides the keyboard and searches the current text from page one.
      */
     public final View.OnClickListener clearClickListener = new View.OnClickListener()
     {

          @Override
          public void onClick(View v)
          {
               app.hideKeyboard(searchBar);
               page = 1;
               searchNow();
          }
     };

     /**
      * Scans a code. With enableBarcodeAutoSearch the code is searched at once through onError;
      * otherwise it is only put in the search box for the user to submit.
      */
     public final View.OnClickListener barcodeClickListener = new View.OnClickListener()
     {

          @Override
          public void onClick(View v)
          {
               QrScanner qrScanner = new QrScanner();
               qrScanner.startScan((RootViewActivity)getActivity(), code -> {
                    if (config.enableBarcodeAutoSearch) {
                         onError(code);
                    }
                    else {
                         searchInput.setText(code);
                    }
               });
          }
     };

     /**
      * Loads the next page. It saves the scroll offset so the rebuilt list can return to it, and
      * searches with unchanged text, which keeps config.searchId so the server continues the same
      * search.
      */
     public final View.OnClickListener showMoreClickListener = new View.OnClickListener()
     {
          @Override
          public void onClick(View v)
          {
               app.hideKeyboard(searchBar);
               page = page + 1;

               scrollPosition = getView().findViewById(R.id.search_meta_scrollview).getScrollY();

               searchNow();
          }
     };

     public void resetSearchState()
     {
          query = "";
          page = 1;
          if (firstInput != null) {
               MetaObject entity;

               cache.loadTemplates();


               entity = cache.templates.get(firstInput.getMetaObjectId());

               if (entity != null) {
                    boolean canCreate = entity.canCreate;
               }
          }
     }

     /**
      * Hides the keyboard and passes a tapped row to onRowClick with index -1, so the row's tag
      * decides which record opens.
      */
     public final View.OnClickListener rowClickListener = new View.OnClickListener()
     {

          @Override
          public void onClick(View v)
          {
               app.hideKeyboard(searchBar);
               if (v instanceof DetailRow) {
                    onRowClick((DetailRow)v, -1);
               }
          }
     };

     public void onRowClick(DetailRow rowView, int rowIndex)
     {
          // This flag guards against double taps. It is set back to true 300 ms after a row opens
          // or after a close request is declined, and at once when the view is hidden or there is
          // no result to open.
          if (!clickAllowed)
               return;

          clickAllowed = false; // delay for double click

          MetaObject2 rowTemplate;
          if (rowIndex <= -1) {
               rowIndex = ((Number)rowView.getTag()).intValue();
          }
          if (results == null || results.size() == 0) {
               clickAllowed = true;
               return;
          }
          rowTemplate = results.get(rowIndex);

          if (rowTemplate == null) {
               clickAllowed = true;
               return;
          }

          // Links the record back to this fragment before it is handed to the navigator.
          rowTemplate.objectSet = this;

          if (!isVisible()) {
               clickAllowed = true;
               return;
          }
          // Saved so the list can return to this offset when it is rebuilt after the opened view
          // closes.
          scrollPosition = getView().findViewById(R.id.search_meta_scrollview).getScrollY();

          app.currentFragment = this;

          final FragmentListener listener = app.getDataStore().store;

          if (listener.canHandle(this)) {
               final MetaObject2 selectedTemplate = rowTemplate;
               CloseViewHelper.getInstance().requestClose(action -> {
                    if (action == CloseAction.CLOSE) {
                         if (selectedRow != null) {
                              selectedRow.setSelected(false);
                         }
                         rowView.setSelected(true);
                         selectedRow = rowView;
                         openRow(listener, selectedTemplate);

                    }
                    else {
                         Handler handler = new Handler();
                         handler.postDelayed(() -> clickAllowed = true, 300);
                    }
               });
          }
          else {
               openRow(listener, rowTemplate);
          }

     }

     public final void openRow(FragmentListener listener, MetaObject2 rowTemplate)
     {
          if (this instanceof EntryChoiceFragment) {
               listener.onSelectItem(config, rowTemplate, this, true);
          }
          else {
               ((FragmentNavigator)listener)
                         .onSelectItem(config, rowTemplate, this, false);
          }

          final Handler handler = new Handler();
          handler.postDelayed(() -> clickAllowed = true, 300);
     }

     @Override
     public void onFlagNotice(boolean flag)
     {
          searchAllowed = flag;
          getActivity().invalidateOptionsMenu();
     }

     public void addRecord(ViewDefinition view)
     {
          final ViewDefinition view2 = view;
          CloseViewHelper.getInstance().requestClose(action -> {
               if (action == CloseAction.CLOSE) {
                    if (view2 != null) {
                         MetaObject2 newRecord = new MetaObject2();

                         // onResume removes IsCached records from results before redrawing, so a
                         // record added here is not listed again on the next resume.
                         newRecord.IsCached = true;

                         cache.loadTemplates();


                         MetaObject entity = cache.templates
                                   .get(view2.getMetaObjectId());

                         Map<String, String> dataFields = new HashMap<String, String>(
                                   entity.fields.size());

                         for (MetaField field : entity.fields.values()) {
                              String value = "";
                              if (field.foreignKey && this instanceof SearchResultFragment) {
                                   SearchResultFragment fragment = (SearchResultFragment)this;
                                   if (fragment.searchText != null) {
                                        dataFields.put(field.name, fragment.searchText);
                                        continue;
                                   }
                                   else {
                                        if (fragment.extraParams == null) continue;
                                        value = fragment.extraParams.get(field.name);
                                   }
                              }
                              else if (field.foreignKey) {
                                   if (filter == null) continue;
                                   value = filter;
                              }

                              dataFields.put(field.name, value);
                         }

                         // Parent fields flagged copyField take the selected record's values,
                         // overriding any value set in the loop above.
                         if (selectedResult != null) {
                              cache.loadTemplates();
                              MetaObject parent = cache.templates.get(entityName);
                              for (String fieldName : parent.fields.keySet()) {
                                   MetaField rField = parent.fields.get(fieldName);
                                   if (rField.copyField) {
                                        dataFields.put(fieldName, selectedResult.dataFields
                                                  .get(fieldName));
                                   }
                              }
                         }

                         newRecord.dataFields = dataFields;
                         newRecord.isNew = true;
                         newRecord.isLocal = true;
                         newRecord.IsSynced = true;
                         newRecord.canDelete = entity.canDelete;
                         newRecord.objectSet = this;
                         newRecord.listQuery = this;
                         newRecord.metaObjectId = view2.getMetaObjectId();
                         if (this instanceof SearchPickerFragment ||
                                   this instanceof PickerFragment ||
                                   this instanceof MultiPickerFragment) {
                              newRecord.isLoading = true;
                         }


                         // Only records of this list's own entity are appended to results and
                         // counted; records of other entities are opened without being listed.
                         if (view2.getMetaObjectId().equals(config.getMetaObjectId())) {
                              if (results == null) {
                                   results = new ArrayList<MetaObject2>();
                              }
                              results.add(results.size(), newRecord);
                              totalCount += 1;
                         }
                         final FragmentListener listener = app
                                   .getDataStore().store;
                         ((FragmentNavigator)listener)
                                   .onSelectItem(config, newRecord, this, false);
                    }
               }
          });
     }

     @Override
     public void onName(String text)
     {
          if (isVisible()) {
               onError(text);
          }
     }

     @Override
     public WebScriptingController getController()
     {
          return this.scriptBridge;
     }

     public boolean isRemoteSearch()
     {
          return cache.hasOfflineData(config.getMetaObjectId());
     }

     @Override
     public void onResume()
     {
          super.onResume();

          // Geolocated configurations ask for a location. When permission is granted, the location
          // goes through onLocationChanged and is sent with the next search.
          if (config != null && config.useGeoLocation) {
               LocationProvider provider = new LocationProvider();
               provider.requestLocation((granted, location) -> {
                    if (granted) {
                         this.onLocationChanged(location);
                    }
               });
          }

          ((RootViewActivity)DashfaceApplication.instance.currentActivity).nfcListener = this;

          getActivity().invalidateOptionsMenu();


          // When the application's loggedIn flag is set, it is cleared and close() resets the list
          // and searches again instead of restoring results.
          if (app.loggedIn) {
               app.loggedIn = false;
               close();
          }
          else {


               // With no results, a search runs only while the application is downloading, this is
               // not a SearchResultFragment, and the repository wants to fetch online. Otherwise,
               // results cached under config.id, with the filter appended when set, are reused
               // with config.totalElems as the total.
               if (results == null || results.size() == 0) {
                    if (DashfaceApplication.instance.downloading && !(this instanceof SearchResultFragment) && cache
                              .shouldFetchOnline()) {
                         searchNow();
                    }
                    else {
                         List<MetaObject2> elements = filter == null || filter.equals("") ?
                                   cache.getSearchResults(
                                             config.id) :
                                   cache.getSearchResults(
                                             config.id + filter);

                         if (elements != null) {
                              results = elements;

                              totalCount = config.totalElems;
                         }
                    }
               }


               if (scriptBridge != null) {
                    scriptBridge.refreshGlobal();
               }

               // Scripts with an onViewIsShown handler are told that the list is shown again.
               if (config.hasScript("onViewIsShown")) {
                    scriptBridge.report("onViewIsShown()");
               }

               if (results == null) return;

               // Iterates backwards so that removing a record does not shift the indexes not yet
               // visited.
               if (results.size() != 0) {
                    for (int i = results.size() - 1; i >= 0; i--) {
                         MetaObject2 result = results.get(i);
                         if (result.IsCached) {
                              results.remove(result);
                         }
                    }
               }
               // Finds the container position of the selected row: its tag, plus one when a header
               // row is the first child. For example, tag 2 with a header gives child 3.
               int pos = -1;
               if (selectedRow != null && selectedRow.getTag() instanceof Integer) {
                    pos = (int)selectedRow.getTag();
                    if (hasRows) {
                         pos += 1;
                    }
               }

               onList(null, null);

               // re-select the previously selected row
               if (pos > -1) {
                    final int pos2 = pos;
                    // This post follows the rebuild's own posts, so the child at this position is
                    // already the new row.
                    container.post(() -> {
                         final View v = container.getChildAt(pos2);
                         selectedRow = v;
                         if (v != null) {
                              v.setSelected(true);
                         }
                    });
               }
          }
     }

     @Override
     public void onDestroy()
     {
          RootViewActivity activity = (RootViewActivity)DashfaceApplication.instance.currentActivity;
          if (activity == null || !activity.isChangingConfigurations()) {
               if (scriptBridge != null) {
                    scriptBridge.destroy();
               }
               MetaObject2.releaseAll(results);
          }
          super.onDestroy();
     }

     @Override
     public void onPause()
     {
          // A search that is still running is cancelled; the task's onCancelled then cancels the
          // request and removes the progress dialog.
          super.onPause();
          if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
               searchTask.cancel(true);

          }
     }



     public class SearchTask extends AsyncTask<Void, Void, List<MetaObject2>>
     {
          public final SearchRequest request;
          public Context context;
          public Handler handler;
          public final Map<String, String> params;
          public Runnable dismissRunnable;
          public ProgressDialog progressDialog;

          public SearchTask(DataRepository cache, Context context, Map<String, String> searchCriteria,
                    String metaEntityId, String tabId,
                    String lastSearchId, int nextPage)
          {
               this.context = context;
               if (context == null) {
                    this.context = (RootViewActivity)DashfaceApplication.instance.currentActivity;
               }

               this.params = searchCriteria;

               this.request = new SearchRequest(cache, searchCriteria, metaEntityId, tabId,
                         lastSearchId, nextPage);


          }

          @Override
          public List<MetaObject2> doInBackground(
                    Void... params2)
          {
               // Geolocated searches add Longitude and Latitude to the criteria, using "0" while
               // no location is known, and give the updated map to the request.
               if (config != null && config.useGeoLocation) {
                    String lng = lastLocation != null ? String
                              .valueOf(lastLocation.getLongitude()) : "0";
                    String lat = lastLocation != null ? String
                              .valueOf(lastLocation.getLatitude()) : "0";
                    params.put("Longitude", lng);
                    params.put("Latitude", lat);
                    this.request.searchCriteria = null;
                    this.request.searchCriteria = params;
               }

               // Runs on the background thread and blocks until the request is done; its result is
               // read below.
               this.request.sendSearch();


               List<MetaObject2> recordList = null;
               if (request.result instanceof Map) {
                    // The search id identifies the criteria: their concatenated values by default,
                    // or the criteria as a JSON object when this fragment is a SearchMetaFragment.
                    String searchId = OfflineSyncManager.concatValues(this.params);
                    if (SearchMetaFragment2.this instanceof SearchMetaFragment) {
                         searchId = (new JSONObject(this.params)).toString();
                    }

                    Map dataMap = (Map)request.result;

                    Map map = (Map)dataMap.get("SearchResult");

                    // Without a SearchResult map, the task returns null, and onPostExecute treats
                    // that as no result. A missing TotalElems counts as 0.
                    if (map != null) {
                         Object elems = map.get("TotalElems");
                         int elementsCount = elems != null ? (int)elems : 0;

                         SearchMetaFragment2.this.totalCount = elementsCount;

                         recordList = config.parseSearchResults(dataMap, searchId);
                    }
               }
               return recordList;
          }

          @Override
          public void onPreExecute()
          {
               dismissRunnable = new Runnable() {

                    @Override
                    public void run()
                    {
                         if (isCancelled()) {
                              return;
                         }

                         progressDialog = new ProgressDialog(context);
                         progressDialog.setCanceledOnTouchOutside(false);
                         progressDialog.setCancelable(true);
                         progressDialog
                                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog)
                                        {
                                             new Thread(new ResultCloseTask(SearchTask.this))
                                                       .start();
                                             SearchTask.this.cancel(true);
                                        }
                                   });
                         progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                   DashfaceApplication.instance.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                             new Thread(new ResultCloseTask(SearchTask.this))
                                                       .start();
                                             SearchTask.this.cancel(true);
                                        }
                                   });
                         progressDialog.setMessage(DashfaceApplication.instance
                                   .getText(R.string.searching));
                         progressDialog.setIndeterminate(true);

                         progressDialog.show();
                    }
               };

               handler = new Handler();
               handler.postDelayed(dismissRunnable, 100);
          }

          @Override
          public void onPostExecute(List<MetaObject2> recordList)
          {
               super.onPostExecute(recordList);

               if (recordList == null) {
                    ((RootViewActivity)DashfaceApplication.instance.currentActivity)
                              .runOnUiThread(new SearchCompletedTask(this));

                    handler.removeCallbacks(dismissRunnable);
                    if (progressDialog != null) {
                         progressDialog.dismiss();
                    }
               }
               else {
                    onList(recordList, SearchMetaFragment2.this.totalCount);
                    // Row values are computed here before the rows are drawn, so drawing the rows
                    // later does not have to resolve them.
                    for (int i = 0; i < results.size(); i++) {
                         getRowData(i);
                    }
                    onList(null, null);

                    handler.removeCallbacks(dismissRunnable);
                    if (progressDialog != null) {
                         progressDialog.dismiss();
                    }
               }

          }

          @Override
          public void onCancelled()
          {
               if (this.request != null) {
                    this.request.cancel();
               }
               handler.removeCallbacks(dismissRunnable);
               if (progressDialog != null) {
                    progressDialog.dismiss();
               }
          }
     }


     @Override
     public void onItem(final MetaObject2 item)
     {
          updateTabBadge(totalCount);

          if (results != null && config.hasEventHandler() && scriptBridge != null) {
               for (int i = 0; i < results.size(); i++) {
                    scriptBridge.addSearchResultItem2(i, results.get(i).toJson());
               }
               if (config.hasScript("onSearchCompleted")) {
                    scriptBridge.notifySearchCompleted(results.size(), totalCount, true);
               }
          }

          if (isVisible()) {
               onList(null, null);
          }
     }

     @Override
     public void onNotice(String result)
     {
          if (results == null || results.size() == 0) {
               return;
          }
          MetaObject2 item = findRowByValue(result);

          if (item == null) {
               return;
          }

          int index = results.indexOf(item);
          final View row = container.getChildAt(index);
          if (row == null) return;

          row.performClick();
     }

     @Override
     public void onIndexedNotice(String result, int col, String color)
     {
          if (results == null || results.size() == 0) return;
          MetaObject2 item = findRowByValue(result);
          if (item == null) {
               return;
          }
          int index = results.indexOf(item);

          final View row = container.getChildAt(hasRows ? index + 1 : index);
          if (row instanceof MultiColumnRow) {
               MultiColumnRow multiColumnRow = (MultiColumnRow)row;
               multiColumnRow.setColumnTextColor(col, color);
          }
     }

     @Override
     public void onArrayNotice(String method, Boolean flag, JSONArray items)
     {
          if (scriptBridge == null) return;

          if (flag != null) {
               scriptBridge.notifyMessageAnswered(method, flag);
          }
          else if (items != null) {

               if (items.length() == 1) {
                    try {
                         scriptBridge.notifyMessageAnswered(method, items.get(0).toString());
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               }
               else {
                    scriptBridge.notifyMessageAnswered(method, items);
               }
          }
     }

     @Override
     public void onPairNotice(String key, String color)
     {
          if (results == null || results.size() == 0) {
               return;
          }
          int rowColor = 0;
          try {
               rowColor = Color.parseColor(color);
          } catch (Exception not_exc) {
               return;
          }

          if (rowColors != null) {
               rowColors.put(key, rowColor);
          }

          MetaObject2 item = findRowByValue(key);

          if (item == null) {
               return;
          }

          int index = results.indexOf(item);

          if (hasRows) {
               index = index + 1;
          }

          final int rowColorFinal = rowColor;
          final View row = container.getChildAt(index);
          if (row == null) return;
          row.setBackgroundColor(rowColorFinal);
     }

     @Override
     public void onListNotice(List<String> values)
     {
          if (values == null) return;
          AutoCompleteTextView view = (AutoCompleteTextView)searchBar
                    .findViewById(android.R.id.edit);
          ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
                    android.R.layout.simple_list_item_1, values.toArray(new String[values.size()]));
          view.setAdapter(adapter);
     }

     public final MetaObject2 findRowByValue(String value)
     {
          if (results == null || results.size() == 0) return null;

          MetaObject entity;

          cache.loadTemplates();


          if (!cache.templates.containsKey(config.getMetaObjectId())) {
               return null;
          }
          entity = cache.templates.get(config.getMetaObjectId());
          String propField = entity.getKeyField().name;
          if (propField.equals("")) return null;

          MetaObject2 item = null;

          for (MetaObject2 result : results) {
               Map<String, String> dataFields = result.dataFields;
               if (dataFields == null) continue;
               if (dataFields.containsKey(propField)) {
                    if (dataFields.get(propField).equals(value)) {
                         item = result;
                         break;
                    }
               }
          }

          return item;
     }

     @Override
     public void onMapNotice(Map<String, Object> map)
     {

     }

     public void setMenuVisibility(final Menu menu, boolean visible)
     {
          boolean isSearchResult = this instanceof SearchResultFragment;

          menu.findItem(R.id.add).setVisible(false);
          menu.findItem(R.id.searchAgain).setVisible(isSearchResult);

          if (this.isAddVisible() && !visible) {
               menu.findItem(R.id.add).setVisible(true);
          }

          menu.findItem(R.id.searchAgain)
                    .setVisible(isSearchResult && config.useGeoLocation ? true : false);
     }

     @Override
     public boolean showOverflowButton()
     {
          MetaObject entity;

          cache.loadTemplates();


          entity = cache.templates.get(config.getMetaObjectId());
          boolean isMaster = this instanceof SearchResultFragment;

          return entity != null && entity.canCreate && (firstInput != null) ||
                    (isMaster && config.useGeoLocation);
     }

     public boolean isAddVisible()
     {
          if (!searchAllowed) return false;
          MetaObject entity;

          cache.loadTemplates();


          entity = cache.templates.get(config.getMetaObjectId());
          return entity != null && entity.canCreate && (firstInput != null);
     }

     @Override
     public void close()
     {
          page = 1;

          if (rowValues != null) {
               rowValues.clear();
          }

          if (results != null) {
               results.clear();
          }
          if (config != null) {
               config.searchId = "";
          }
          searchNow();
     }


     @Override
     public void onCreate(Bundle savedInstanceState)
     {
          super.onCreate(savedInstanceState);
          if (config == null) {
               Intent mStartActivity = getActivity()
                         .getBaseContext().getPackageManager()
                         .getLaunchIntentForPackage(getActivity()
                                   .getBaseContext().getPackageName());
               mStartActivity
                         .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(mStartActivity);
               getActivity().finish();
               return;
          }

          app = DashfaceApplication.instance;
          this.cache = app.getDataStore();

          firstInput = null;

          // firstInput becomes the first child view that is not one of the six select-list or
          // search-select types; it stays null when all of them are.
          if (cache != null && config != null) {
               List<ViewDefinition> children = cache
                         .findViewsContaining(config.id);
               if (children.size() != 0) {
                    for (ViewDefinition child : children) {
                         if ((child.viewType == ViewDefinition.ViewType.SELECTLIST) || (child.viewType == ViewDefinition.ViewType.SELECTLISTMULTI) || (child.viewType == ViewDefinition.ViewType.SEARCHSELECT) || (child.viewType == ViewDefinition.ViewType.SEARCHSELECTMULTI) ||
                                   (child.viewType == ViewDefinition.ViewType.EXTSEARCHSELECT) || (child.viewType == ViewDefinition.ViewType.EXTSEARCHSELECTMULTI)) {
                              continue;
                         }
                         firstInput = child;
                         break;
                    }
               }
          }

          getActivity().invalidateOptionsMenu();

          // Script support, and with it the row color map, is created only when the configuration
          // has an event handler.
          if (config != null && config.hasEventHandler()) {
               scriptBridge = new WebScriptingController(this);
               rowColors = new HashMap<String, Integer>();
               scriptBridge.loadTemplate(cache, null, config);
          }

          cache.loadTemplates();

          MetaObject entity = cache.templates.get(config.getMetaObjectId());

          // The options menu is requested only for entities that can be created.
          if (entity != null && entity.canCreate) {
               this.setHasOptionsMenu(true);
          }
     }

     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
     {
          app = DashfaceApplication.instance;
          this.cache = app.getDataStore();

          if (((RootViewActivity)app.currentActivity) == null) return;

          DashfaceApplication.clearMenu(menu);

          if (app != null) {
               RootViewActivity activity = (RootViewActivity)app.currentActivity;

               if (activity != null && !activity.hasFlexContainer() && !isTabletDetail() && isVisible()) {
                    boolean containsSync = menu.findItem(R.id.add) != null && menu
                              .findItem(R.id.add).isVisible();

                    if (isAddVisible()) {
                         inflater.inflate(R.menu.add_menu,
                                   menu);

                         setMenuVisibility(menu, containsSync);
                    }
               }
          }
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
     {
          boolean restored = rootView != null;
          View view = inflateRootView(inflater, R.layout.search_meta_view, group);
          if (config == null) {
               return view;
          }
          if (!restored) {
               defaultStyle = CellStyle.SUBTITLE;
               searchBar = (LinearLayout)view.findViewById(R.id.search_bar);
               searchInput = (EditText)searchBar.findViewById(android.R.id.edit);
               container = (LinearLayout)view.findViewById(android.R.id.list);
               ImageButton button = (ImageButton)searchBar.findViewById(android.R.id.button1);
               button.setOnClickListener(clearClickListener);
               searchButton = button;
               ImageButton barcodeButton = (ImageButton)searchBar.findViewById(R.id.buttonBarcode);
               if (config.enableBarcodeSearch) {
                    barcodeButton.setOnClickListener(barcodeClickListener);
               }
               else {
                    barcodeButton.setVisibility(View.GONE);
               }
               searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
               {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                         // Acts on the keyboard's search action or on an Enter or Search key
                         // event. Anything else returns false and is left to the default handling.
                         if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                                   && event.getKeyCode() != KeyEvent.KEYCODE_SEARCH)) {
                              return false;
                         }
                         ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                   .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                         page = 1;
                         searchNow();
                         return true;
                    }
               });
               // After each change, scripts with onKeyDown get the text, the tracked character and
               // its code. The second argument is empty while deleting, and -1 is the code when no
               // character was tracked. The search button then follows denyEmptySearch.
               searchInput.addTextChangedListener(new BackspaceTrackingWatcher()
               {
                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                         if (scriptBridge != null && config.hasScript("onKeyDown")) {
                              if (lastDeletedChar != null) {
                                   scriptBridge.notifyKeyDown(searchInput.getText().toString(),
                                             deleting ? "" : lastDeletedChar.toString(), lastDeletedChar.charValue());
                              }
                              else {
                                   scriptBridge.notifyKeyDown(searchInput.getText().toString(), "", -1);
                              }
                         }
                         if (config.denyEmptySearch) {
                              searchButton.setEnabled(!searchInput.getText().toString().equals(""));
                         }
                    }
               });
               searchInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
               searchInput.setImeActionLabel(getText(R.string.search), EditorInfo.IME_ACTION_SEARCH);
               if (config.denyEmptySearch) {
                    searchButton.setEnabled(!searchInput.getText().toString().equals(""));
               }
               resetSearchState();

               cache.loadTemplates();

               MetaObject entity = cache.templates.get(config.getMetaObjectId());
               if (entity != null) {
                    pageSize = entity.numResults;
               }
               // When the template is missing or its numResults is zero, pageSize stays 0 and
               // falls back to 25.
               if (pageSize == 0) {
                    pageSize = 25;
               }
               lastCreatedView = view;
               setupHeaderBar(view);
          }
          else {
               lastCreatedView = view;
          }
          return view;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
          if (item.getItemId() == R.id.add && isAddVisible() && !isTabletDetail()) {
               addRecord(firstInput);
               return true;
          }
          return super.onOptionsItemSelected(item);
     }

     @Override
     public void onOverflowClick(View view)
     {

          PopupMenu popupMenu = new PopupMenu(getActivity(), view);
          popupMenu.setOnMenuItemClickListener(this);
          popupMenu.inflate(R.menu.add_menu);
          setMenuVisibility(popupMenu.getMenu(), false);
          popupMenu.show();
     }

     @Override
     public void onLocationChanged(Location location)
     {
          Geocoder geocoder = new Geocoder(this.getActivity().getApplicationContext(), Locale.getDefault());

          try {
               List<Address> listAddresses = geocoder
                         .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
               if (null != listAddresses && listAddresses.size() > 0) {
                    Address address = listAddresses.get(0);

                    StringBuilder builder = new StringBuilder();

                    builder.append("Position:\n");

                    // getMaxAddressLineIndex is the highest line index, so the loop runs through
                    // it inclusively; index 1 gives two lines, and -1 gives none.
                    int maxLines = address.getMaxAddressLineIndex();
                    for (int i = 0; i <= maxLines; i++) {
                         builder.append("\n" + address.getAddressLine(i));
                    }

                    Toast.makeText(this.getActivity(), builder.toString(), Toast.LENGTH_LONG)
                              .show();
               }
          } catch (Exception e1) {
          }

          lastLocation = location;
     }

     @Override
     public void onProviderDisabled(String provider)
     {

     }

     @Override
     public void onProviderEnabled(String provider)
     {

     }

     @Override
     public void onStatusChanged(String provider, int status, Bundle extras)
     {

     }

     public void searchNow()
     {
          this.runSearch(false);
     }

     @Override
     public boolean onMenuItemClick(android.view.MenuItem item)
     {
          if (item.getItemId() == R.id.add) {
               addRecord(firstInput);
               return true;
          }
          return false;
     }

     @Override
     public void onList(List<MetaObject2> elements, int elementsCount)
     {
          if (elements != null && elements.size() != 0) {
          }
          else {
               // An empty page resets the scroll offset. On a tablet where this fragment fills the
               // content area, the default detail is shown, unless the only result is an IsCached
               // record.
               scrollPosition = 0;
               if (app.deviceType == DashfaceApplication.DeviceType.TABLET && getFragmentManager()
                         .findFragmentById(R.id.fragment_content) == this) {

                    if (results != null && results.size() == 1 && results.get(0).IsCached) {
                         return;
                    }

                    new Handler(Looper.getMainLooper())
                              .post(() -> {
                                   ((RootViewActivity)app.currentActivity).showDefaultDetail(
                                             getFragmentManager()
                                                       .beginTransaction());
                                   getActivity().invalidateOptionsMenu();
                              });
               }
          }


          int startIndex;


          totalCount = elementsCount;

          // startIndex marks where the new records begin. For example, page 2 with 25 listed and
          // 25 new gives 25, so only indexes 25 to 49 are sent to the script.
          if (config.page <= 1) {
               MetaObject2.releaseAll(results);

               results = elements != null ? new ArrayList<MetaObject2>(elements) : new ArrayList<MetaObject2>();
               startIndex = 0;
          }
          else {
               startIndex = results.size();
               if (elements != null) {
                    results.addAll(elements);
               }
          }

          if (elements != null && config.hasEventHandler() && scriptBridge != null) {
               for (int i = startIndex; i < results.size(); i++) {
                    scriptBridge.addSearchResultItem2(i, results.get(i).toJson());
               }
          }

          updateTabBadge(elementsCount);

          // Row colors start empty for each result. Completion is reported 50 ms later with the
          // page size and total, or at once with zeros and false when no list came back.
          if (scriptBridge != null && config.hasEventHandler()) {
               rowColors = new HashMap<String, Integer>();

               if (elements != null) {
                    if (config.hasScript("onSearchCompleted")) {

                         final List<MetaObject2> elements2 = elements;
                         final int elementsCount2 = elementsCount;
                         new Handler(Looper.getMainLooper())
                                   .postDelayed(() -> {
                                        scriptBridge.notifySearchCompleted(elements2.size(), elementsCount2, true);
                                   }, 50);
                    }
               }
               else {

                    if (config.hasScript("onSearchCompleted")) {
                         scriptBridge.notifySearchCompleted(0, 0, false);
                    }
               }
          }
     }

     public final void updateTabBadge(final int elementsCount)
     {
          for (ActionBar.Tab tab2 : ((RootViewActivity)DashfaceApplication.instance.currentActivity).tabBar
                    .getTabs()) {
               List<FragmentOp>  pages = app.tabItems
                         .get(tab2);


               // The loop stops at the first matching tab, even when that tab has no badge view.
               if (pages != null && pages.size() != 0 && pages.get(0).fragment == this) {
                    if (tab2.getCustomView() instanceof TabBadgeView) {
                         final BadgeView badge = ((TabBadgeView)tab2.getCustomView())
                                   .getBadge();
                         badge.post(() -> {
                              if (elementsCount > 0) {
                                   badge.setText(String.valueOf(elementsCount));
                                   badge.show();
                              }
                              else {
                                   badge.hide();
                              }
                         });
                    }
                    break;
               }
          }

          if (getFragmentManager() != null) {
               Fragment fragment = getFragmentManager()
                         .findFragmentById(R.id.fragment_content);
               if (fragment != null && fragment instanceof CommandListFragment) {
                    CommandListFragment frag = (CommandListFragment)fragment;

                    ViewDefinition compareMenu = config;

                    final String countString = String.valueOf(elementsCount);
                    for (int i = 0; i < frag.rows.size(); i++) {
                         ViewDefinition row = frag.rows.get(i);
                         // Rows are matched by identity with this fragment's configuration, not by
                         // equality.
                         if (row == compareMenu) {
                              frag.rowTexts.set(i, countString);
                              final BadgeView badge = frag.badges.get(i);
                              // The badge exists once the adapter has drawn the row; refreshAdapter
                              // below binds the text otherwise.
                              if (badge != null)
                                   badge.post(() -> CommandListFragment.bindBadge(countString, badge));
                              break;
                         }
                    }
                    // Redraws the command list only while it is visible; otherwise the stored row
                    // text is shown when it is drawn.
                    if (frag.isVisible()) {
                         frag.getView().post(() -> frag.refreshAdapter());
                    }
               }
          }
     }
}
