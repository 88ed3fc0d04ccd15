/*
 * Represents one turnover category as a menu entry and loads it either online or from the offline
 * store. show either starts a LoadTask or loads the category offline and binds it at once. The
 * LoadTask posts a request with start and reference dates, builds a Category tree with sorted data
 * points from the response and then binds it. In both cases the listener's onCollapse follows the
 * bind. bind keeps children and childrenById in step with the category: a RootNode for the
 * category itself and a ChildNode for each child, reusing existing nodes by id and removing those
 * whose ids vanished.
 */
package app.turnover;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.SyncState;
import app.net.request.TransferRequest;
import app.offline.sync.OfflineSyncManager;
import ui.callbacks.MenuEntry;
import ui.callbacks.MenuEntryListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class TurnoverNode extends SyncState implements MenuEntry {

    public final DashfaceApplication app = DashfaceApplication.instance;
    public Category category;
    public AsyncTask loadTask;
    public MenuEntryListener listener;
    /**
     * Both collections must hold the same nodes; bind adds and removes them in pairs, keyed by
     * getTitle.
     */
    public final List<MenuEntry> children = new LinkedList<>();
    public final Map<String, MenuEntry> childrenById = new HashMap<>();

    public TurnoverNode() {
        app.getDataStore();
    }

    @Override
    public void bind(Category category, MenuEntryListener observer) {
        this.category = category;

        // Every existing node starts as a removal candidate and is struck off once its category
        // appears again.
        List<MenuEntry> toRemove = new LinkedList<>(children);
        List<Category> child = new LinkedList<>(category.children);
        // put the category itself in front of its children, so that a node is created for it as well
        child.add(0, category);
        int indexOfChild;
        for (Category c : child) {
            MenuEntry n;
            if ((n = childrenById.get(c.id)) != null) {
                // node already exists: rebind it
                n.bind(c, null);
                toRemove.remove(n);
                // The observer gets onDrop with the index of a rebound node, onReorder for a newly
                // appended node and onMove for a removed one.
                if ((indexOfChild = children.indexOf(n)) != -1)
                    if (observer != null)
                        observer.onDrop(this, n, indexOfChild);
            }
            else {
                if (c == category) {
                    // The category's own entry gets a RootNode that shares this node's Category
                    // object.
                    n = new RootNode(this.category);
                } else {
                    n = new ChildNode(c);
                }
                // New nodes are appended, e.g. with 3 existing nodes the new one gets index 3.
                int index = children.size();
                children.add(index, n);
                childrenById.put(n.getTitle(), n);
                if (observer != null) observer.onReorder(this, n, index);
            }
        }
        // remove nodes whose categories are no longer present
        for (MenuEntry node : toRemove) {
            indexOfChild = children.indexOf(node);
            if (indexOfChild != -1) {
                // remove from both children list and id map
                children.remove(indexOfChild);
                childrenById.remove(node.getTitle());
                if (observer != null) observer.onMove(this, node, indexOfChild);
            }
        }
    }

    /**
     * Returns the id of the bound category, or null if no category is bound.
     */
    @Override
    public String getTitle() {
        return category != null? category.id: null;
    }

    /**
     * A node counts as leaf if no category is bound or its category is a leaf.
     */
    public boolean isLeaf() {
        return category == null || category.isLeaf;
    }

    /**
     * Loads the node's category, either online through a LoadTask or from the offline store,
     * binds it and reports it to the given MenuEntryListener.
     */
    @Override
    public void show(Context context, DataRepository dataRepository, MenuEntryListener observer) {
        listener = observer;

        // Online, both dates are at 12:00 GMT on the 1st of the fiscal begin month: the start uses
        // the "rightYear" year and the reference uses the "leftYear" year.
        if (dataRepository.shouldFetchOnline()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int yearsToCompare = Integer.parseInt(prefs.getString("rightYear", "2019"));
            int rightYear = Integer.parseInt(prefs.getString("leftYear", "2020"));
            int beginFiscalYear = Integer.parseInt(prefs.getString("beginFiscalYear", "0"));

            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // set leaves the milliseconds as they were, but the division by 1000 drops them.
            date.set(yearsToCompare, /*month = */beginFiscalYear, /*day = */1, /*hour = */12, /*minutes = */0, /*seconds = */0);
            long startDate = date.getTimeInMillis() / 1000; // seconds since Jan 1st, 1970 (UTC)

            Calendar ref = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            ref.set(rightYear, /*month = */beginFiscalYear, /*day = */1, /*hour = */12, /*minutes = */0, /*seconds = */0);
            long refDate = ref.getTimeInMillis() / 1000;

            loadTask = new LoadTask(dataRepository, context, this, observer, startDate, refDate);

            // Runs on the thread pool, so several loads, as in an aggregate sync, can proceed in
            // parallel.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else {
            String turnoverId = getTitle();
            // If nothing is stored offline, the node stays unbound and the observer is not called.
            Category category = OfflineSyncManager.loadTurnover(turnoverId, true);
            if (category != null) {
                this.bind(category, observer);
                // observer must be non-null here; as in LoadTask.onPostExecute, onCollapse follows
                // the bind.
                observer.onCollapse(this);
            }
        }
    }

    @Override
    public List<MenuEntry> getChildren() {
        return children;
    }

    public class LoadTask extends AsyncTask<Void, Integer, Object> {

        public final MenuEntry node;
        public final MenuEntryListener listener;
        public final Context context;
        public final TransferRequest req;
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        public ProgressDialog dialog;

        public LoadTask(DataRepository dataRepository, Context context, MenuEntry node, MenuEntryListener listener, long startDate, long refDate) {
            this.context = context;
            this.node = node;
            this.listener = listener;
            req = new TransferRequest(dataRepository, node);
            // start and reference dates are kept as request properties
            req.bytesDone = (int)startDate;
            req.bytesTotal = (int)refDate;
        }

        @Override
        public Object doInBackground(Void... args) {
            // A JSONException while filling params is only logged, and the request is still
            // posted.
            try {
                req.params.put("userId", req.app.config.userId);
                req.params.put("maxDepth", "1");
                req.params.put("rootId", req.mode.getTitle());
                req.params.put("startDate", String.valueOf(req.bytesDone));
                req.params.put("refDate", String.valueOf(req.bytesTotal));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            req.post(req.app.config.getServiceUrl(), "iphone/datanode", 0);
            Object data = req.result;
            Category rootCat = null;

            // Any result other than a Map yields null, so onPostExecute binds nothing.
            if (data instanceof Map) {
                Map<String, Object> result = (Map)data;

                if (result != null) {
                    String rootElement;
                    Map<String, Object> _rootElement;
                    // the categories are found either below "UpdateNamedRootNodeResult"
                    // or below "UpdateDataNodeResult"
                    if (!result.containsKey(rootElement = "UpdateNamedRootNodeResult")) {
                        rootElement = "UpdateDataNodeResult";
                    }
                    _rootElement = (Map<String, Object>)result.get(rootElement);

                    List<Object> list;
                    list = (List)_rootElement.get("Categories");
                    ListIterator<Object> li = list.listIterator();
                    while (li.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>)li.next();
                        List<Object> dataPoints = (List<Object>)map.get("ElementArray");
                        Category category = new Category();
                        category.id = (String)map.get("Id");
                        category.parentId = (String)map.get("ParentId");
                        category.name = (String)map.get("Name");
                        // Sequence and IsLeaf are unboxed directly, so a missing value throws
                        // NullPointerException.
                        category.sequence = (Integer)map.get("Sequence");

                        category.children = new ArrayList<>();
                        category.dataPoints = new ArrayList<>();

                        category.isLeaf = (boolean)map.get("IsLeaf");

                        // the first category is the root, every further one is attached to its parent
                        if (rootCat == null) {
                            rootCat = category;
                        }
                        else {
                            // A parent must appear earlier in the list, since findById searches
                            // only the tree built so far.
                            category.parent = Category.findById(rootCat, category.parentId);
                            category.parent.hasChildren = true;
                            category.parent.children.add(category);
                        }

                        ListIterator<Object> mli = dataPoints.listIterator();
                        while (mli.hasNext()) {
                            Map<String, Object> pointMap = (Map<String, Object>)mli.next();
                            // Empty point entries are skipped.
                            if (pointMap.size() == 0) continue;

                            DataPoint point = new DataPoint();
                            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                            // Date is seconds since 1970 UTC; adding them to a GMT calendar set to
                            // 0 gives the point's time, e.g. 86400 lands one day after the epoch.
                            int timestamp = (Integer) pointMap.get("Date");
                            date.setTimeInMillis(0L);
                            date.add(Calendar.SECOND, timestamp);
                            point.date = date;

                            String dataSetId = (String) pointMap.get("DataSetId");
                            // The value is parsed as-is first; on failure a decimal comma is
                            // replaced, so "12,5" becomes 12.5.
                            try {
                                point.value = Double.parseDouble((String) pointMap.get("DataValue"));
                            } catch (Exception e) {
                                point.value = Double.parseDouble(((String) pointMap.get("DataValue")).replace(',', '.'));
                            }

                            category.dataPoints.add(point);
                        }

                        // Sorted by date, which sumValues relies on when it takes the first
                        // months.
                        Collections.sort(category.dataPoints);
                    }
                }
            }

            return rootCat;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Binding and onCollapse run on the main thread after loading; a null result only
            // dismisses the dialog.
            if (o != null && o instanceof Category) {
                this.node.bind((Category)o, listener);
                listener.onCollapse(this.node);
            }
            dialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            // The dialog is cancelable, and cancelling it cancels the task with interruption.
            dialog = new ProgressDialog(context);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoadTask.this.cancel(true);
                }
            });
            dialog.setMessage(context.getText(R.string.searching));
        }
    }

}
