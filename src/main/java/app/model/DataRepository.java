/*
 * Holds the app's shared model and keeps templates, view definitions and aggregations in memory,
 * reading each lazily from archive files in the app's files directory. It also decides, from the
 * offline mode and the useCache preference, whether data should be fetched online, and runs
 * searches on a background AsyncTask that hands result pages to a delegate fragment. loadTemplates
 * and loadViews fill maps keyed by id on first use, so most lookups call the loader first.
 * Per-view search results are cached in memory under a lock and written to disk on a separate
 * thread. The static instance field exposes the repository to code without a reference.
 */
package app.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.ui.GroupedItems;
import app.ui.OfflineSettings;
import app.ui.ResultTable;
import app.ui.RowList;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.WebViewFragment;
import app.aggregation2.BinaryDetailRow;
import app.aggregation2.DetailRow;
import app.backup.database.SearchDao;
import ui.callbacks.FragmentListener;
import ui.callbacks.ListListener;
import app.logging.LoggedStatement;
import app.turnover.AggregateNode;
import app.util.AppUtils;
import app.util.ValueHolder;

import app.util.JsonException;
import app.util.JsonUtil;

import app.offline.sync.OfflineSyncManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataRepository {
    /**
     * In the no-argument constructor this is the application object itself, which is also stored
     * in app.
     */
    public final Context context;
    public final CredentialStore config;

    /**
     * Views without parent ids, filled by setViews. A non-null value is what loadViews treats as
     * "already loaded".
     */
    public List<ViewDefinition> rootViews;
    public Map<String, ViewDefinition> views;
    /**
     * Keyed by metaObjectId. loadTemplates treats a null or empty map as not loaded and reads the
     * archive again.
     */
    public Map<String, MetaObject> templates;

    public FragmentListener store;

    //Aggregated Values
    public List<AggregateNode> aggregations;
    /**
     * Index by node id that addAggregation uses to drop duplicates. It and aggregations stay null
     * until getAggregations runs.
     */
    public Map<String,AggregateNode> aggregationsByKey;

    public DashfaceApplication app;


    public CredentialStore.LicenseState settings;
    public boolean initialized;
    /**
     * Cached results per view id. This stays null until the background read in the no-argument
     * constructor finishes, and the context constructor never sets it, so caching is a no-op until
     * then.
     */
    public Map<String,List<MetaObject2>> searchResults;

    /**
     * Guards both the put of a new entry and the copy of the map that is written to disk, so the
     * writer never copies a map in mid-update.
     */
    private final Object searchCacheLock = new Object();

    /**
     * Filled once by getGlobalValues from the globalvalue table.
     */
    public Map<String,String> globalValues;

    /**
     * Set by every no-argument construction, but by the context constructor only when no instance
     * exists yet.
     */
    public static DataRepository instance;

    /**
     * The search cache is read on its own thread so construction does not wait on file I/O.
     * Callers that check searchResults for null simply skip caching until the read completes.
     */
    public DataRepository() {
        context = app = DashfaceApplication.instance;
        instance = this;
        config = new CredentialStore(context);

        // Try to read stored values
        new Thread( () -> {
            GroupedItems items = (GroupedItems) AppUtils.readObjectFromFile(context, "searchCache.archive", GroupedItems.class.getName());
            searchResults = (items != null) ? items.groups : new HashMap<>();
        }).start();
    }

    /**
     * app stays null here, so every offline-mode check builds a new OfflineSettings from this
     * context.
     */
    public DataRepository(Context context) {
        if (instance == null) {
            instance = this;
        }
        this.context = context;
        config = new CredentialStore(context);
    }

    // Aggregation Helper
    public void addAggregation(AggregateNode node) {
        if (aggregationsByKey.containsKey(node.id)) {
            return;
        }
        aggregations.add(node);
        aggregationsByKey.put(node.id, node);
    }

    /**
     * Returns true as soon as any loaded template is flagged as an offline object. It returns
     * false when there are no templates or none is flagged.
     */
    public boolean hasAvailableTemplates() {
        loadTemplates();
        if (templates == null) {
            return false;
        }
        Set<String> keys = templates.keySet();
        for (String key : keys) {
            MetaObject mo = templates.get(key);
            if (mo.isOfflineObject) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the name of the template's key field. The map is read without calling loadTemplates,
     * so templates must already be loaded.
     */
    public String getTemplateTitle(String metaObjectId) {
        if (metaObjectId == null) {
            return null;
        }
        MetaObject mo = templates.get(metaObjectId);
        if (mo != null) {
            return mo.getKeyField().name;
        }
        return null;
    }

    /**
     * The whole URL is lowercased before the replacement, so a configured ".../Service.svc"
     * becomes ".../service.svc" and then ".../StreamService.svc". Every other part of the URL also
     * stays lowercase.
     */
    public String getStreamServiceUrl() {
        String url = config.getServiceUrl();
        url = url.trim().toLowerCase();
        url = url.replace("service.svc", "StreamService.svc");
        return url;
    }

    /**
     * Same derivation as getStreamServiceUrl, with NotificationService.svc as the replacement
     * segment.
     */
    public String getNotificationServiceUrl() {
        String url = config.getServiceUrl();
        url = url.trim().toLowerCase();
        url = url.replace("service.svc", "NotificationService.svc");
        return url;
    }

    /**
     * In MANUALLY mode and in any mode other than AUTOMATIC, the result is just shouldFetchOnline.
     * In AUTOMATIC mode the template must also not be flagged offline. For example, in AUTOMATIC
     * mode an offline template gives false whatever the cache setting is.
     */
    public boolean isUsableOffline(String metaObjectId) {
        OfflineSettings settings;
        if (app != null) {
            settings = app.getSyncHelper();
        } else {
            settings = new OfflineSettings(context);
        }

        loadTemplates();


        MetaObject mo;
        mo = templates.get(metaObjectId);

        if (settings.getOfflineMode()== OfflineSettings.OfflineMode.MANUALLY){
            return shouldFetchOnline();
        } else if (settings.getOfflineMode() == OfflineSettings.OfflineMode.AUTOMATIC) {
            return !mo.isOfflineObject && shouldFetchOnline();
        }

        return shouldFetchOnline();
    }

    /**
     * startSearchTask only starts a search when this returns false. An empty or unknown id falls
     * back to shouldFetchAutomatically; a known id gets the same mode-based decision as
     * isUsableOffline.
     */
    public boolean hasOfflineData(String metaObjectId) {
        if (metaObjectId == null || metaObjectId.isEmpty()) {
            return shouldFetchAutomatically();
        }

        loadTemplates();
        if (!templates.containsKey(metaObjectId)) {
            return shouldFetchAutomatically();
        }


        OfflineSettings settings;
        MetaObject mo;
        if (app != null) {
            settings = app.getSyncHelper();
        } else {
            settings = new OfflineSettings(context);
        }

        loadTemplates();

        mo = templates.get(metaObjectId);

        if (settings.getOfflineMode() == OfflineSettings.OfflineMode.MANUALLY){
            return shouldFetchOnline();
        } else if (settings.getOfflineMode() == OfflineSettings.OfflineMode.AUTOMATIC) {
            return !mo.isOfflineObject && shouldFetchOnline();
        } else {
            return shouldFetchOnline();
        }
    }

    /**
     * AUTOMATIC mode always answers false here. Every other mode defers to shouldFetchOnline.
     */
    public boolean shouldFetchAutomatically() {
        OfflineSettings settings;
        if (app != null) {
            settings = app.getSyncHelper();
        } else {
            settings = new OfflineSettings(context);
        }

        if (settings.getOfflineMode()== OfflineSettings.OfflineMode.MANUALLY){
            return shouldFetchOnline();
        } else if (settings.getOfflineMode() == OfflineSettings.OfflineMode.AUTOMATIC) {
            return false;
        } else {
            return shouldFetchOnline();
        }
    }

    /**
     * Gathers binary detail rows from every view bound to the given template. Each non-document
     * view definition is parsed as JSON, and rows are read from its "sections" list. Only rows
     * whose "class" maps exactly to BinaryDetailRow are instantiated and bound with their
     * "attributes"; all other rows are skipped. A definition that fails to parse contributes no
     * rows.
     */
    public List<BinaryDetailRow> buildRowsFor(MetaObject mo) {
        List<BinaryDetailRow> rows = new ArrayList<>();
        if (views == null) loadViews();
        if (views == null) return rows;
        if (mo == null) return rows;

        for(String key : views.keySet()){

            ViewDefinition currentView = views.get(key);
            if (currentView.getMetaObjectId() == null || !currentView.getMetaObjectId().equals(mo.metaObjectId)) {
                continue;
            }
            List<BinaryDetailRow> detailRows = new ArrayList<>();

            String definition = currentView.definition;
            // Document views and views with an empty definition are passed over, but the empty
            // per-view list is still added below.
            if (definition != null && !definition.equals("") && currentView.viewType != ViewDefinition.ViewType.DOCUMENT) {

                Map<String, Object> dict = null;
                try {
                    dict = JsonUtil.parse(currentView.definition);
                } catch (JsonException e) {
                    System.out.println("Hier gabs Probleme:" + currentView.definition);
                    e.printStackTrace();
                }

                if (dict != null) {

                    //Hole Inhalte des Dictionarys
                    List<Map> sections = (List<Map>) dict.get("sections");
                    if (sections != null) {

                        // The label lets a failed row instantiation abandon all remaining sections
                        // of this view. Rows already collected for the view are still kept by the
                        // addAll after the loop.
                        sectionLoop:
                        for (Map section : sections) {
                            if (section == null) {
                                continue;
                            }

                            List<Map> rowsFromJSON = ((List<Map>) section.get("rows"));

                            if (rowsFromJSON == null) {
                                continue;
                            }


                            for (Map row : rowsFromJSON) {
                                if (row != null) {
                                    String rowClass = ((String) row.get("class"));


                                    //Bind new DetailRow
                                    BinaryDetailRow detailRow = null;
                                    try {
                                        Class clazz = DetailRow.getRowClassMap().get(rowClass);
                                        // Subclasses and other registered row classes fail this
                                        // identity test and are skipped with continue.
                                        if (clazz != null && clazz == BinaryDetailRow.class) {
                                            detailRow = (BinaryDetailRow) clazz.newInstance();
                                        } else continue;
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InstantiationException e) {
                                        e.printStackTrace();
                                    }

                                    // detailRow can only be null here when newInstance threw one
                                    // of the caught exceptions.
                                    if (detailRow == null) {
                                        break sectionLoop;
                                    }
                                    detailRow.bindFields((Map) row.get("attributes"));
                                    detailRows.add(detailRow);
                                }
                            }
                        }
                    }
                }


            }
            rows.addAll(detailRows);
        }

        return rows;
    }

    /**
     * Loads lazily, and only once: after the first call aggregations is non-null even if the
     * archive was missing, so the file is never read again. Null entries are skipped, and repeated
     * ids are dropped by addAggregation.
     */
    public List<AggregateNode> getAggregations() {
        if (aggregations == null) {
            aggregations = new ArrayList<>();
            aggregationsByKey = new HashMap<>();

            // Try to read stored values
            RowList rows = (RowList) AppUtils.readObjectFromFile(context, "aggregations.archive", RowList.class.getName());
            if (rows != null) {
                for (int i = 0; i < rows.rows.size(); i++) {
                    Map<String,Object> node = rows.rows.get(i);
                    if (node == null) {
                        continue;
                    }
                    addAggregation(new AggregateNode(node));
                }
            }
        }
        return aggregations;
    }

    /**
     * Collects the templates flagged as offline objects, sorted by name.
     */
    public List<SyncState> getDownloadedTemplates() {
        List<SyncState> list = new ArrayList<>();

        loadTemplates();
        for (String key : templates.keySet()) {
            loadTemplates();
            MetaObject metaObject = templates.get(key);
            if (metaObject.isOfflineObject) {
                list.add(metaObject);
            }
        }
        // Names are compared case-sensitively in natural String order.
        Collections.sort(list, (o1, o2) -> ((MetaObject) o1).name.compareTo(((MetaObject) o2).name));
        return list;
    }

    /**
     * Searches in hash-map iteration order. When several templates share a name, which of them is
     * returned is not defined.
     */
    public MetaObject findTemplateByName(final String name) {
        loadTemplates();
        for(MetaObject o : templates.values()) {
            if (o.name.equals(name)) {
                return o;
            }
        }
        return null;
    }

    /**
     * The candidates come from getViewsOfTypes in ascending resultCount order, so the first view
     * whose template id matches (ignoring case) is the one with the lowest sequence under
     * documentType.
     */
    public ViewDefinition findView(String documentType, String templateID, ViewDefinition.ViewType ... viewTypes) {
        // Find a view of the given types below documentType that refers to the template
        List<ViewDefinition> gefiltert = getViewsOfTypes(documentType, viewTypes);


        List<ViewDefinition> returnList = new ArrayList<ViewDefinition>();
        for (ViewDefinition aktuelleView : gefiltert) {
            if (aktuelleView.getMetaObjectId() != null && aktuelleView.getMetaObjectId().equalsIgnoreCase(templateID)) {
                returnList.add(aktuelleView);
            }

        }

        if (returnList.size() > 0) {
            return returnList.get(0);
        }

        return null;
    }

    /**
     * Returns the result's value for the template's key field. It returns null for a null result,
     * an unknown template or an absent field. templates must already be loaded.
     */
    public String getSearchValue(MetaObject2 result, String metaObjectId) {
        if (result == null) {
            return null;
        }

        final MetaObject template = templates.get(metaObjectId);
        if (template != null) {
            final String key = template.getKeyField().name;
            return result.dataFields.get(key);
        }
        return null;
    }

    /**
     * Keeps the children of documentType whose view type is one of the given types, in the order
     * findViewsContaining sorted them.
     */
    public List<ViewDefinition> getViewsOfTypes(String documentType, ViewDefinition.ViewType ... viewdefTypes) {
        List<ViewDefinition.ViewType> passenTypen = Arrays.asList(viewdefTypes);
        List<ViewDefinition> gefunden = findViewsContaining(documentType);
        List<ViewDefinition> gefiltert = new ArrayList<ViewDefinition>();

        for (ViewDefinition aktuelleView : gefunden) {
            if (passenTypen.contains(aktuelleView.viewType)) {
                gefiltert.add(aktuelleView);
            }
        }

        return gefiltert;
    }

    /**
     * Synchronized so that background search tasks and the UI thread cannot load at the same time.
     * Loading has two steps: the template definitions, then the stored download progress applied
     * on top of them. If the archive is missing or empty, the map stays empty, so every later call
     * tries the read again.
     */
    public final synchronized void loadTemplates() {
        if (templates != null && templates.size() > 0) {
            return;
        }

        templates = new HashMap<>();
        List<Map<String,Object>> templatesJson = new ArrayList<Map<String,Object>>();

        ObjectMapper archiveStore = new ObjectMapper(null, null, null);

        try {
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, "dataTemplates.archive"); //$NON-NLS-1$

            // When reading fails, templatesJson stays the empty list, so no templates are set.
            templatesJson= archiveStore.readValue(new File(filepath), new TypeReference<List<Map<String,Object>>>() {});

        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (templatesJson.size() > 0) {
            List<MetaObject> list = new ArrayList<>(templatesJson.size());
            for(int i = 0; i < templatesJson.size(); i++) {
                MetaObject obj = new MetaObject(templatesJson.get(i));
                list.add(obj);
                obj.rawData = null;
            }

            setTemplates(list);
        }

        if (templates == null) {
            return;
        }

        // Apply the stored sync state to the loaded templates
        List<Map<String,Object>> templatesSyncState = new ArrayList<Map<String,Object>>();

        ObjectMapper archiveStore2 = new ObjectMapper(null, null, null);

        try {
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, "dataTemplateSyncstate.archive"); //$NON-NLS-1$

            //Prüfe File
            File file = new File(filepath);

            // Without a sync-state file the templates stay loaded but carry no download progress.
            if (!file.exists()) {
                return;
            }

            templatesSyncState= archiveStore2.readValue(file, new TemplateListLoader(this));

        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (templatesSyncState.size() > 0) {

            for(int i = 0; i < templatesSyncState.size(); i++) {
                String metaObjectId = (String) templatesSyncState.get(i).get("metaObjectId");

                // Skip sync states of templates that are no longer known
                if(templates.containsKey(metaObjectId)) {
                    MetaObject mT = templates.get(metaObjectId);
                    Map<String,Object> syncState = templatesSyncState.get(i);
                    // The casts expect Integer values; a missing key leaves the field null.
                    mT.dlcCurrentPacket = (Integer) syncState.get("dlcCurrentPacket");
                    mT.dlcCurrentSave = (Integer) syncState.get("dlcCurrentSave");
                    mT.dlcNumPackets = (Integer) syncState.get("dlcNumPackets");
                    // a sync that skips the check downloads the packets that the stored check counted
                    if (mT.dlcNumPackets != null) mT.pageCount = mT.dlcNumPackets;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final void loadViews() {
        // Loads only once, because rootViews becomes non-null even if both reads fail, so a failed
        // load is not retried. The JSON file metaViews.json is tried first. The serialized
        // metaViews.archive is used only when that read left viewsJson null.
        if (rootViews != null) return;
        rootViews = new ArrayList<>();
        views = new HashMap<>();
        List<Map<String,Object>> viewsJson = null;

        ObjectMapper archiveStore = new ObjectMapper(null, null, null);

        try {
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, "metaViews.json"); //$NON-NLS-1$
            viewsJson= archiveStore.readValue(new File(filepath), new ObjectListLoader(this));

        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (viewsJson == null) {
            ResultTable tab = (ResultTable) AppUtils.readObjectFromFile(context, "metaViews.archive", ResultTable.class.getName());
            if (tab != null) {
                viewsJson = tab.rows;
            }
        }

        if (viewsJson != null) {
            int len = viewsJson.size();
            if (len > 0) {
                List<ViewDefinition> list = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    list.add(new ViewDefinition(viewsJson.get(i)));
                }
                setViews(list);
            }
        }
    }

    /**
     * Writes each template's rawData map as one list entry, replacing the previous archive file.
     * rawData is cleared on each template afterwards.
     */
    public void saveTemplates() {
        Collection<MetaObject> templatesJson = templates.values();
        List<Map<String, Object>> processedTemplates = new ArrayList<>();

        for (MetaObject mo : templatesJson) {
            processedTemplates.add(mo.rawData);
            mo.rawData = null;
        }

        ObjectMapper archiveStore = new ObjectMapper(null, null, null);
        try {
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, "dataTemplates.archive"); //$NON-NLS-1$ //$NON-NLS-2$
            archiveStore.writeValue(new File(filepath), processedTemplates);
        } catch (JsonGenerationException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the complete list of views.
     */
    public void setViews(List<ViewDefinition> valesList) {
        // The existing list and map are cleared rather than replaced, so other references to them
        // see the new contents.
        if (rootViews == null) {
            rootViews = new ArrayList<>();
        } else {
            rootViews.clear();
        }

        if (views == null) {
            views = new HashMap<>();
        } else {
            views.clear();
        }

        for (ViewDefinition vd : valesList) {
            // A view with no parent ids is a root. The contains check keeps a view equal to one
            // already added from appearing twice, and a later view with the same id replaces the
            // earlier one in the map.
            if (vd.parentIds.size() == 0) {
                if (!rootViews.contains(vd)) {
                    rootViews.add(vd);
                }
            }
            views.put(vd.id, vd);
        }
    }

    /**
     * Clears the existing map in place. A null list leaves it empty, and for duplicate
     * metaObjectIds the last template wins.
     */
    public void setTemplates(final List<MetaObject> templates) {
        if (this.templates == null) {
            this.templates = new HashMap<>();
        } else {
            this.templates.clear();
        }
        if (templates == null) {
            return;
        }
        for (MetaObject mo : templates) {
            this.templates.put(mo.metaObjectId, mo);
        }
    }

    /**
     * Returns the children of viewID sorted by a per-view order number that is stored in each
     * view's shared resultCount field. The number is the parentSequenceNos entry at the matching
     * parent index, or sequenceNo when that entry is zero or less or no sequence numbers exist.
     * For example, parentIds [A, B] with parentSequenceNos [3, 0] queried for B yields 0, so
     * sequenceNo is used. Only the first matching parent counts. The method does not load views
     * itself.
     */
    public List<ViewDefinition> findViewsContaining(String viewID) {
        List<ViewDefinition> parentedViews = new ArrayList<ViewDefinition>();
        if (views == null) {
            return parentedViews;
        }
        for (ViewDefinition viewDefinition : views.values()) {
            if (viewDefinition.parentIds.size() == 0) {
                continue;
            } else {
                int resultCountForThis = 0;
                for (int i = 0; i < viewDefinition.parentIds.size(); i++) {
                    if (viewDefinition.parentIds.get(i).equals(viewID)) {
                        parentedViews.add(viewDefinition);
                        if (viewDefinition.parentSequenceNos.size() > 0) {
                            resultCountForThis = viewDefinition.parentSequenceNos.get(i);
                        }
                        if (resultCountForThis <= 0) {
                            resultCountForThis = viewDefinition.sequenceNo;
                        }
                        viewDefinition.resultCount = resultCountForThis;
                        break;
                    }
                }
            }
        }
        Collections.sort(parentedViews, (o1, o2) -> {
            if (o1.resultCount < o2.resultCount) {
                return -1;
            } else if (o1.resultCount > o2.resultCount) {
                return 1;
            } else {
                return 0;
            }
        });
        return parentedViews;
    }

    /**
     * Does nothing until the cache map exists. Each call rewrites the whole cache file from a copy
     * of the map taken under the lock.
     */
    public void cacheSearchResults(List<MetaObject2> list, String viewId) {
        if (this.searchResults == null) {
            return;
        }
        synchronized (searchCacheLock) {
            searchResults.put(viewId, list);
        }

        new Thread( () -> {
            synchronized (searchCacheLock) {
                AppUtils.writeObjectToFile("searchCache.archive", new GroupedItems(new HashMap<>(searchResults)));
            }
        }).start();
    }

    /**
     * Runs on the thread pool executor, so several searches can run in parallel.
     */
    public void startSearchTask(Map<String, String> searchField, String template, String viewId, String viewTitle, int page, Object delegate) {
        if (!hasOfflineData(template)) {
            (new SearchTask(searchField, template, viewId, viewTitle, page, delegate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * commit writes the preference synchronously; isCacheSettingEnabled reads it back.
     */
    public void setUseCache(boolean useCache) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("useCache", useCache);
        prefs.commit();
    }

    /**
     * Returns null when the view has no cached entry or the cache has not been read yet.
     */
    public List<MetaObject2> getSearchResults(String viewId) {
        if (searchResults != null && searchResults.containsKey(viewId)) {
            return searchResults.get(viewId);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public class SearchTask extends AsyncTask<Void, Void, List<MetaObject2>> {
        final public Map<String, String> searchField;
        final public String template;
        final public String viewId;
        final public Object delegate;
        final public int page;

        /**
         * Created in onPreExecute; onPostExecute relies on it being set.
         */
        public Handler handler;
        public Runnable showDialogRunnable;
        /**
         * Only set if the delayed runnable actually ran.
         */
        public ProgressDialog progressDialog;

        public SearchTask(Map<String, String> searchField, String template, String viewId, String viewTitle, int page, Object delegate) {
            this.searchField = searchField;
            this.template = template;
            this.viewId = viewId;
            this.page = page;
            this.delegate = delegate;
        }

        @Override
        public List<MetaObject2> doInBackground(Void... params) {
            String searchFieldString = OfflineSyncManager.concatValues(searchField);
            loadViews();
            ViewDefinition currentView = views.containsKey(viewId) ? views.get(viewId) : null;

            if (template == null || template.isEmpty()) {

                List<MetaObject2> result = new ArrayList<>();

                List<ViewDefinition> definitions = getViewsOfTypes(viewId, ViewDefinition.ViewType.DETAIL, ViewDefinition.ViewType.DETAIL_WITH_LIST, ViewDefinition.ViewType.VIEWLIST);

                // Sums the hit counts across all child views. Templates that are not offline add
                // nothing, because their count stays 0.
                resultCount.value = 0;
                for (ViewDefinition viewDefinition : definitions) {
                    ValueHolder<Integer> count = new ValueHolder<>(0);
                    loadTemplates();
                    MetaObject template = templates.get(viewDefinition.getMetaObjectId());
                    // Each search uses SearchDao when the template is offline-capable and
                    // OfflineSyncManager otherwise.
                    if (template.isOfflineObject) {
                        List<MetaObject2> viewResult;
                        if (template.isOfflineCapable()) {
                            viewResult = new SearchDao(DashfaceApplication.instance.getDataStore()).search(searchField, viewId, template, page, false, count);
                        } else {
                            viewResult = OfflineSyncManager.searchOfflineObjects(searchField, viewDefinition.getMetaObjectId(), viewId, template, page, template.numResults, count);
                        }

                        if (viewResult != null) {

                            // Use the key field's value as primary key
                            for (MetaObject2 result2 : viewResult) {
                                // The key field's value becomes the primary key only when the row
                                // contains that field.
                                String keyField = template.getKeyField().name;
                                if (result2.dataFields.containsKey(keyField)) {
                                    result2.primaryKey = result2.dataFields.get(keyField);
                                }
                            }

                            result.addAll(viewResult);
                        }
                    }
                    resultCount.value += count.value;
                }

                if (currentView != null) {
                    currentView.totalElems = resultCount.value;
                    currentView.page = page;
                }

                deliverResults(result);
                return result;
            }

            loadTemplates();
            MetaObject templ = templates.get(template);
            MetaField searchFieldObj = null;
            if (templ != null) {
                searchFieldObj = templ.getKeyField();
            }

            // Already cached -- do nothing
            if (currentView != null && page > 1 && currentView.page == page) {
                return null;
            }

            if (templ != null && templ.isOfflineObject) {
                // A fresh holder is filled by the search. deliverResults and onPostExecute read
                // their count from it.
                resultCount = new ValueHolder<>(0);

                List<MetaObject2> list;
                if (templ.isOfflineCapable()) {
                    list = new SearchDao(DataRepository.this).search(searchField, viewId, templ, page, false, resultCount);
                } else {
                    list = OfflineSyncManager.searchOfflineObjects(searchField, template, viewId, templ, page, templ.numResults, resultCount);
                }

                // Checked after the search, so a cancelled task or an unknown view discards the
                // results without changing any view state.
                if (!active || currentView == null) {
                    return null;
                }

                currentView.totalElems = resultCount.value;
                if (templ.numResults > 0) {
                    // For example, 45 hits with numResults 20 gives ceil(2.25) = 3 pages. A page
                    // size of 0 or less counts as a single page.
                    currentView.total = (int) Math.ceil((float) resultCount.value/templ.numResults);
                } else {
                    currentView.total = 1;
                }
                currentView.page = page;
                deliverResults(list);
                return list;
            }

            List<MetaObject2> searchResult = null;
            if (searchFieldObj!=null) {
                // Without a known template key field, searchResult stays null, so nothing is
                // delivered, but the view's paging is still updated.
                searchResult = OfflineSyncManager.searchCachedResults(template, viewId, searchFieldString, page, searchFieldObj.name);
            }

            if (currentView == null) {
                return null;
            }
            currentView.total = getPageCount(searchFieldString, template, viewId);
            currentView.page = page;
            deliverResults(searchResult);
            return searchResult;
        }

        /**
         * Called from doInBackground on the worker thread. Only SearchMetaFragment2 delegates
         * receive data here, together with the hit count. Other delegates get their data in
         * onPostExecute.
         */
        public final void deliverResults(List<MetaObject2> results) {
            if (active) {
                if (results != null) {
                    if (delegate instanceof SearchMetaFragment2) {
                        ((ListListener) delegate).onList(results, resultCount!=null?resultCount.value:0);
                    }
                }
            }
        }

        @Override
        public void onPostExecute(List<MetaObject2> result) {
            // Runs on the UI thread. A SearchMetaFragment2 already has its data, so it gets null,
            // null as a completion signal. A WebViewFragment gets the full list with the count,
            // and any other delegate is cast to ListListener. The pending dialog runnable is
            // always removed, so searches that finish within the delay show no dialog.
            if (result != null) {
                if (active) {
                    if (delegate instanceof SearchMetaFragment2) {
                        ((ListListener)delegate).onList(null, null);
                    } else if (delegate instanceof WebViewFragment) {
                        ((WebViewFragment) delegate).showResults(result, viewId, template, resultCount!=null?resultCount.value:0);
                    } else {
                        ((ListListener)delegate).onList(result, null);
                    }
                }
            }
            handler.removeCallbacks(showDialogRunnable);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onCancelled() {
            System.out.println("cancelled Task");
            // Stops deliveries from deliverResults and discards results on the offline-template
            // path of doInBackground.
            active = false;
        }

        public ValueHolder<Integer> resultCount = new ValueHolder<>(0);
        /**
         * volatile because onCancelled writes it on the UI thread while doInBackground reads it on
         * the worker thread.
         */
        public volatile boolean active = true;

        @Override
        public void onPreExecute() {
            // Skipped if the task was already cancelled. Dismissing the dialog or pressing its
            // cancel button cancels the task with interruption. Any failure to build or show the
            // dialog is printed and ignored.
            showDialogRunnable = () -> {
                if (isCancelled()) {
                    return;
                }

                try {
                    progressDialog = new ProgressDialog(((RootViewActivity)DashfaceApplication.instance.currentActivity));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(dialog -> { cancel(true);});
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DashfaceApplication.instance.getString(android.R.string.cancel),
                            (dialog, which) -> { cancel(true);});
                    progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.searching));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            // Show dialog, if search takes longer than short delay
            handler = new Handler();
            // A 100 ms delay keeps the dialog from flashing for quick searches.
            handler.postDelayed(showDialogRunnable, 100L);
        }
    }

    /**
     * Counts the cached rows for the view and search key, then converts that count to pages using
     * the template's page size. For example, 45 rows with numResults 20 gives 3 pages. It returns
     * 0 for an unknown template and 1 when numResults is 0 or less. The statement is closed before
     * the template lookup.
     */
    public int getPageCount(String query, String templId, String viewId) {
        final LoggedStatement statement = new LoggedStatement(
                DataRepository.instance, OfflineSyncManager.database,
                "SELECT count(*) FROM searchresult WHERE metaViewId=? AND searchKey=?");
        statement.bindString(1, viewId);
        statement.bindString(2, query);

        int count = (int)statement.queryLong();
        statement.statement.close();

        final MetaObject mo = templates.get(templId);
        if (mo == null) {
            return 0;
        }

        int pages;
        if (mo.numResults > 0) {
            pages = (int) Math.ceil((float) count / mo.numResults);
        } else {
            pages = 1;
        }
        return pages;
    }

    public boolean shouldFetchOnline() {
        // True only when the useCache preference is off and defaultEnabled is still true.
        return !isCacheSettingEnabled() && defaultEnabled;
    }

    public boolean isCacheSettingEnabled() {
        // The preference defaults to false when it has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useCache", false);
    }

    public boolean isTestMode() {
        return DashfaceApplication.instance.connected || config.clientLoggingEnabled;
    }

    /**
     * Setting this to false makes shouldFetchOnline false regardless of the cache preference.
     */
    public boolean defaultEnabled = true;

    /**
     * Opens or migrates the database first if it is closed. If the query fails, the partly filled
     * local map is returned without being cached, so the next call queries again. For a duplicated
     * key the last row read wins.
     */
    public Map<String,String> getGlobalValues() {
        if (globalValues == null) {
            Map<String,String> globalValues = new HashMap<>();
            if (OfflineSyncManager.database == null || !OfflineSyncManager.database.isOpen()) {
                OfflineSyncManager.openOrMigrateDatabase();
            }
            Cursor cursor = null;
            try {
                cursor = OfflineSyncManager.queryCursor("SELECT key, value FROM globalvalue", null);
                while (cursor.moveToNext()) {
                    globalValues.put(cursor.getString(0), cursor.getString(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return globalValues;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            this.globalValues = globalValues;
        }
        return globalValues;
    }
}
