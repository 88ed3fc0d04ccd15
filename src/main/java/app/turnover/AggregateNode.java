/*
 * Represents a server-side aggregate in the turnover menu and drives its offline sync.
 * parseAggregates turns a "LoadAggregatesResult" response into nodes whose properties map feeds
 * the UI, and offline aggregates also get a message with the last sync time from the sync table.
 * During a sync the node serves as the MenuEntryListener of the nodes it loads. Each onCollapse
 * for a TurnoverNode counts one loaded node, reports progress to syncListeners and starts a
 * SyncTask. That task's onPostExecute loads the non-leaf children in turn until syncedCount
 * reaches innerTreeNodeCount, then records the sync time and calls onDone.
 */
package app.turnover;

import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.enums.DlcStatus;
import app.offline.sync.OfflineSyncManager;
import ui.callbacks.Countable;
import ui.callbacks.MenuEntry;
import ui.callbacks.MenuEntryListener;
import ui.callbacks.ProgressListener;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class AggregateNode extends TurnoverNode implements Countable, MenuEntryListener {

    public boolean offlineAggregate;
    /**
     * Number of nodes a full sync must load: it is the divisor of the progress percentage and the
     * target syncedCount must reach to finish.
     */
    public int innerTreeNodeCount;
    public Map<String, Object> properties;
    public String id;
    /**
     * Nodes loaded in the current sync; set back to 0 after a completed sync and in reset.
     */
    public int syncedCount;
    /**
     * Receive onProgress for each loaded node and onDone on completion or reset; null entries are
     * removed while iterating.
     */
    public List<ProgressListener> syncListeners;

    /**
     * Copies the map, so later changes to the caller's map don't reach properties. The fields come
     * from the lowercase keys that parseAggregates writes, and a missing key keeps the default; a
     * value of another type makes the cast throw ClassCastException.
     */
    public AggregateNode(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);

        Object value;
        if ((value = properties.get("id")) != null) id = (String)value;
        if ((value = properties.get("isOfflineAggregate")) != null) offlineAggregate = (Boolean)value;
        if ((value = properties.get("innerTreeNodeCount")) != null) innerTreeNodeCount = (Integer)value;

        status = DlcStatus.DLC_Status_New;
    }

    @Override
    public int count() {
        return properties.get("sequence") != null? ((Number)properties.get("sequence")).intValue(): 0;
    }

    /**
     * Returns null for a null result or a missing "LoadAggregatesResult", and an empty list when
     * that list holds only empty entries.
     */
    public static List<AggregateNode> parseAggregates(Map<String, Object> result) {
        if (result == null) return null;
        List<AggregateNode> aggregateNodes = null;
        List<Object> list;
        if ((list = (List)result.get("LoadAggregatesResult")) != null) {
            aggregateNodes = new ArrayList<>();
            ListIterator<Object> li = list.listIterator();
            while (li.hasNext()) {
                Map<String, Object> aggregate = ((Map<String, Object>) li.next());
                if (aggregate.size() == 0) continue;
                Map<String, Object> properties = new HashMap<>();
                // The no-argument constructor does not set status to DLC_Status_New, unlike the
                // map constructor.
                AggregateNode aggregateNode = new AggregateNode();
                Object value;

                // The server's capitalised keys are copied into properties under the lowercase
                // names the map constructor reads.
                if ((value = aggregate.get("Id")) != null) {
                    aggregateNode.id = (String)value;
                    properties.put("id", value);
                }
                if ((value = aggregate.get("Name")) != null) properties.put("title", value);
                if ((value = aggregate.get("Subname")) != null) properties.put("tabBarItemTitle", value);
                if ((value = aggregate.get("NavBarImageURL")) != null) properties.put("tabBarImageURL", value);
                if ((value = aggregate.get("Sequence")) != null) {
                    properties.put("sequence", ((Number) value).intValue());
                    ((Number) value).intValue();
                }
                // Casts unbox directly, so a value of another type throws ClassCastException.
                if ((value = aggregate.get("IsOfflineAggregate")) != null) aggregateNode.offlineAggregate = (boolean)value;
                if ((value = aggregate.get("InnerTreeNodeCount")) != null) aggregateNode.innerTreeNodeCount = (int)value;

                properties.put("isOfflineAggregate", aggregateNode.offlineAggregate);
                properties.put("innerTreeNodeCount", aggregateNode.innerTreeNodeCount);

                // Offline aggregates get a two-line message: the node count, then the last sync
                // time.
                if (aggregateNode.offlineAggregate) {
                    String message = DashfaceApplication.instance.getString(R.string.offline_aggregations, aggregateNode.innerTreeNodeCount);
                    // read the time of the last sync of this aggregate, "-" if it was never synced
                    SQLiteDatabase database = OfflineSyncManager.database;
                    // Opens the shared database first if it is not open, because queryString reads
                    // through OfflineSyncManager.
                    if (database == null || !database.isOpen()) {
                        OfflineSyncManager.openDatabase();
                    }
                    // This row is written by SyncTask.onPostExecute when a sync completes.
                    String lastSync = OfflineSyncManager.queryString("SELECT timestamp FROM sync WHERE turnoverId= ?", new String[]{aggregateNode.id});
                    if (lastSync == null) {
                        lastSync = "-";
                    }
                    String lastSyncTimestamp = DashfaceApplication.instance.getString(R.string.last_update, lastSync);
                    aggregateNode.message = String.format("%s\n%s", message, lastSyncTimestamp);
                }

                aggregateNode.properties = properties;
                // lastUpdate is the moment of parsing, formatted with last_update_date_format, not
                // the time of a sync.
                String lastUpdateTime = AppUtils.formatCalendar(Calendar.getInstance(), (String) aggregateNode.app.getText(R.string.last_update_date_format));
                String lastUpdate = aggregateNode.app.getString(R.string.last_update, lastUpdateTime);
                aggregateNode.properties.put("lastUpdate", lastUpdate);

                if (aggregateNode.listener != null) {
                    aggregateNode.listener.onSelect(aggregateNode);
                }

                aggregateNodes.add(aggregateNode);
            }
        }
        return aggregateNodes;
    }

    @Override
    public String getTitle() {
        return id;
    }

    @Override
    public void onSelect(MenuEntry entry) {}

    /**
     * Called when a node has been loaded: counts it, reports the progress and starts syncing it.
     * @param node the loaded node
     */
    @Override
    public void onCollapse(MenuEntry node) {
        // Entries that are not TurnoverNodes are ignored, with no count, progress or SyncTask.
        if (!(node instanceof TurnoverNode)) return;

        TurnoverNode item = (TurnoverNode)node;
        Category category = item.category;

        syncedCount++;

        // Percentage of loaded nodes, e.g. 3 of 12 gives 25.0.
        double prog = ((double)syncedCount * 100 / innerTreeNodeCount);
        message = DashfaceApplication.instance.getString(R.string.number_of_elems_synced, syncedCount, innerTreeNodeCount);
        float progressPercentage = (float) prog;
        long count = syncedCount;
        long max = innerTreeNodeCount;
        // Null listeners are dropped through the iterator, so removing them during the loop
        // doesn't throw ConcurrentModificationException.
        if (syncListeners != null) {
            for (Iterator<ProgressListener> it = syncListeners.iterator(); it.hasNext(); ) {
                ProgressListener listener = it.next();
                if (listener != null) {
                    listener.onProgress(progressPercentage, count, max);
                }
                else {
                    if (syncListeners != null && syncListeners.contains(listener)) {
                        it.remove();
                    }
                }
            }
        }

        new SyncTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category);
    }

    @Override
    public void onMove(MenuEntry parent, MenuEntry node, int position) {}
    @Override
    public void onReorder(MenuEntry parent, MenuEntry node, int position) {}
    @Override
    public void onDrop(MenuEntry parent, MenuEntry node, int position) {}

    /**
     * Stores the loaded category offline and then loads all of its non-leaf children
     */
    public class SyncTask extends AsyncTask {

        public final TurnoverNode outer;

        public SyncTask(TurnoverNode node) {
            outer = node;
        }

        @Override
        public Object doInBackground(Object[] params) {
            Category category = (Category)params[0];
            // A cancelled task saves nothing and returns null, which makes onPostExecute do
            // nothing.
            if (isCancelled()) {
                return null;
            }
            OfflineSyncManager.saveTurnover(category);
            return category;
        }

        @Override
        public void onPostExecute(Object o) {
            Category category;
            if ((category = (Category)o) != null) {
                boolean done = true;
                // Each non-leaf child is loaded through its node with this aggregate as listener,
                // which leads back to onCollapse and continues the sync branch by branch; leaf
                // children get no load of their own.
                for (Category c : category.children) {
                    if (c.isLeaf) {}
                    else {
                        TurnoverNode node = null;
                        if (outer.childrenById != null && outer.childrenById.containsKey(c.id)) {
                            node = (TurnoverNode)outer.childrenById.get(c.id);
                        }
                        node.show(DashfaceApplication.instance, DashfaceApplication.instance.getDataStore(), AggregateNode.this);
                        done = false;
                    }
                }
                // Only a category with no non-leaf children may end the sync, and only once the
                // count has reached innerTreeNodeCount; otherwise other branches are still
                // loading.
                if (done) {
                    if (syncedCount >= innerTreeNodeCount) {
                        status = DlcStatus.DLC_Status_Unchanged;
                        active = false;
                        message = DashfaceApplication.instance.getString(R.string.turnover_sync_completed, syncedCount);

                        String timestamp = AppUtils.formatCalendar(Calendar.getInstance(), DashfaceApplication.instance.getString(R.string.last_update_date_format));
                        int rowId; // don't insert new rows, on subsequent syncs, update existing row
                        String sql = "SELECT ROWID FROM sync WHERE turnoverId= ?";
                        // The value queryCount returns for the ROWID query is used as the row id:
                        // above 0 updates that row's timestamp, otherwise a new row is inserted
                        // for this aggregate.
                        if ((rowId = OfflineSyncManager.queryCount(sql, new String[] {id})) > 0) {
                            sql = "UPDATE sync SET timestamp = ? WHERE ROWID= ?";
                            OfflineSyncManager.execSql(sql, timestamp, String.valueOf(rowId));
                        }
                        else {
                            sql = "INSERT INTO sync (turnoverId, timestamp) VALUES ( ?, ? )";
                            OfflineSyncManager.execSql(sql, id, timestamp);
                        }

                        AggregateNode.this.notifyListeners();

                        // Cleared after notifying, so the next sync counts from 0.
                        syncedCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Calls onDone on each listener and removes null entries; does nothing when no list is set.
     */
    public final void notifyListeners() {
        if (syncListeners == null) return;

        for (Iterator<ProgressListener> it = syncListeners.iterator(); it.hasNext(); ) {
            ProgressListener listener = it.next();
            if (listener != null) listener.onDone();
                else {
                    if (syncListeners != null && syncListeners.contains(listener)) {
                        it.remove();
                    }
                }
        }
    }

    @Override
    public void reset() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        status = DlcStatus.DLC_Status_Unchanged;
        // Restores only the node-count line, without the last-sync line that parseAggregates adds.
        message = DashfaceApplication.instance.getString(R.string.offline_aggregations, innerTreeNodeCount);
        active = false;
        syncedCount = 0;
        notifyListeners();
    }

    /**
     * Used by parseAggregates, which fills the fields itself.
     */
    public AggregateNode() {}
}
