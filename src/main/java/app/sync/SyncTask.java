/*
 * Checks one meta object against the server before a download. runSync sends a CheckSync2 request
 * and compares the server's expected count with the local count. On a mismatch it logs, deletes
 * the reported entries, flags a local surplus when the server expects fewer objects, and resends
 * the check with resetClient set. onPostExecute aborts the sync if the request failed, logs out
 * and relaunches the app if the licence is neither valid nor awaiting an update, and otherwise
 * passes the request and the surplus flag to the listener.
 */
package app.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.enums.LicenseState;
import app.net.request.CheckSync2Request;
import app.backup.database.OfflineDatabase;
import app.backup.database.OfflineObjectWriter;
import app.backup.database.SchemaManager;
import app.offline.sync.OfflineSyncManager;

import java.util.Map;

/**
 * ASYNC TASK
 * Prüft Anzahl Daten am Server
 * löscht ggf. lokale Objekte
 */
public class SyncTask extends AsyncTask<Void, Void, Object>
{
    public final DataRepository database;
    public final MetaObject downloadModel;
    public final boolean fullSync;
    public final SyncResultListener listener;

    /**
     * Written only by runSync on the background thread and read in onPostExecute.
     */
    public boolean localSurplus;

    public SyncTask(DataRepository database, MetaObject downloadModel, boolean fullSync, SyncResultListener listener) {
        this.database = database;
        this.downloadModel = downloadModel;
        this.fullSync = fullSync;
        this.listener = listener;
    }

    /**
     * pendingEntries maps an object key to the meta object id used by the shared store.
     * Offline-capable models delete from their own table and ignore that value.
     */
    public final void removeObjects(Map<String, String> pendingEntries){
        OfflineObjectWriter writer = new OfflineObjectWriter(database);

        for (String key : pendingEntries.keySet()) {
            String customerKey = pendingEntries.get(key);

            if(downloadModel.isOfflineCapable()){
                writer.deleteObject(downloadModel, key);
            }else{
                OfflineSyncManager.deleteOfflineObject(customerKey, key);
            }
        }
    }

    public Object runSync() {

        CheckSync2Request sync = new CheckSync2Request(database);
        sync.metaObjectId = downloadModel.metaObjectId;
        // A full sync asks the server to reset the client state from the first request onward.
        sync.resetClient = fullSync;
        sync.sendCheckSync2();

        // On failure the request is returned as is, so onPostExecute finds the exception and
        // aborts.
        if (sync.result instanceof Exception) {

            return sync;
        } else {

            if(downloadModel.isOfflineCapable()){
                // The start time of the last download sync, or 0 if none is stored.
                long startMillis = PreferenceManager.getDefaultSharedPreferences(database.context).getLong("LastDownloadSync_StartDate", 0L);

                OfflineDatabase dm = new SchemaManager(database);

                int originCount = dm.queryForInt(String.format("SELECT count(*) FROM [%s] WHERE isClientCreated = 0", downloadModel.name), null);
                // The server's expected count is changed + unchanged + pending entries. For
                // example, 10 + 80 + 5 gives 95.
                int changeCount = sync.changed + sync.unchanged;
                int newCount = sync.pendingEntries.size();

                int targetCount = changeCount + newCount;
                // A target of 0 never triggers the reset path, whatever the local count.
                if (targetCount > 0 && targetCount != originCount) {
                    String countQuery = String.format("SELECT count(*) FROM [%s] WHERE isClientCreated = 0 AND dashfaceChanged <= ?", downloadModel.name);
                    // Counts server-origin rows not modified since the last download started. If
                    // there are none, no reset happens.
                    int localCount = dm.queryForInt(countQuery, new String[]{String.valueOf(startMillis)});

                    if(localCount > 0){
                        String info = String.format("Daten werden vom Service neu geladen. Vorhandene Objekte behalten. LocalObjects: %s, targetObjects: %s)", localCount, targetCount);
                        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "SanityCheck", info, null);

                        removeObjects(sync.pendingEntries);

                        // A surplus means the server expects fewer objects than exist locally. For
                        // example, a target of 95 against 100 local objects.
                        if(targetCount < localCount){
                            localSurplus = true;
                        }

                        // Resending with resetClient set refreshes the request's results, which
                        // are then handled by the removeObjects call after this branch.
                        sync.resetClient = true;
                        sync.sendCheckSync2();
                    }
                }
            }else {
                // In the shared store, only objects not marked new count, and unlike the
                // offline-capable path there is no time filter.
                int localCount = OfflineSyncManager.queryCount("SELECT count(*) as anzahl FROM offlineObject WHERE metaObjectId = ? AND isNew = 0", new String[]{downloadModel.metaObjectId});

                int changeCount = sync.changed + sync.unchanged;
                int newCount = sync.pendingEntries.size();

                int targetCount = changeCount + newCount;
                if (targetCount > 0 && targetCount != localCount) {

                    String info = String.format("Daten werden vom Service neu geladen. Vorhandene Objekte behalten. LocalObjects: %s, targetObjects: %s)", localCount, targetCount);
                    DatabaseLogger.getInstance().writeLog(LogLevel.Info, "SanityCheck", info, null);

                    removeObjects(sync.pendingEntries);

                    if(targetCount < localCount){
                        localSurplus = true;
                    }

                    sync.resetClient = true;
                    sync.sendCheckSync2();
                }
            }

            // Runs after every successful check, including when the counts matched.
            removeObjects(sync.pendingEntries);
        }

        return sync;
    }

    @Override
    public Object doInBackground(Void... params) {
        return runSync();
    }

    @Override
    public void onPostExecute(Object result) {
        CheckSync2Request sync = (CheckSync2Request) result;
        // A failed request is checked first, so the licence state is only examined after a
        // successful request.
        if (sync.result instanceof Exception) {
            // Request nicht erfolgreich durchgeführt
            OfflineSyncManager.abortSync(database.context);
        } else if (sync.licenseStatus != LicenseState.LicenseValid && sync.licenseStatus != LicenseState.LicenseUpdateRequested) {
            // Lizenz nicht mehr gültig - User abmelden
            DatabaseLogger.getInstance().writeLog(LogLevel.Info, "SYNC", "Sync wird abgebrochen, Benutzer abgemeldet - keine Lizenz", null);

            // The sync is aborted and the shared store closed before the app is restarted.
            OfflineSyncManager.abortSync(database.context);
            OfflineSyncManager.closeDatabase();

            // Relaunches the app's launch activity in a new, cleared task, passing the expiry flag
            // and the server's message.
            Intent i = DashfaceApplication.instance.getBaseContext().getPackageManager().getLaunchIntentForPackage(DashfaceApplication.instance.getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("LicenseExpired", true);
            i.putExtra("Message", sync.message);
            DashfaceApplication.instance.startActivity(i);
        } else if (listener != null) {
            listener.onSyncResult(sync, downloadModel.metaObjectId, localSurplus);
        }
    }
}
