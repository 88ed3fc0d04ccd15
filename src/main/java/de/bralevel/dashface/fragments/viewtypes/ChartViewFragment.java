/*
 * Shows a chart in a WebView page (chartview.html from the app assets) and feeds it data through
 * `javascript:` URLs, while the page calls back through the "Android" bridge. `onResume` and
 * configuration changes reload the page. Each finished load first pushes the chart definition, key
 * field name and locale separators. Then it either replays the cached `searchResults` (when
 * `reloadPending` is set) or starts a `SearchTask`. `loadChart2` accepts a result list and formats
 * and stores it. `refreshSearchResults` then sends each item to the page before `loadChart()`
 * draws it. The flags `pageLoaded` and `reloadPending` decide which page loads run this setup.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.aggregation.ChartItemsListener;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.navigation.FragmentNavigator;
import app.scripting.WebScriptingController;
import app.mobile.client.task.search.SearchTask;
import app.util.Base64Codec;
import app.offline.sync.OfflineSyncManager;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ChartViewFragment extends ContentFragment {

    /**
     * True once a page load has done the full setup; while true and no reload is pending, later
     * `onPageFinished` calls return early. Reset by `onPause` and by a chart click.
     */
    public boolean pageLoaded = false;
    /**
     * Set by `onConfigurationChanged` so the next page load replays the cached results instead of
     * starting a new search.
     */
    public boolean reloadPending = false;

    @BindView(R.id.seekBar)
    public SeekBar seekBar;
    public TextView titleView;
    public WebView webView;

    /**
     * Last result list passed to `loadChart2`, stored as a copy; also used to resolve clicked
     * chart objects back to items.
     */
    public List<MetaObject2> searchResults;

    public int loadMode;
    /**
     * When non-null, it is passed as the only search parameter; otherwise the search gets an empty
     * parameter map.
     */
    public String filterValue;

    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a config, the bare layout is returned with nothing bound. `webView` then stays
        // null, which `onResume` checks for.
        View view = inflater.inflate(R.layout.chart_view_fragment, container, false);

        if (config == null) {
            return view;
        }

        ButterKnife.bind(this, view);

        titleView = view.findViewById(R.id.title);
        webView = view.findViewById(R.id.webview);

        // Colour 0 is fully transparent, so the fragment background shows through the chart page.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setPadding(0, 0, 0, 0);
        // Exposes this fragment's `@JavascriptInterface` methods to page scripts as the global
        // object `Android`.
        webView.addJavascriptInterface(this, "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished: " + url);

                // Loads of `javascript:` URLs also end here and must not rerun the setup. A repeat
                // load of the page is skipped unless a reload was requested.
                if (url.contains("javascript") || (!reloadPending && pageLoaded)) {
                    System.out.print(pageLoaded);
                    return;
                }

                // The page can finish loading after the fragment has been hidden or its view
                // destroyed; then nothing is sent.
                if(!ChartViewFragment.this.isVisible() || ChartViewFragment.this.getView() == null) {
                    return;
                }

                pageLoaded = true;
                // `config.definition` is inserted unquoted, so it must be a JSON (JavaScript)
                // literal; it is also parsed as a `JSONObject` further down.
                String jsonSetDefinition = String.format("javascript:setDefinition(%s)", config.definition);
                webView.loadUrl(jsonSetDefinition);

                DataRepository store = DashfaceApplication.instance.getDataStore();
                store.loadTemplates();

                // Looks up the template for this config's object type; its key field name lets the
                // page report clicks by key value.
                MetaObject metaObject = store.templates.get(config.getMetaObjectId());
                MetaField primaryKey = metaObject.getKeyField();

                String primaryKeyData = String.format("javascript:setKeyFieldName(\"%s\")", primaryKey.name);

                webView.loadUrl(primaryKeyData);

                // Separators come from the default locale. For example, in a German locale the
                // page receives "," as the decimal symbol and "." as the thousands symbol.
                char decimalSymbol = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                String decimalFormat = String.format("javascript:setDecimalSymbol(\"%s\");", decimalSymbol);
                webView.loadUrl(decimalFormat);

                char groupingSymbol = DecimalFormatSymbols.getInstance().getGroupingSeparator();
                String groupingFormat = String.format("javascript:setThousandSymbol(\"%s\");", groupingSymbol);
                webView.loadUrl(groupingFormat);

                // After a rotation the data is already cached, so it is resent without a new
                // search.
                if (reloadPending) {
                    reloadPending = false;
                    refreshSearchResults();
                    webView.loadUrl("javascript:loadChart()");
                    return;
                }

                config.searchId = "";
                loadMode = 1;

                Map<String, String> params = null;
                if (filterValue != null) {
                    params = new HashMap<String, String>();
                    params.put("", filterValue);
                }

                if (params == null)
                    params = new HashMap<>();

                // The search runs asynchronously; its results reach the fragment through the
                // `ChartItemsListener` built with this fragment.
                SearchTask searchTask = new SearchTask(ChartViewFragment.this.getActivity(), params, config, loadMode);
                searchTask.listener = new ChartItemsListener(ChartViewFragment.this);
                searchTask.start();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar position is forwarded unchanged as the chart width value.
                String script = String.format("javascript:setWidth(%d)", progress);
                webView.loadUrl(script);
            }
        });

        try {
            JSONObject definition = new JSONObject(config.definition);
            int chartViewType = definition.getInt("ChartViewType");

            // The seek bar is only kept visible for chart view types 2 and 3. If the definition
            // cannot be parsed, it stays visible.
            if (!(chartViewType == 2 || chartViewType == 3)) {
                seekBar.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public WebScriptingController getController() {
        return null;
    }

    /**
     * Called by the page script; no action is taken.
     */
    @JavascriptInterface
    public void onChartLoaded() {
    }

    @JavascriptInterface
    public void onChartObjectClicked(final String objectValue) {

        // JavaScript bridge calls arrive on a WebView background thread, so the lookup and
        // navigation are moved onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing this makes the page's next load do the full setup again, for example
                // after returning from the selected item.
                pageLoaded = false;

                MetaObject2 metaObject = null;

                // `objectValue` is compared with each item's key field value; the first match
                // wins. If nothing matches, or there are no results, `onSelectItem` is called with
                // a null object.
                if (searchResults != null && searchResults.size() != 0) {

                    DataRepository store = DashfaceApplication.instance.getDataStore();
                    store.loadTemplates();

                    MetaObject metaObject1 = store.templates.get(config.getMetaObjectId());
                    MetaField primaryKey = metaObject1.getKeyField();
                    String keyField = primaryKey.name;

                    if (!keyField.equals("")) {
                        for (MetaObject2 object : searchResults) {
                            if (object.dataFields != null && object.dataFields.containsKey(keyField) && object.dataFields.get(keyField).equals(objectValue)) {
                                metaObject = object;
                                break;
                            }
                        }
                    }
                }

                ((FragmentNavigator) DashfaceApplication.instance.getDataStore().store).onSelectItem(config, metaObject, ChartViewFragment.this, false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("onConfigurationChanged");

        reloadPending = true;
        // The page is reloaded after a 50 ms delay. Because `reloadPending` is already set,
        // `onPageFinished` then replays the cached results.
        new Handler().postDelayed(() -> webView.loadUrl("file:///android_asset/charts/chartview.html"), 50L);
    }

    @Override
    public void onPause() {
        // Ensures that the page load started in `onResume` runs the full setup instead of being
        // skipped.
        pageLoaded = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.loadUrl("file:///android_asset/charts/chartview.html");
        }
    }

    /**
     * Takes a raw result list, rewrites selection-type values into display text in place, stores a
     * copy in the fragment and tells the page to draw it. `loadMode` is not read here.
     */
    public static void loadChart2(ChartViewFragment fragment, List items, int loadMode) {
        // Only results of a top-level config (one without parent ids) are cached globally under
        // the config id.
        if (fragment.config.parentIds.size() == 0) {
            DataRepository store = DashfaceApplication.instance.getDataStore(); // update the global datastore
            store.cacheSearchResults((List<MetaObject2>) items, fragment.config.id); // update the global datastore
        }

        DataRepository store = DashfaceApplication.instance.getDataStore();
        store.loadTemplates();

        MetaObject metaObject = store.templates.get(fragment.config.getMetaObjectId());
        MetaField primaryData = metaObject.getKeyField();

        // Collects the fields of type SELECT or METAOPTION, whose stored values are replaced by
        // `formatValue` output below.
        HashMap<String, MetaField> metaDataMap = new HashMap<>();
        for (MetaField field : metaObject.fields.values()) {
            if (field.fieldType == MetaField.FieldType.SELECT || field.fieldType == MetaField.FieldType.METAOPTION) {
                metaDataMap.put(field.name, field);
            }
        }

        for (int i = 0; i < items.size(); i++) {
            MetaObject2 object = (MetaObject2) items.get(i);

            // Copies the key field's value into `primaryKey` before any reformatting below, so it
            // holds the raw key.
            object.primaryKey = object.dataFields.get(primaryData.name);

            for (String key : object.dataFields.keySet()) {
                if (metaDataMap.containsKey(key)) {
                    MetaField metaData = metaDataMap.get(key);
                    String formattedValue = metaData.formatValue(object.dataFields.get(key));

                    // Only existing keys are overwritten, so the map's key set does not change
                    // during this iteration.
                    object.dataFields.put(key, formattedValue);
                }
            }

        }

        fragment.searchResults = new ArrayList<>(items);
        fragment.refreshSearchResults();
        // Must follow `refreshSearchResults` so the page has all items before it draws the chart.
        fragment.webView.loadUrl("javascript:loadChart()");
    }

    /**
     * Sends every cached result to the page as `addSearchResultItem(index, base64)`. It also sets
     * the title from the first result. Does nothing until `loadChart2` has stored results.
     */
    public final void refreshSearchResults() {
        if (searchResults == null)
            return;

        DataRepository store = DashfaceApplication.instance.getDataStore();
        store.loadTemplates();
        MetaObject metaObject = store.templates.get(config.getMetaObjectId());

        if (searchResults.size() > 0) {
            titleView.setText(config.buildText(metaObject, searchResults.get(0).dataFields));
        }

        for (int i = 0; i < searchResults.size(); i++) {
            MetaObject2 metaObject2 = searchResults.get(i);

            JSONObject newJSONString = new JSONObject();

            // Builds one JSON object with an entry for every field of the template, taking values
            // from the item's `dataFields`.
            for(MetaField metaField : metaObject.fields.values()) {
                try {
                    String value = metaObject2.dataFields.get(metaField.name);

                    if (value == null) {
                        // With Android's `JSONObject`, putting a null value removes the key, so
                        // missing fields are simply absent from the object.
                        newJSONString.put(metaField.name, null);
                        continue;
                    }

                    // numeric non-key fields are exported as numbers
                    if (!metaField.keyField && metaField.fieldType.ordinal() == 7) {

                        // For these fields, an empty string is kept as an empty string instead of
                        // being parsed.
                        if (value.equals("")) {
                            newJSONString.put(metaField.name, "");
                            continue;
                        }

                        // Parsing uses the default locale. For example, "1.234,5" under a German
                        // locale becomes 1234.5. The parser reads a leading number and ignores
                        // trailing text.
                        NumberFormat numberFormatter = java.text.NumberFormat.getInstance(Locale.getDefault());

                        Number number = null;
                        try {
                            number = numberFormatter.parse(value);
                        } catch (ParseException e) {
                            // An unparsable value falls through and is exported as its original
                            // string.
                            number = null;
                        }

                        if (number != null) {
                            double doubleValue = number.doubleValue();

                            newJSONString.put(metaField.name, doubleValue);
                            continue;
                        }
                    }

                    // If any `put` throws, the exception is swallowed and only that field is left
                    // out.
                    newJSONString.put(metaField.name, value);
                } catch (Exception ignored) {
                }

            }

            String JSONString = newJSONString.toString();
            // Wraps the field object with the item's flags. `syncState` is replaced by 2 while an
            // offline sync is running.
            String stringFormat = String.format(
                    "{\"metaObjectId\" : \"%s\", \"isNew\" : %s," +
                            "\"isDeleted\" : %s, \"canDelete\" : %s, " +
                            "\"canModify\" : %s, \"dataFields\" : %s, " +
                            "\"syncState\" : %d}",
                    metaObject2.metaObjectId,
                    String.valueOf(metaObject2.isNew),
                    String.valueOf(metaObject2.isDeleted),
                    String.valueOf(metaObject2.canDelete),
                    String.valueOf(metaObject2.canModify),
                    JSONString,
                    OfflineSyncManager.isSyncRunning(DashfaceApplication.instance) ? 2 : metaObject2.syncState);

            // The JSON is Base64-encoded so quotes and other special characters in values cannot
            // break the JavaScript string literal in the URL.
            byte[] base64Data = stringFormat.getBytes();
            String encodedValue = Base64Codec.encode(base64Data);

            stringFormat = String.format(Locale.getDefault(), "javascript:addSearchResultItem(%d,\"%s\")", i, encodedValue);
            webView.loadUrl(stringFormat);
        }
    }
}
