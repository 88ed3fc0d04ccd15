/*
 * Shows one configured HTML definition inside a WebView, together with a bundled script template,
 * and connects the page to the app's data layer. buildPage looks for custom tags (detail-view,
 * list-view, search-view, reference-view) and sets the mode flags from them. Those flags decide
 * whether it fills record fields, starts searches or loads referenced rows. Search results come
 * back through showResults, are kept per view id in resultsInTables and are pushed to the page as
 * JavaScript calls. The page calls back through the @JavascriptInterface methods to search, page,
 * select rows, edit, save and scan. Every script goes through report, which holds scripts in a
 * queue until the first real page load has finished.
 */
package app.aggregation;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.task.save.callbacks.SaveTask;
import app.mobile.client.task.search.SearchTask;
import app.fragment.base.ContentFragment;
import app.util.ValueHolder;
import app.util.AppUtils;
import app.util.Base64Codec;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaFieldOption;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.scripting.WebScriptingController;
import app.scripting.ErrorReporter;
import app.scripting.ScriptBridge;
import app.offline.sync.OfflineSyncManager;
import app.navigation.FragmentNavigator;
import ui.callbacks.FragmentListener;
import app.scan.QrScanner;
import data.delete.DeleteDataTask;
import app.offline.files.FileLinkResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebViewFragment extends ContentFragment implements ErrorReporter {

    /**
     * The page's own HTML as last handed over by the page through addHtml; cancelButton reloads it
     * to throw away unsaved edits.
     */
    public String pageSource;
    /**
     * Kept across onDestroyView/onCreateView so the loaded page and its script state survive when
     * the fragment's view is recreated.
     */
    public WebView pageView;
    public boolean detailMode;
    public DashfaceApplication app;
    public ViewDefinition addToView;
    /**
     * Total hit count reported by the last finished search. showResults uses it to work out how
     * many rows the last page holds, and openItem increments it when a new row of this fragment's
     * own type is created.
     */
    public int resultsBeforeNextPage;
    /**
     * False until onPageFinished runs for a non-javascript URL; while false, report queues scripts
     * instead of running them.
     */
    public boolean pageHasBeenRead;
    public boolean listMode;
    public boolean searchMode;
    public boolean addAllowed;
    /**
     * Passed to the page in setSearchResults so it can tell a fresh result set from a
     * continuation; set by showView and search, cleared after each send.
     */
    public Boolean firstSearchRequest;
    /**
     * Search hits per view id; a "next page" appends to the existing list, any other search
     * replaces it.
     */
    public Map<String, List<MetaObject2>> resultsInTables;
    /**
     * Raw search input from the page, either a JSON object of field/value pairs or plain text;
     * parsed again by search and showNext.
     */
    public String searchParams;
    /**
     * Scripts produced by report before the page finished loading, flushed in order by
     * onPageFinished.
     */
    public final List<String> javascripts;
    public boolean viewIsInitialized;
    /**
     * 1-based page index handed to SearchTask; search resets it to 1 and showNext increments it
     * before searching.
     */
    public int pageNumber;
    public int pageSize;
    /**
     * These four hold the custom layout tags found by the last buildPage call and stay null until
     * buildPage has run once.
     */
    public Elements layoutsReferenceView;
    public Elements layoutsSearchView;
    public Elements layoutsListView;
    public Elements layoutsDetailView;

    public DataRepository dataStore;
    /**
     * When true, onStart rebuilds the page; showResults and onPause (in detail mode) switch it off
     * so returning to the fragment keeps the current page.
     */
    public boolean reloadOnResume = true;
    public boolean isEditable;
    public boolean editMode;
    /**
     * data-field names of the last processed view, used as the columns sent with search results.
     */
    public ArrayList<String> detailFields;

    /**
     * Field values written into the detail view by buildPage; sent back to the page as a quoted
     * JSON string when edit mode ends.
     */
    public final JSONObject fieldsWithValues;
    /**
     * Set by showNext so that the next showResults call appends to the stored hits instead of
     * replacing them.
     */
    public Boolean isNextPressed;

    /**
     * View id and meta object id used for searches; filled from list-view attributes or, if still
     * null, from config.
     */
    public String viewId;
    public String meta;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The repository is fetched here because onCreateView, onStart and nearly every other
        // method read templates and search state from dataStore.
        super.onCreate(savedInstanceState);
        app = DashfaceApplication.instance;
        dataStore = app.getDataStore();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        Log.d("dashface", "Creating WebViewFragment");

        if (pageView != null) {
            Log.d("dashface", "view is not null");

        }
        // Reusing the existing WebView: a view can have only one parent, so it is detached from
        // its old container before being returned again, then resumed.
        if (pageView != null) {
            view = pageView;
            if (pageView.getParent() != null) {
                ((FrameLayout) pageView.getParent()).removeAllViews();
            }
            pageView.onResume();
        } else {
            // First creation: build the WebView, expose this fragment as "Web" and a ScriptBridge
            // as "Android", and enable JavaScript and DOM storage, which the injected scripts
            // need.
            pageView = new WebView(getActivity());
            pageView.setWebChromeClient(new WebChromeClient());
            pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .MATCH_PARENT));

            pageView.addJavascriptInterface(this, "Web");
            ScriptBridge bridgeInterface = new ScriptBridge(getActivity(), this);
            bridgeInterface.hostFragment = this;
            pageView.addJavascriptInterface(bridgeInterface, "Android");


            WebSettings webSettings = pageView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            pageView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String urls) {
                    Log.d("dashface", "Page finished: " + urls);
                    // URLs containing "javascript" are ignored so that only a real document load
                    // opens the gate. Once the flag is set, each queued script passed to report is
                    // evaluated at once instead of being queued again, and the queue is then
                    // cleared.
                    if (!urls.contains("javascript")) {
                        pageHasBeenRead = true;

                        for (String javascript : javascripts) {
                            report(javascript);

                        }
                        javascripts.clear();
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    RootViewActivity rva = (RootViewActivity) DashfaceApplication.instance.currentActivity;

                    Intent chooser = Intent.createChooser(browserIntent, "");
                    rva.startActivity(chooser);
                    return true;
                }
            });



            // The object counts as editable only if at least one template field is not read-only,
            // the template allows modification and, when a record is selected, that record allows
            // it too.
            DataRepository dm = this.dataStore;
            boolean iOEditable = false;
            dm.loadTemplates();
            MetaObject mo = dm.templates.get(config.getMetaObjectId());
            for (MetaField singleField : mo.fields.values()) {
                if (!singleField.readOnly) {
                    iOEditable = true;
                    break;
                }
            }

            // Page size comes from the template's numResults; zero falls back to 25 rows per page.
            if (mo.numResults != 0) {
                pageSize = mo.numResults;
            } else {

                pageSize = 25;
            }

            isEditable = (iOEditable && mo.canModify);


            if (selection != null) {
                isEditable &= selection.canModify;
            }


            setHasOptionsMenu(true);

            view = pageView;
        }



        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // On a rebuild with no cached results, the search runs locally against offline data, with
        // the raw searchParams under the empty key, or else as a repository search task for page
        // 1.
        if(viewIsInitialized == true && reloadOnResume) {

            loadWebView();
            if(resultsInTables.size() == 0){
                if(dataStore.hasOfflineData(config.getMetaObjectId())){
                    HashMap<String, String> search = new HashMap<>();
                    search.put("", searchParams);
                    runSearch(search, viewId, meta, false);
                }else{

                    dataStore.startSearchTask(new HashMap<>(), config.getMetaObjectId(), config.id, config.searchId, 1,this);
                }
            }

        }else if (reloadOnResume){
            loadWebView();

        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving a detail page switches off the rebuild so that coming back does not reload it;
        // edit mode is dropped in every case.
        if (detailMode) {
            reloadOnResume = false;
        }
        editMode = false;


    }
    @Override
    public void onResume() {
        super.onResume();
        // A list page that was already shown and is not being rebuilt repeats its last search, so
        // returning from a detail screen refreshes the rows.
        if(listMode && !reloadOnResume && pageHasBeenRead) {
            search(searchParams);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so items are not added twice when the menu is
        // recreated.
        menu.clear();
        menu.removeItem(R.menu.edit_delete_menu_webview);
        menu.removeGroup(R.menu.edit_delete_menu_webview);
        inflater.inflate(R.menu.edit_delete_menu_webview, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

        // Works only once the menu resource is inflated; editability is worked out again from the
        // template because fields may have changed since onCreateView.
        if (menu.findItem(android.R.id.edit) != null) {

            try {
                boolean iOEditable = false;
                DataRepository dm = this.dataStore;
                dm.loadTemplates();
                MetaObject mo = dm.templates.get(config.getMetaObjectId());
                for (MetaField singleField : mo.fields.values()) {
                    if (!singleField.readOnly) {
                        iOEditable = true;
                        break;
                    }
                }
                // Everything starts hidden, and the branches below switch on only what the page
                // type allows.
                menu.findItem(android.R.id.edit).setVisible(false);
                menu.findItem(R.id.add).setVisible(false);
                menu.findItem(R.id.save).setVisible(false);
                menu.findItem(R.id.delete).setVisible(false);

                // A list-only page offers just "add", and only when the template allows creation
                // (addAllowed, set in showView).
                if (layoutsListView.size() != 0 && layoutsDetailView.size() == 0) {
                    menu.findItem(R.id.add).setVisible(addAllowed);
                    menu.findItem(R.id.delete).setVisible(false);
                    menu.findItem(android.R.id.edit).setVisible(false);
                    menu.findItem(R.id.save).setVisible(false);
                } else if (layoutsDetailView.size() == 0 && (layoutsListView.size() == 0 || layoutsDetailView.size() == 0)) {
                    // neither list nor detail view: all items stay hidden
                } else {
                    // Detail page: edit is shown only while not editing, save only while editing,
                    // and delete follows the selected record's canDelete flag.
                    menu.findItem(R.id.add).setVisible(false);
                    menu.findItem(android.R.id.edit).setVisible(!editMode && isEditable && iOEditable);
                    menu.findItem(R.id.save).setVisible(!editMode ? false :  isEditable);
                    if (selection != null) {
                        menu.findItem(R.id.delete).setVisible(selection.canDelete);
                    }
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ( item.getItemId() == android.R.id.edit ) {

            // Edit and save do nothing on a list-only page and return false, so the event is not
            // consumed.
            if (layoutsListView.size() != 0 && layoutsDetailView.size() == 0) {
                return false;
            }
            // Edit mode starts only while the fragment is visible; invalidating the menu then
            // swaps the edit item for save.
            if (isVisible()) {
                setEditMode(true);
                getActivity().invalidateOptionsMenu();
            }

            return true;
        } else if ( item.getItemId() == R.id.save ) {
            if (layoutsListView.size() != 0 && layoutsDetailView.size() == 0) {
                return false;
            }
            // Saving starts with a required-field check run by the page script, not with a direct
            // write.
            checkRequiredFields();
            return true;
        } else if ( item.getItemId() == R.id.delete ) {

            // With deletion enabled, a DeleteDataTask for the selected record runs with a progress
            // indicator on the thread pool, and the fragment pops itself off the back stack when
            // it completes. With deletion disabled it only pops.
            if (!app.deleteDisabled) {

                try {

                    RootViewActivity ata = (RootViewActivity) DashfaceApplication.instance.currentActivity;

                    ata.runOnUiThread(() -> {

                        DataRepository dm = dataStore;

                        dm.loadTemplates();
                        MetaObject mo = dm.templates.get(config.getMetaObjectId());

                        DeleteDataTask deleteTask = new DeleteDataTask(getActivity(), mo, selection, config.id);
                        deleteTask.showProgress = true;

                        deleteTask.callback = (deleteSuccess) -> {
                            Log.d("dashface", "Delete Completed");

                            app.loggedIn = true;
                            getFragmentManager().popBackStack();


                        };
                        (deleteTask.task = deleteTask.new DeleteWorker()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    });

                }
                catch(Exception error){
                    error.printStackTrace();
                }

            } else {
                app.loggedIn = true;
                getFragmentManager().popBackStack();
            }
            return true;
        }else if ( item.getItemId() == R.id.add ) {
            // Add opens a new item in the first view that contains this view and is not one of the
            // select or search-select types; if none is found, openItem does nothing.
            addToView = null;
            DataRepository dm = this.dataStore;
            if (dm != null && config != null) {
                ArrayList<ViewDefinition> list = (ArrayList<ViewDefinition>) dm.findViewsContaining(config.id);
                if (list.size() != 0) {
                    for (ViewDefinition listView : list) {
                        if (listView.viewType != ViewDefinition.ViewType.SELECTLIST
                                && listView.viewType != ViewDefinition.ViewType.SELECTLISTMULTI
                                && listView.viewType != ViewDefinition.ViewType.SEARCHSELECT
                                && listView.viewType != ViewDefinition.ViewType.SEARCHSELECTMULTI
                                && listView.viewType != ViewDefinition.ViewType.EXTSEARCHSELECT
                                && listView.viewType != ViewDefinition.ViewType.EXTSEARCHSELECTMULTI) {
                            addToView = listView;
                            break;
                        }
                    }
                }
            }
            openItem(addToView);



        }


        // Any item not handled above is still reported as consumed.
        return true;
    }

    /**
     * Asks the page to check the required fields. The names are wrapped in double quotes so the
     * list's toString reads as a JSON array: required fields a and b give checkRequired('["a",
     * "b"]'), and no required fields give checkRequired('[]'). Order follows the template's field
     * map.
     */
    public final void checkRequiredFields() {
        ArrayList<String> miniList = new ArrayList<String>();
        DataRepository dm = this.dataStore;
        dm.loadTemplates();
        MetaObject mo = dm.templates.get(config.getMetaObjectId());
        for (MetaField field : mo.fields.values()) {
            if (field.required) {
                miniList.add("\"" + field.name + "\"");
            }
        }
        report(String.format("checkRequired('%s')", miniList));
    }


    /**
     * Always first asks the page to run saveHtml(). Entering edit mode sends one editMode(name,
     * type, options) call per writable field. Leaving it sends save(...) with the collected field
     * values and refreshes the menu.
     */
    public final void setEditMode(boolean mode) {
        editMode = mode;

        report(String.format("saveHtml()"));
        JSONObject jsobj = new JSONObject();

        if (editMode) {
            DataRepository dm = this.dataStore;
            dm.loadTemplates();
            MetaObject mo = dm.templates.get(config.getMetaObjectId());
            for (MetaField field : mo.fields.values()) {
                if (!field.readOnly) {
                    String type = String.valueOf(field.fieldType);
                    String name = field.name;
                    // The options object is recreated for each field, so only SELECT fields carry
                    // their sorted key/value options and every other type gets {}.
                    jsobj = new JSONObject();
                    if (Objects.equals(type, "SELECT")) {
                        ArrayList<MetaFieldOption> options = (ArrayList<MetaFieldOption>) (ArrayList) field.getSortedOptions();
                        for (MetaFieldOption option : options) {

                            String key = option.key;
                            String value = option.getValue();


                            try {
                                jsobj.put(key,value);
                            } catch (Exception error) {
                                error.printStackTrace();
                            }

                        }
                    }
                    report(String.format("editMode(\'%s\',\'%s\', \'%s\')", name, type, jsobj));
                }
            }
        } else {
            // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
            // receives a string that it has to parse itself.
            report(String.format("save(%s)", JSONObject.quote(fieldsWithValues.toString())));
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }


    }


    /**
     * Builds the page from config.definition and loads it. An empty definition is loaded as it is,
     * without scripts or placeholder replacement. Any exception is logged and the WebView keeps
     * its previous content.
     */
    public final void loadWebView() {
        try {

            String content = config.definition;

            if (!Objects.equals(content, "")) {

                // resolve repeatedly until no reference is left
                while (FileLinkResolver.containsFileTag(content)) {
                    // Inlining can bring in content that has its own file tags, so it repeats
                    // until none are left before links are resolved.
                    content = FileLinkResolver.inlineFileContents(new StringBuilder(content));
                }
                if (content != null && FileLinkResolver.fileLinkPattern.matcher(content).find()) {
                    content = FileLinkResolver.resolveFileLinks(content);
                }

                content = buildPage(content);


            }

            pageView.loadDataWithBaseURL("file:///", content, "text/html", "UTF-8", "about:blank");


        }
        catch(Exception error){
            error.printStackTrace();
        }


    }


    /**
     * Adds the scripts to the parsed definition, finds the custom layout tags and uses them to set
     * the modes, start searches and fill detail fields. It returns the changed HTML. Scripts
     * produced here go through report and are held until the page has loaded.
     */
    public final String buildPage(String pageSource) {

        Element pageDoc = Jsoup.parse(pageSource);
        Elements headsOfHTML = pageDoc.getElementsByTag("head");
        Elements bodiesOfHTML = pageDoc.getElementsByTag("body");

        StringBuilder scGen = new StringBuilder("<script>");
        StringBuilder scriptSource = new StringBuilder();
        try {
            // The template is read with a single read sized by available(), and the result is
            // treated as the whole asset.
            InputStream inputStream = DashfaceApplication.instance.getAssets().open("ScriptingEngine/webView.html");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            scriptSource.append(new String(buffer));
            // The user placeholder becomes the configured user name, or an empty string when there
            // is no repository.
            String aBrowser = this.dataStore == null ? "" : this.dataStore.config.userName;
            AppUtils.replaceAllInBuilder(scriptSource,String.format("[[%s]]", "userPlaceholder"), aBrowser);
            fillPlaceholders(scriptSource);


        }
        catch(IOException error){
            error.printStackTrace();
        }

        // The template with its placeholders filled is wrapped in a script tag and placed at the
        // start of the body.
        scGen.append(scriptSource.toString()).append("</script>");
        bodiesOfHTML.prepend(scGen.toString());

        // prepend puts each new tag first, so the final order is jQuery, signature_pad, moment in
        // the head, and dashfaceScripting.js before the inline script in the body.
        bodiesOfHTML.prepend("<script src=\"android_asset/ScriptingEngine/dashfaceScripting.js\"></script>");
        headsOfHTML.prepend("<script src=\"android_asset/ScriptingEngine/2.10.6.moment.min.js\"></script>");
        headsOfHTML.prepend("<script src=\"android_asset/ScriptingEngine/signature_pad.min.js\"></script>");
        headsOfHTML.prepend("<script src=\"android_asset/ScriptingEngine/jquery-3.1.1.min.js\"></script>");


        layoutsDetailView = pageDoc.getElementsByTag("detail-view");
        layoutsListView = pageDoc.getElementsByTag("list-view");
        layoutsSearchView = pageDoc.getElementsByTag("search-view");
        layoutsReferenceView = pageDoc.getElementsByTag("reference-view");



        // A page with both detail and list views but no reference view treats each list-view as a
        // sublist of the current record. Every list-view's ids are stored, its search value is
        // taken from the selected record, and a search starts for it.
        if(layoutsDetailView.size() != 0 && layoutsListView.size() != 0 && layoutsReferenceView.size() == 0) {

            for (Element listView : layoutsListView) {

                meta = listView.attr("meta-object-id");
                viewId = listView.attr("meta-view-id");
                searchParams = dataStore.getSearchValue(selection, config.getMetaObjectId());
              showView(meta, viewId);


            }

            detailMode = true;
            listMode = true;

        }


        // For every field-name element whose data-field names a template field, the selected
        // record's value is written as the element's text (SELECT values are formatted first) and
        // stored in fieldsWithValues.
        if (layoutsDetailView.size() != 0) {

            for (Element detailView : layoutsDetailView) {
                DataRepository dm = this.dataStore;
                dm.loadTemplates();
                MetaObject mo = dm.templates.get(config.getMetaObjectId());
                for (MetaField field : mo.fields.values()) {

                    Elements style = detailView.select("field-name");
                    for(Element style1 : style) {
                        String styleValue = style1.attr("data-field");

                        if (style1.attr("data-field").equals(field.name)) {
                            String fieldType = String.valueOf(field.fieldType);

                            try {
                                for (String selfield : selection.dataFields.keySet()) {

                                    if(style1.attr("data-field").equals(selfield)){
                                        String value = selection.dataFields.get(selfield);
                                        if (Objects.equals(fieldType, "SELECT")) {
                                            value = field.formatValue(value);

                                        }
                                        style1.text(value);
                                        fieldsWithValues.put(selfield, value);


                                    }
                                }

                                String value = selection.dataFields.get(styleValue);


                                // BOOL: "0" becomes a disabled unchecked checkbox and any other
                                // value a checked one. IMAGE: the value is used as base64 PNG data
                                // in an img tag, left without a src when empty.
                                switch (fieldType) {
                                    case "BOOL":
                                        String bvalue;
                                        if (value.equals("0")) {
                                            bvalue = "<input type='checkbox' disabled>";
                                        } else {
                                            bvalue = "<input type='checkbox' checked disabled>";
                                        }
                                        style1.html(bvalue);
                                        break;
                                    case "IMAGE":
                                        Element image = style1.empty().appendElement("img");
                                        if (!Objects.equals(value, "")) {
                                            image.attr("src", "data:image/png;base64," + value);
                                        }
                                        break;
                                }

                            }
                            catch(Exception error){
                                error.printStackTrace();
                            }
                        }
                    }

                }

                String selfszenario = detailView.toString();


                // When there are several detail-views, only the field list of the last one is
                // kept.
                ArrayList<String> list = getFieldNames(detailView);
                detailFields = list;

            }
            // A new cached record, a config that opens in edit mode for an editable object, or
            // edit mode already on puts the page straight into edit mode; its scripts wait in the
            // queue until the page has loaded.
            if(selection.IsCached || (config.openInEditMode && isEditable) || editMode){
                setEditMode(true);

            }


            detailMode = true;

            getActivity().invalidateOptionsMenu();
        }

        // A list-only page falls back to the fragment's own meta object and view id when no
        // list-view attributes were read.
        if (layoutsListView.size()!=0 && layoutsDetailView.size() == 0) {


            Elements showNextNumber = pageDoc.select("span#showNextNumber");

            listMode = true;



            if (meta == null){
                meta = config.getMetaObjectId();
            }
            if (viewId == null){
                viewId = config.id;
            }

            for (Element listView : layoutsListView) {

                showView(meta,viewId);


                ArrayList<String> list = getFieldNames(listView);
                detailFields = list;

            }
            getActivity().invalidateOptionsMenu();
        }
        if(layoutsSearchView.size() != 0){
            Elements showNextNumber = pageDoc.select("span#showNextNumber");


            // The search box (#search) is prefilled with the last search text so that the input
            // survives a rebuild.
            if(searchParams != null){

                Elements search = layoutsSearchView.select("#search");
                search.attr("value", searchParams);
            }

            // Cached results for the current view are shown again without running a new search.
            if(resultsInTables != null){

                if(viewId == null){
                    viewId = config.id;
                }
                if(meta == null){
                    meta = config.getMetaObjectId();

                }
                List<MetaObject2> searchResults = this.resultsInTables.get(viewId);
                showResults(searchResults, viewId, meta, resultsBeforeNextPage);

            }



            getActivity().invalidateOptionsMenu();


        }
        if(layoutsReferenceView.size() != 0){

            // For each reference-view, the selected record's value of the reference field is
            // looked up; it stays "" when that field is not in this template. Rows of the
            // referenced type whose key field equals that value are then searched.
            for (Element referenceView : layoutsReferenceView){
                String referenceMetaId = referenceView.attr("meta-object-id");
                String referenceField = referenceView.attr("reference-field");

                DataRepository dm = this.dataStore;
                dm.loadTemplates();
                MetaObject mo = dm.templates.get(config.getMetaObjectId());
                String value = "";
                for (MetaField field : mo.fields.values()) {
                    if(field.name.equals(referenceField)){
                        value = selection.dataFields.get(referenceField);
                    }
                }
                dm.loadTemplates();
                String primKey = dm.templates.get(referenceMetaId).getKeyField().name;



                HashMap<String, String> search = new HashMap<>();
                search.put(primKey, value);
                runSearch(search, "", referenceMetaId, true);
            }

        }

        return String.valueOf(pageDoc);
    }

    /**
     * Runs an asynchronous search for the current pageNumber. Only the final callback (finished
     * true) goes on to showResults, with the same view id and meta id.
     */
    public final void runSearch(HashMap<String, String> search, String viewId, String meta, Boolean isReference) {
        SearchTask searchTasks = new SearchTask(getActivity(), search, meta, viewId, "", pageNumber, isReference.booleanValue());

        searchTasks.listener = (hits, finished, resultCounter) -> {
            if (finished) {
                showResults(hits, viewId, meta, resultCounter);
            }
        };

        searchTasks.start();
    }

    /**
     * Stores the hits, sends paging info to the page and then sends the rows by mode: list views,
     * search views, reference fields, or, with none of these, the first hit becomes the selected
     * record.
     */
    public void showResults(List<MetaObject2> hits, String viewId, String meta, int resultsMatchingSearch) {


        if(hits == null){
            return;
        }
        // A "next page" request appends to the stored list for this view and then clears the flag.
        if(isNextPressed){

            ArrayList<MetaObject2> list = (ArrayList<MetaObject2>) resultsInTables.get(viewId);
            list.addAll(hits);
            isNextPressed = false;
        }else{
            // Any other search releases the old results and stores a copy of the new hits under
            // this view id.
            MetaObject2.releaseAll(resultsInTables);
            if (resultsInTables != null)
            {
                List<MetaObject2> rootView = resultsInTables.get(viewId);
                ArrayList<MetaObject2> currentHits = new ArrayList<>(hits);

                resultsInTables.put(viewId, currentHits);


            }
        }
        reloadOnResume = false;
        resultsBeforeNextPage = resultsMatchingSearch;

        String nextPageNumber;
        boolean pageSwitch = false;
        // When config.page is below config.total, the page is told how many rows the next page
        // holds. Example: 60 hits, pageSize 25, page 2 of 3 gives 60 - 2*25 = 10, so
        // showNextNumber('10'); with more than one page left it is pageSize.
        if(config.page < config.total ){
            pageSwitch = true;

            if(config.total - config.page == 1){
                int remainingResults = resultsBeforeNextPage - config.page*pageSize;
                 nextPageNumber = String.format("showNextNumber(\'%d\')", remainingResults);
                Log.d("dashface", "NUM"+ String.valueOf(remainingResults));

            }
             else{
                 nextPageNumber = String.format("showNextNumber(\'%d\')", pageSize);

             }


            report(nextPageNumber);
        }

        // A page with a search view never uses the list branch; its results go through the search
        // branch instead.
        if(layoutsSearchView.size() != 0){
            listMode = false;
        }

        if (listMode) {
            if(hits.size() == 0){
                return;
            }

            for (Element listView : layoutsListView) {

                // Results go to the list-view whose meta-view-id matches, or to the only list-view
                // when there is just one.
                if (Objects.equals(listView.attr("meta-view-id"), viewId) || layoutsListView.size() == 1) {

                    ArrayList<String> list = getFieldNames(listView);

                    detailFields = list;

                    sendSearchResults(hits, meta, viewId, detailFields, pageSwitch);

                }
            }
        } else if (searchMode) {

            for (Element searchView : layoutsSearchView) {

                ArrayList<String> list = getFieldNames(searchView);

                detailFields = list;
                sendSearchResults(hits, meta, viewId, detailFields, pageSwitch);

            }


        }
        else if (layoutsReferenceView.size() != 0 && !editMode) {
            // One referenceField call per field and hit, each with the field name, the hit's
            // value, meta id, view id and the selected record's reference value, all as quoted
            // strings. Two fields and three hits give six calls.
            for (Element referenceView : layoutsReferenceView){

                if(Objects.equals(referenceView.attr("meta-object-id"), meta)){
                    Elements b = referenceView.select("field-name");
                    for(Element field : b){
                        String name = field.attr("data-field");
                        for(int i = 0; i<hits.size(); i++) {
                            report(String.format("referenceField(%s,%s,%s,%s,%s)" , JSONObject.quote(name), JSONObject.quote(String.valueOf(hits.get(i).dataFields.get(name))), JSONObject.quote(String.valueOf(meta)), JSONObject.quote(String.valueOf(viewId)), JSONObject.quote(String.valueOf(selection.dataFields.get(referenceView.attr("reference-field"))))) );
                        }

                    }
                }
            }


        } else if(hits.size() > 0){

            // Without any list, search or reference view, the first hit becomes the selected
            // record; the page is rebuilt 100 ms later only if reloadOnResume is true by then.
            selection = hits.get(0);

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if(reloadOnResume){
                    loadWebView();
                }
            }, 100);


        }


    }

   /**
    * Prepares a list view and starts its search. It sets list mode, clears the search id, marks
    * the next result set as the first one, and reads addAllowed from the template of meta.
    */
   public final void showView(String meta, String viewId){
        listMode = true;
        config.searchId = "";

        firstSearchRequest = true;
        if (searchParams == null){
            searchParams = "";
        }
        DataRepository dm = this.dataStore;
        dm.loadTemplates();
        MetaObject mo = dm.templates.get(meta);
        addAllowed = mo.canCreate;


        // With no meta id, cached results are reused; otherwise an offline search or a repository
        // search task is started.
        if(meta == null){
            String tableViewId = viewId == null ? config.id : viewId;

            if(resultsInTables.size() != 0){
                List<MetaObject2> searchResults = resultsInTables.get(tableViewId);
                showResults(searchResults, viewId, null, resultsBeforeNextPage);
            }else{

                if(dataStore.hasOfflineData(config.getMetaObjectId())){
                    config.searchId = "";
                    HashMap<String, String> search = new HashMap<>();
                    search.put("", searchParams);
                    runSearch(search, viewId, null, false);
                }else{
                    dataStore.startSearchTask(new HashMap<>(), config.getMetaObjectId(), config.id, config.searchId, 1,this);
                }
            }

        }else{
            HashMap<String, String> search = new HashMap<>();
            search.put("", searchParams);
            runSearch(search, viewId, meta, false);
        }

    }

    /**
     * Sends rows as base64-encoded JSON keyed by primary key. Each key maps to a one-element array
     * holding the trimmed detail fields: key "7" with field name "Bob" gives
     * {"7":[{"name":"Bob"}]}. A missing field appears as "null", and a repeated key keeps only the
     * last row.
     */
    public final void sendSearchResults(List<MetaObject2> hits, String meta, String viewId, ArrayList<String> detailFields, Boolean nextPressed){

        JSONObject jsonObj = new JSONObject();
        JSONArray jsArray = new JSONArray();


        for(int i=0; i<hits.size(); i++){
            String key = hits.get(i).primaryKey;
            JSONObject jsonsObj = new JSONObject();

            for(String detailField : detailFields){

                Log.d("dashface", "WERT: " + hits.get(i).dataFields.get(detailField));

                String value = String.valueOf(hits.get(i).dataFields.get(detailField));
                value = value.trim();



                try {
                    jsonsObj.put(detailField, value);
                }
                catch(JSONException error){
                    error.printStackTrace();
                }

            }
            JSONArray jsonArr = new JSONArray();
            jsonArr.put(jsonsObj);
            try{
                jsonObj.put(key,jsonArr);
                jsArray.put(key);
            }
            catch(JSONException error){
                error.printStackTrace();
            }

        }


        // The JSON goes as base64 so quotes in values cannot break the single-quoted script
        // arguments; the flags are sent as 'true' or 'false'.
        report(String.format("setSearchResults(\'%s\',\'%b\',\'%b\',\'%s\',\'%s\')", Base64Codec.encode(jsonObj.toString().getBytes()), nextPressed, firstSearchRequest, meta, viewId));

        // Later calls in the same search, such as paging, are no longer flagged as the first
        // request.
        firstSearchRequest = false;



    }
    /**
     * Fills the [[...]] placeholders of the script template in place; an empty template is left
     * alone.
     */
    public final void fillPlaceholders(StringBuilder htmlPageSource) {
        String emptyString = "";
        if (!htmlPageSource.toString().equals(emptyString)) {
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "languageKey"), Locale.getDefault().getLanguage());
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "countryKey"), AppUtils.getCountryCode());

            String isOnline = dataStore == null ? "false" : String.valueOf(dataStore.shouldFetchOnline());
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "isOnline"), isOnline);

            // Global values become a JavaScript statement assigning them to $.global, which relies
            // on jQuery loading before the inline script.
            String globalValueArray = new JSONObject(dataStore.getGlobalValues()).toString();
            globalValueArray = "$.global = " + globalValueArray + ";";
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "globalValueArray"), globalValueArray);

            // The selected record is inserted as script text; without a selection the placeholder
            // is removed.
            if (selection != null) {
                String objString = selection.toScript();
                AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "metaObject"), objString);
            } else {
                AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "metaObject"), "");
            }

            boolean isLogging = dataStore.isTestMode();
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "isLogging"), String.valueOf(isLogging));

            // If the package info cannot be read, the AppVersion placeholder stays in the text.
            try {
                String version = dataStore == null ? emptyString : dataStore.context.getPackageManager().getPackageInfo(dataStore.context.getPackageName(), 0).versionName;
                AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "AppVersion"), version);
            } catch (Exception error) {
                error.printStackTrace();
            }
            String configVersion = dataStore == null ? emptyString : dataStore.config.configVersion;
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "ConfigVersion"), configVersion);
            String serviceVersion = dataStore == null ? emptyString : dataStore.config.serviceVersion;
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "ServiceVersion"), serviceVersion);
            String systemVersion = Build.VERSION.RELEASE;
            AppUtils.replaceAllInBuilder(htmlPageSource, String.format("[[%s]]", "SystemVersion"), systemVersion);

        }

    }



    /**
     * Called by the page with a meta object id. It finds the first non-select view containing this
     * one that shows that object type and opens a new item in it on the UI thread; if none
     * matches, nothing opens.
     */
    @JavascriptInterface
    public void addSublistElement(String meta) {


        DataRepository dm = this.dataStore;
        ViewDefinition viewDef = null;

        if (dm != null && config != null) {
            ArrayList<ViewDefinition> list = (ArrayList<ViewDefinition>) dm.findViewsContaining(config.id);
            if (list.size() != 0) {
                for (ViewDefinition listView : list) {
                    if (listView.viewType != ViewDefinition.ViewType.SELECTLIST
                            && listView.viewType != ViewDefinition.ViewType.SELECTLISTMULTI
                            && listView.viewType != ViewDefinition.ViewType.SEARCHSELECT
                            && listView.viewType != ViewDefinition.ViewType.SEARCHSELECTMULTI
                            && listView.viewType != ViewDefinition.ViewType.EXTSEARCHSELECT
                            && listView.viewType != ViewDefinition.ViewType.EXTSEARCHSELECTMULTI) {
                        if(listView.getMetaObjectId().equals(meta)){
                            viewDef = listView;
                            break;
                        }

                    }
                }
            }

        }

        ViewDefinition finalViewDef = viewDef;
        ((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {

            openItem(finalViewDef);
        });

    }
    /**
     * Creates a blank new record for the given view and opens it through the navigator.
     * Foreign-key fields are prefilled with the current searchParams and all other fields with "".
     * The record is flagged new, cached and modifiable.
     */
    public final void openItem(ViewDefinition viewDef){
        if(viewDef != null){
            MetaObject2 newItem = new MetaObject2();
            newItem.IsCached = true;
            newItem.metaObjectId = viewDef.getMetaObjectId();
            DataRepository dm = this.dataStore;
            dm.loadTemplates();
            MetaObject mo = dm.templates.get(viewDef.getMetaObjectId());
            Map<String, String> values = new HashMap<>(mo.fields.size());
            for (MetaField field : mo.fields.values()) {
                if(field.foreignKey){
                    values.put(field.name, searchParams);
                }else{
                    values.put(field.name, "");
                }
            }
            newItem.dataFields = values;
            newItem.isNew = true;
            newItem.IsSynced = true;
            newItem.canModify = true;
            newItem.canDelete = mo.canDelete;

            // A new row of this fragment's own type counts toward the total used for the paging
            // numbers.
            if(viewDef.getMetaObjectId().equals(config.getMetaObjectId())){
                if(resultsInTables == null){
                    resultsInTables = (Map) new ArrayList<>();
                }
                resultsBeforeNextPage ++;

            }
            FragmentListener fragmentListener = app.getDataStore().store;
            ((FragmentNavigator) fragmentListener).onSelectItem(config, newItem, this, false);
        }
    }

    /**
     * Returns each data-field attribute of the view's field-name elements in document order; an
     * element without the attribute adds "".
     */
    public final ArrayList<String> getFieldNames(Element view){

        ArrayList<String> detailFields = new ArrayList<String>();

        try{
            Elements listFields = view.select("field-name");
            for(Element listField : listFields){
                String value = listField.attr("data-field");
                detailFields.add(value);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return detailFields;
    }

    @JavascriptInterface
    public void global(){
        // The global values reach the page as one quoted JSON string passed to getGlobalValue.
        JSONObject values = new JSONObject(dataStore.getGlobalValues());

        report(String.format("getGlobalValue(%s)", JSONObject.quote(values.toString())));

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Only the view is detached; the WebView itself stays in pageView so onCreateView can
        // attach it again.
        if(pageView != null){
            ViewGroup parent = (ViewGroup) pageView.getParent();
            if(parent != null){
                parent.removeView(pageView);
            }

        }

    }


    @JavascriptInterface
    public void addHtml(String source){
        pageSource  = source;

    }

    /**
     * Called by the page to load the next page of results: it marks the append, turns on the modes
     * whose layouts are known and increments pageNumber.
     */
    @JavascriptInterface
    public void showNext(){
        isNextPressed = true;
        HashMap<String, String> search = null;
        ObjectMapper objectMapper = new ObjectMapper(null, null, null);



        if(layoutsSearchView != null){
            searchMode = true;
            firstSearchRequest = false;
        }
        if(layoutsListView != null){
            listMode = true;
        }

        pageNumber++;
        // Offline, searchParams is parsed as a JSON map, and text that is not JSON becomes a
        // single entry under the empty key. Online, the search map stays null.
        if(dataStore.hasOfflineData(config.getMetaObjectId())){


            try {
                search = objectMapper.readValue(searchParams, new TypeReference<HashMap<String, String>>() {
                });
            }
            catch(Exception error){
                error.printStackTrace();
            }
            if(searchParams != null && search == null){
                search = new HashMap<String, String>();
                search.put("", searchParams);
            }

        }
        runSearch(search, viewId, meta, false);

    }
    /**
     * Before the first page load, scripts are queued in order; afterwards each one is evaluated on
     * the UI thread. A script reported while pageView is null is dropped.
     */
    @Override
    public void report(String outputLine) {
        if (!pageHasBeenRead) {
            javascripts.add(outputLine);
            return;
        }
        RootViewActivity currentRootViewActivity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
        currentRootViewActivity.runOnUiThread(()-> {

            if (pageView != null) {
                pageView.evaluateJavascript(outputLine, null);

            }
        });

    }

    /**
     * Called by the page with a JSON object of edited values. It fills in values the page did not
     * send, assigns a primary key and saves on the UI thread. A parse or other error is only
     * logged and nothing is saved.
     */
    @JavascriptInterface
    public void saveValues(String values) {
        try {
            ObjectMapper objectMapper = new ObjectMapper(null, null, null);
            Map<String, String> deviceValues = objectMapper.readValue(values, new TypeReference<Map<String, String>>() {});

            String test = String.valueOf(deviceValues);
            Log.d("dashface", test);

            if (!deviceValues.isEmpty()) {
                selection.isDirty = true;
            }
            DataRepository dm = this.dataStore;
            dm.loadTemplates();
            MetaObject mo = dm.templates.get(config.getMetaObjectId());
            if (selection.metaObjectId == null) {
                selection.metaObjectId = mo.name;
            }
            // Only fields that exist both on the record and in the template are handled. Key
            // values are kept unless the page sent its own. Foreign keys are always taken from the
            // record, copy fields only when missing, and for new records any non-empty stored
            // value fills a gap.
            for (String fieldKey : selection.dataFields.keySet()) {
                MetaField field = mo.fields.get(fieldKey);
                if (field == null) continue;
                if (field.keyField) {
                    String key = selection.dataFields.get(fieldKey);
                    if (!deviceValues.containsKey(fieldKey))
                        deviceValues.put(fieldKey, key);
                    if (selection.primaryKey == null) {
                        selection.primaryKey = key;
                    }
                }
                String value = selection.dataFields.get(fieldKey);
                if (field.foreignKey || (field.copyField && !deviceValues.containsKey(fieldKey))) {
                    deviceValues.put(fieldKey, value);
                }

                if (selection.isNew && !deviceValues.containsKey(fieldKey) && value != null && !value.isEmpty()) {
                    deviceValues.put(fieldKey, value);
                }

            }


            // A cached (new) record keeps a non-empty key sent by the page, otherwise it gets a
            // random UUID written to both the record and the saved values. Other records take
            // their key from the stored fields.
            if (selection.IsCached) {

                if (mo.getKeyField() != null) {
                    if (deviceValues.containsKey(mo.getKeyField().name) && deviceValues.get(mo.getKeyField()
                            .name).length() > 0) {
                        selection.primaryKey = deviceValues.get(mo.getKeyField().name);
                    } else {
                        selection.primaryKey = UUID.randomUUID().toString();
                        selection.dataFields.put(mo.getKeyField().name, selection.primaryKey);
                        deviceValues.put(mo.getKeyField().name, selection.primaryKey);
                    }
                }

            } else {
                if (mo.getKeyField() != null) {
                    selection.primaryKey = selection.dataFields.get(mo.getKeyField().name);
                }

            }


            RootViewActivity a = (RootViewActivity) DashfaceApplication.instance.currentActivity;
            a.runOnUiThread(() -> {
                DataRepository repository = this.dataStore;
                repository.loadTemplates();
                MetaObject template = repository.templates.get(config.getMetaObjectId());
                // The save shows progress and cannot be cancelled; once it completes, an instant
                // upload is scheduled.
                SaveTask saveTasks = new SaveTask(getActivity(), template, selection, config.id, deviceValues);
                saveTasks.showProgress = true;
                saveTasks.cancelable = false;
                saveTasks.completeListener = (result) -> OfflineSyncManager.scheduleInstantUpload(getContext(),dataStore);
                saveTasks.start();

            });

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Called by the page when a row is tapped. It finds the stored row with this key and opens it
     * through the navigator. The page may pass the text "null" for the view or meta id, and that
     * switches to searching every table with this fragment's own key field.
     */
    @JavascriptInterface
    public void selectRow(String primaryKey, String viewId, String metaObjectId) {


        RootViewActivity rva = (RootViewActivity) DashfaceApplication.instance.currentActivity;
        rva.runOnUiThread(() -> {

            Log.d("dashface", "SELECT ROW " + primaryKey +" " + viewId + metaObjectId);

            if (resultsInTables == null || resultsInTables.size() == 0) {
                return;
            }

            List<MetaObject2> oldRows = null;

            if(!Objects.equals(viewId, "null")){
                oldRows = resultsInTables.get(viewId);
            }


            DataRepository dm = this.dataStore;
            dm.loadTemplates();

            Map<String, MetaObject> templates = dm.templates;


            MetaObject2 matchingRow = null;

            // With a real view and meta id, only that view's rows are searched, using the given
            // template's key field.
            if (oldRows != null && oldRows.size() != 0 && !Objects.equals(metaObjectId, "null")) {


                if (templates.containsKey(metaObjectId)) {
                    MetaObject metaObject = templates.get(metaObjectId);

                    String key = metaObject.getKeyField().name;
                    for (MetaObject2 row : oldRows) {
                        if (row.dataFields != null && row.dataFields.containsKey(key) && (row.dataFields.get(key).equals(primaryKey))) {
                            matchingRow = row;
                            break;
                        }
                    }

                }
            } else {
                if (templates.containsKey(config.getMetaObjectId())) {
                    MetaObject metaObject = templates.get(config.getMetaObjectId());
                    String key = metaObject.getKeyField().name;

                    searchTables:
                    for (List<MetaObject2> rows : resultsInTables.values()) {


                        for (int i = 0; i < rows.size(); i++) {

                            if (rows.get(i).dataFields != null && rows.get(i).dataFields.containsKey(key) && (rows.get(i).dataFields.get(key).equals(primaryKey))) {
                                matchingRow = rows.get(i);
                                break searchTables;
                            }
                        }

                    }
                }

            }

            // The first match is opened; with no match nothing happens.
            if (matchingRow != null) {


                FragmentListener fragmentListener = app.getDataStore().store;
                ((FragmentNavigator) fragmentListener).onSelectItem(config, matchingRow, this, false);
            }

        });
    }
    /**
     * Starts a fresh search from page input. The text is tried as a JSON map, and otherwise
     * becomes one entry under the empty key. The search id is cleared and paging restarts at page
     * 1.
     */
    @JavascriptInterface
    public void search(String valueString){
        firstSearchRequest = true;
        searchMode = true;
        searchParams = valueString;
        HashMap<String, String> search = null;
        ObjectMapper objectMapper = new ObjectMapper(null, null, null);

        try {
            search = objectMapper.readValue(searchParams, new TypeReference<HashMap<String, String>>() {
            });
        }
        catch(Exception error){
            error.printStackTrace();
        }
        if(searchParams != null && search == null){
            search = new HashMap<>();
            search.put("", searchParams);
        }
        config.searchId = "";

        pageNumber = 1;

        runSearch(search, viewId, meta, false);

    }

    @JavascriptInterface
    public void saveButton(){
        checkRequiredFields();
    }


    /**
     * Leaves edit mode by reloading the HTML the page last stored through addHtml, which drops
     * unsaved edits.
     */
    @JavascriptInterface
    public void cancelButton(){
        if (editMode) {
            editMode = false;
            RootViewActivity ata = (RootViewActivity) DashfaceApplication.instance.currentActivity;
            ata.runOnUiThread(() -> pageView.loadDataWithBaseURL("file:///", pageSource, "text/html", "UTF-8", "about:blank"));
            getActivity().invalidateOptionsMenu();
            Log.d("dashface", "Cancel Button");

        }
    }
    /**
     * Has an effect only in edit mode, where setEditMode(false) sends the collected values to the
     * page script.
     */
    @JavascriptInterface
    public void save() {
        if (editMode) {
            setEditMode(false);
        }
    }



    /**
     * Enters edit mode once; further calls while editing do nothing.
     */
    @JavascriptInterface
    public void editButton(){
    if(editMode == false) {
        editMode = true;
        getActivity().invalidateOptionsMenu();
        setEditMode(editMode);
    }

    }
    /**
     * Blocks the calling bridge thread on a latch until the scanner returns, so the page gets the
     * result as the method's return value. An interrupt returns the value held at that moment, ""
     * if nothing arrived.
     */
    @JavascriptInterface
    public String scanBarcode() {
        final CountDownLatch latch = new CountDownLatch(1);
        ValueHolder<String> barCodeContent = new ValueHolder<>("");
        QrScanner barCodeScanner = new QrScanner();
        barCodeScanner.startScan((RootViewActivity) DashfaceApplication.instance.currentActivity, (result) -> {

            barCodeContent.value = result;
            latch.countDown();

        });
        try {
            latch.await();
        }
        catch (InterruptedException error) {
            error.printStackTrace();
        }

        return barCodeContent.value;
    }
    @Override
    public WebScriptingController getController() {
        return null;
    }

    /**
     * Sets the initial state before any lifecycle call: empty script queue and result map, all
     * modes off, page 1, empty search text and the read gate closed.
     */
    public WebViewFragment() {
        javascripts = new ArrayList<>();
        listMode = false;
        searchMode = false;
        detailMode = false;
        resultsInTables = new HashMap<>();
        pageNumber = 1;
        viewId = null;
        meta = null;


        firstSearchRequest = false;
        searchParams = "";


        addAllowed = false;
        pageHasBeenRead = false;
        fieldsWithValues = new JSONObject();
        isNextPressed = false;

    }
}
