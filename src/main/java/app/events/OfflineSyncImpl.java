/*
 * Runs an offline synchronization: it uploads locally queued record changes to the service and, in
 * the background variant, then starts the download sync of each configured template and offline
 * aggregation. startBackgroundSync does the whole run on its own thread, while startSync does only
 * the upload on the caller's thread. Both fill the shared fields, checking and setting the running
 * flag under LOCK. Uploads go one entry at a time through processUploadQueue, whose synchronous
 * requests report back into handleUploadResult, and that method finds its entry through
 * currentIndex. A cancel broadcast sets cancelled, which every loop polls, and finishSync always
 * does the closing cleanup, notification and broadcast.
 */
package app.events;

import app.offline.sync.OfflineSyncManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.infonova.ifas.R;

import app.ui.OfflineSettings;
import app.sync.ModelLoadTask;
import app.sync.SyncResultListener;
import app.sync.ModelCallback;
import app.sync.SyncCountListener;
import app.sync.DataCallback;
import app.sync.RequestTask;
import app.model.enums.DlcStatus;
import app.download.binary.TransferDatabase;
import app.download.binary.DownloadItem;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.upload.UploadManager;
import f.a.a.m2.sync.PingTask;
import app.util.AppUtils;
import app.model.SyncState;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.SaveResult;
import app.turnover.AggregateNode;
import app.net.request.BaseRequest;
import app.net.request.DeleteRequest;
import app.net.request.SaveRequest;
import app.net.request.VoidRequest;
import app.backup.database.OfflineDatabase;
import app.backup.database.OfflineObjectWriter;
import app.backup.database.SchemaManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the upload and download callback interfaces so that request tasks and template syncs
 * report back to the same instance whose fields hold the progress of the current run.
 */
public class OfflineSyncImpl implements SyncResultListener, SyncCountListener, ModelCallback, DataCallback {

  /**
   * Replaced at the start of each run; isConnectionAllowed and finishSync read it, so a start
   * method must have run before either is called.
   */
  public OfflineSettings networkSettings;
  /**
   * Fresh repository per run; its context is used for every preference, broadcast and notification
   * call in this class.
   */
  public DataRepository session;

  /**
   * Keyed by the primary key of an upload entry. The value is the server message, "Network
   * failed", or an empty string for an entry skipped because it references a failed record; only
   * non-empty values trigger the notification.
   */
  public Map<String, String> errorMessages;
  /**
   * Maps a record's primary key before a successful save to the key it has afterwards, e.g.
   * "local1" -> "srv9", so later failed entries can have references rewritten.
   */
  public Map<String, String> idMapping;

  /**
   * Only startSync sets this here; while it is false, finishSync runs the post-download steps
   * (database check, index creation, date stamp).
   */
  public boolean syncStarted;
  /**
   * Chooses, per template, between startDownload (with a check step) and startSync directly.
   */
  public boolean skipCheckSync;
  /**
   * True when no offline objects existed at the start; used as the initial flag for templates that
   * are not offline-capable.
   */
  public boolean initialLoad;

  /**
   * Order matters: handleUploadResult looks up the entry at currentIndex, so entries must not move
   * while the upload loop runs.
   */
  public List<MetaObject2> uploadQueue;
  /**
   * Templates first, then offline aggregations; progress positions are computed from this order.
   */
  public ArrayList<SyncState> syncItems;

  public EnabledListener listener;

  /**
   * Static, so the check-and-set of the running flag is atomic across all instances, not just
   * within one.
   */
  public static final Object LOCK = new Object();

  /**
   * Written by cancelReceiver on the main thread and polled by the sync thread between steps,
   * hence volatile.
   */
  public volatile boolean cancelled;

  /**
   * Tells cancelReceiver whether the upload loop is active; if it is, the sync thread calls
   * finishSync itself after the loop.
   */
  private volatile boolean uploading;

  /**
   * Index into uploadQueue during the upload, then into syncItems during the download; progress
   * shows uploadQueue.size() + currentIndex during the download phase.
   */
  public int currentIndex = 0;

  public OfflineSyncImpl(EnabledListener listener) {
    this.listener = listener;
  }

  public OfflineSyncImpl() {
  }


  /**
   * selectedItems is a JSON array of template ids that restricts which templates are downloaded;
   * null, or text that fails to parse as an array, leaves list null and so selects every
   * downloaded template.
   */
  public void startBackgroundSync(final Context context, final String selectedItems, final boolean skipCheckSync) {
    (new Thread(() -> {
      ArrayList<String> list = null;

      if (selectedItems != null) {
        try {
          JSONArray jsArray = new JSONArray(selectedItems);
          list = new ArrayList<>();
          for (int i = 0; i < jsArray.length(); i++) {
            list.add(jsArray.get(i).toString());
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // The running check and setSyncRunning(true) sit in one block, so two concurrent starts
      // cannot both pass the check.
      synchronized (LOCK) {
        if (OfflineSyncManager.isSyncRunning(context)) {
          Log.i("SYNC", "Sync called while another sync is running - returning...");

          if (session != null && session.isTestMode()) {
            DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Sync called while another sync is running - returning...", null);
          }

          // Reports true to the listener here, whereas startSync reports false in the same
          // situation.
          if (listener != null)
            listener.onEnabledChanged(true);

          return;
        }

        if (session != null)
          session = null;

        if (networkSettings != null)
          networkSettings = null;

        session = new DataRepository(context);
        networkSettings = new OfflineSettings(session.context);

        this.skipCheckSync = skipCheckSync;

        errorMessages = new HashMap<>();
        idMapping = new HashMap<>();

        // Saves the new empty map, so errors stored by a previous run are cleared before anything
        // uploads.
        OfflineSyncManager.saveUploadErrorDictionary(this.errorMessages, session.context);

        Log.i("OfflineSyncImpl", "Beginning network synchronization");

        // Check connection parameters. If connection does not meet the requirements,
        // sync quits.
        if (!this.isConnectionAllowed()) {
          Log.i("SYNC", "Verbindungsvoraussetzungen f\u00fcr Synchronisation nicht erf\u00fcllt. Sync wird abgebrochen...");

          if (session.isTestMode())
            DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Verbindungsvoraussetzungen f\u00fcr Synchronisation nicht erf\u00fcllt. Sync wird abgebrochen...", null);

          OfflineSyncManager.finishSync(false, session.context, "");
          // Passes true, which finishSync only forwards to the listener.
          this.finishSync(true);
          return;
        }

        // Set before the lock is released, so a second caller waiting on LOCK sees the run as
        // active.
        OfflineSyncManager.setSyncRunning(true, session.context);
      }

      if (session.isTestMode())
        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Synchronisation wird gestartet", null);

      // Cancel current Sync
      cancelled = false;
      // cancelled is reset before the receiver is registered, so a cancel left from an earlier run
      // cannot stop this one at its first check.
      LocalBroadcastManager.getInstance(session.context).registerReceiver(
              cancelReceiver, new IntentFilter("CANCEL_CURRENT_SYNC"));

      // Notify the activity that the sync has been started
      Intent local = new Intent("SYNC_STARTED");
      LocalBroadcastManager.getInstance(session.context).sendBroadcast(local);


      OfflineSyncManager.finishSync(true, session.context, "");

      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(session.context).edit();
      // Start time in milliseconds; only the end of a run writes the formatted date.
      editor.putLong("LastDownloadSync_StartDate", Calendar.getInstance().getTimeInMillis());
      editor.commit();


      PingTask pingExecutor = new PingTask(session, true);
      // The ping runs synchronously on this thread, and onPostExecute is called directly so that
      // result is filled before it is read.
      pingExecutor.onPostExecute(pingExecutor.ping());
      if (!pingExecutor.result) {
        Log.i("SYNC", "Service nicht erreichbar. Sync wird abgebrochen...");

        if (session.isTestMode())
          DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Service nicht erreichbar. Sync wird abgebrochen...", null);

        OfflineSyncManager.finishSync(false, session.context, "");
        this.finishSync(true);
        return;
      }

      if (uploadQueue != null) {
        // Releases the previous run's entries before the queue is replaced.
        MetaObject2.releaseAll(uploadQueue);
        uploadQueue.clear();
      }


      (new Thread(() -> {
        // Keep-alive loop: sleeps 29000 ms (10000 * 2 + 9000), then posts a ping whose third
        // argument is 90000. It ends only when finishSync clears the running flag, after at most
        // one more sleep and ping.
        while (OfflineSyncManager.isSyncRunning(session.context)) {
          Log.i("SYNC", "keepSyncAlive - Sync Running, thread sleeping");
          try {
            Thread.sleep(10000 * 2 + 9000);
            Log.i("SYNC", "keepSyncAlive - Ping Service");
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          BaseRequest pingRequest = new VoidRequest(session);
          pingRequest.post(pingRequest.app.config.getServiceUrl(), "iphone/ping", 10000 * 9);
          Log.i("SYNC", "Ping done");
        }

        Log.i("SYNC", "leaving keepSyncAlive");

      })).start();


      uploadQueue = OfflineSyncManager.getOfflineObjects(false);

      ArrayList<Integer> queueRowIds = new ArrayList<>();
      for (MetaObject2 metaObject : uploadQueue) {
        queueRowIds.add(metaObject.rowId);
      }

      // Merges save caches by rowId: with queue rowIds [3, 5] and caches for rows 5 and 8, only
      // row 8 is appended.
      ArrayList<MetaObject2> cachedObjects = OfflineSyncManager.loadSaveCaches(queueRowIds, session, false);
      for (MetaObject2 cachedObject : cachedObjects) {
        if (!queueRowIds.contains(cachedObject.rowId)) {
          uploadQueue.add(cachedObject);
        }
      }

      OfflineDatabase database = new OfflineDatabase(session);

      List<MetaObject2> queuedObjects = database.getPendingUpdates(false);
      // Pending updates are appended without a rowId check.
      uploadQueue.addAll(queuedObjects);


      initialLoad = (OfflineSyncManager.countOfflineObjects() == 0);

      // Indexes are dropped for a first full load; finishSync recreates them when syncStarted is
      // false.
      if (initialLoad)
        OfflineSyncManager.dropOfflineIndexes();

      Log.i("SYNC", "Urladung (initiale Synchronisation)? - " + initialLoad + "\n");
      Log.i("SYNC", "DeviceId: " + AppUtils.getAndroidId());
      Log.i("SYNC", "Skip CheckSync? " + skipCheckSync);
      Log.i("SYNC",
              "(Ist der Fall, wenn schon ein CheckSync ausgef\u00fchrt wurde und direkt RequestSync aufgerufen werden kann)\n");

      List<SyncState> downloadedTemplates = this.session.getDownloadedTemplates();

      syncItems = new ArrayList<>();
      // Without a selection, every downloaded template is taken; with one, only MetaObject items
      // whose id is in the list.
      if (list == null) {
        syncItems.addAll(downloadedTemplates);
      } else {
        for (SyncState item : downloadedTemplates) {
          if (item instanceof MetaObject) {
            MetaObject templateItem = (MetaObject) item;
            if (list.contains(templateItem.metaObjectId))
              syncItems.add(templateItem);
          }
        }
      }


      currentIndex = 0;

      // and aggregations
      List<AggregateNode> aggregationItems = this.session.getAggregations();
      // Aggregations follow the templates and are added only when marked offline.
      for (SyncState item : aggregationItems) {
        AggregateNode aggregateNode = (AggregateNode) item;
        if (aggregateNode.offlineAggregate)
          syncItems.add(aggregateNode);
      }

      if (this.cancelled) {
        Log.i("SYNC", "Sync cancelled - returning");

        this.finishSync(false);
        return;
      }

      // check for broken uploads
      List<DownloadItem> downloadItems = (new TransferDatabase(session)).queryByStatus(DownloadItem.State.Uploading);
      for (DownloadItem uploadItem : downloadItems) {
        if (uploadItem.status == DownloadItem.Status.Broken) {

          if (!this.isConnectionAllowed())
            break;

          UploadManager uploadManager = new UploadManager(session.context, uploadItem, true);
          uploadManager.startUploadBlocking();
        }
      }


      if (uploadQueue.size() > 0) {
        Log.i("SYNC", "Upload wird gestartet - Elemente: " + uploadQueue.size());

        // The progress total covers uploads plus download items, e.g. 4 uploads and 6 items give
        // 10.
        OfflineSyncManager.showSyncProgress(session.context, uploadQueue.size() + syncItems.size());
        uploading = true;
        this.processUploadQueue();
        uploading = false;
        if (cancelled) {
          // A cancel during the upload is finished here, because the receiver skipped finishSync
          // while uploading was true.
          this.finishSync(false);
          return;
        }
      }

      if (syncItems.size() > 0) {

       if (cancelled)
          return;

        OfflineSyncManager.showSyncProgress(session.context, uploadQueue.size() + syncItems.size());
        // syncElementAtIndex only starts each item and returns at once, so this loop starts every
        // item in turn; false or a cancel stops it early.
        for (int syncIndex = 0; syncIndex < syncItems.size(); syncIndex++) {
          currentIndex = syncIndex;

          if (!this.syncElementAtIndex(syncIndex) || cancelled)
            break;
        }


        this.finishSync(false);
        return;
      } else if (syncItems.size() == 0) {
        Log.i("SYNC", "Keine Offline-f\u00e4higen Objekte konfiguriert. Sync wird beendet");
        this.finishSync(false);
      }

    }, "dashfaceBackgroundSync")).start();
  }

  /**
   * Walks the queue in order on the calling thread. Each request is sent synchronously and its
   * task is given this instance as callback, so currentIndex must equal uploadIndex until
   * handleUploadResult has run for that entry.
   */
  public final void processUploadQueue() {
    if (this.uploadQueue == null)
      return;

    for (int uploadIndex = 0; uploadIndex < this.uploadQueue.size(); uploadIndex++) {
      this.currentIndex = uploadIndex;

      if (cancelled)
        break;

      if (!this.isConnectionAllowed()) {
        OfflineSyncManager.finishSync(false, session.context, "Verbindunsvoraussetzungen nicht erf\u00fcllt");
        // Passes true to the listener for background runs and false for startSync runs.
        this.finishSync(!syncStarted);

        OfflineSyncManager.cancelSyncNotification(session.context);
      } else {

        if (uploadQueue != null && uploadIndex < uploadQueue.size()) {
          MetaObject2 entry = uploadQueue.get(uploadIndex);

          OfflineSyncManager.showSyncProgressWithText(session.context, uploadQueue.size(), currentIndex, null);

          // Templates are reloaded for each entry before the entry's template is looked up.
          session.loadTemplates();
          MetaObject metaObject = session.templates.get(entry.metaObjectId);
          if (metaObject != null) {

            entry.loadDataFields(session, metaObject);

            // Dependency skip: if a data field holds the key of a record that already failed, this
            // entry is not sent and gets an empty message. E.g. A ("tmp1") failed and B has a
            // field "tmp1", so B is skipped, and because B's key is now in the map, C referencing
            // B is skipped as well.
            if (this.errorMessages.size() > 0) {
              boolean containsErrors = false;
              for (String testRecordId : this.errorMessages.keySet()) {

                if (entry.dataFields.containsValue(testRecordId)) {
                  containsErrors = true;
                  break;
                }
              }

              if (containsErrors) {
                this.errorMessages.put(entry.primaryKey, "");
                entry.dataFields = null;
                if (cancelled)
                  return;
                continue;
              }
            }


            if (metaObject.isOfflineCapable()) {

              // Offline-capable rows are marked for deletion after the sync, except for a new
              // entry that also has a non-new entry in the queue with the same key and template.
              boolean markForDeletion = true;
              if (entry.isNew) {

                for (MetaObject2 queuedEntry : uploadQueue) {
                  if (queuedEntry.isNew)
                    continue;

                  if (queuedEntry.primaryKey.equals(entry.primaryKey))
                    if (queuedEntry.metaObjectId.equals(entry.metaObjectId)) {
                      markForDeletion = false;
                      break;
                    }
                }

              }

              if (markForDeletion) {
                OfflineObjectWriter offlineWriter = new OfflineObjectWriter(session);
                offlineWriter.setDeleteAfterSync(metaObject, entry.primaryKey, 1);
              }

            }


            // requests run synchronously on the sync thread
            if (entry.isDeleted && !entry.isNew) {

              // Deletes are sent only for records that exist on the server; an entry both new and
              // deleted goes down the save path.
              ModelLoadTask deleteTask = new ModelLoadTask(session, entry.dataFields, entry.metaObjectId, this);
              deleteTask.model.sendDelete();
              deleteTask.onPostExecute(deleteTask.model.result);

            } else {
              // The template's key field name goes with the save so the result can carry the
              // stored key.
              String loadField = metaObject.getKeyField().name;
              RequestTask saveTask = new RequestTask(session, entry.dataFields,
                      entry.metaObjectId,
                      entry.parentId,
                      entry.isNew,
                      entry, loadField, this);
              saveTask.request.sendSave();
              saveTask.onPostExecute(saveTask.request.result);

            }

          }

        } else if (this.uploadQueue != null) {
          MetaObject2.releaseAll(this.uploadQueue);
          this.uploadQueue.clear();
        }

      }

      if (cancelled)
        return;
    }
  }

  /**
   * Synchronized on the instance. Returns false only when the run ends or is cancelled; true means
   * the item was started, not that it finished.
   */
  public final synchronized boolean syncElementAtIndex(int syncIndex) {

    Log.i("SYNC", "---------------------------\n");
    Log.i("SYNC", "SyncElementAtIndex: " + syncIndex);
    SyncState o;

    if (cancelled) {
      Log.i("SYNC", "Sync cancelled - returning");

      return false;
    }

    // Both an index past the end and a lost connection end the run here; only the lost connection
    // also reports a message to the manager.
    if (syncItems == null || syncIndex >= syncItems.size() || !isConnectionAllowed()) {

      if (!isConnectionAllowed()) {
        OfflineSyncManager.finishSync(false, session.context, "Verbindunsvoraussetzungen nicht erf\u00fcllt");
      }

      this.finishSync(false);
      return false;

    } else {
      o = syncItems.get(syncIndex);

      if (o instanceof MetaObject) {
        Log.i("SYNC", "Objekt wird verarbeitet: " + ((MetaObject) o).name + " - " + ((MetaObject) o).metaObjectId);

        try {
          // Position continues after the uploads: with 4 uploads and item index 2, progress shows
          // 6 of 4 + syncItems.size().
          OfflineSyncManager.showSyncProgressWithText(session.context, uploadQueue.size() + syncItems.size(), uploadQueue.size() + currentIndex, ((MetaObject) o).name);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (!skipCheckSync) {
          ((MetaObject) o).startDownload(session, this, true);

        } else {
          boolean isInitial;
          // An offline-capable template counts as initial when its local table has no rows; other
          // templates fall back to initialLoad.
          if (((MetaObject) o).isOfflineCapable()) {
            SchemaManager schemaManager = new SchemaManager(session);
            int count = schemaManager.countRows((MetaObject) o);
            isInitial = (count == 0);
          } else {
            isInitial = initialLoad;
          }

          ((MetaObject) o).startSync(this, session, isInitial, true, false);
        }
      }

      if (o instanceof AggregateNode) {

        // Falls back to "undefined" when the node has no title property.
        String itemName = (String) ((AggregateNode) o).properties.get("title");
        if (itemName == null) itemName = "undefined";

        OfflineSyncManager.showSyncProgressWithText(

                session.context, uploadQueue.size() + syncItems.size(), uploadQueue.size() + currentIndex, itemName);

        AggregateNode aggregateNode = (AggregateNode) o;
        aggregateNode.status = DlcStatus.DLC_Status_InProgress;

        // The stored data for this aggregation is deleted before it is reloaded.
        OfflineSyncManager.deleteTurnoverById(aggregateNode.id);

        // The node loads through an AsyncTask, which starts on the main thread.
        final DataRepository repository = session;
        // The repository is captured in a final local so the posted lambda does not read the
        // session field later, when a new run may have replaced it.
        new Handler(Looper.getMainLooper()).post(() -> aggregateNode.show(repository.context, repository, aggregateNode));


      }
    }

    return true;
  }


  /**
   * Registered through LocalBroadcastManager, so it runs on the main thread while the sync thread
   * keeps going until it next polls cancelled.
   */
  public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      OfflineSyncImpl.this.cancelled = true;

      OfflineSyncManager.finishSync(false, session.context, "Synchronisation wurde abgebrochen");

      // Reset all pending lookups
      if (session != null) {
        // Resets every template so that lookups still pending do not continue after the cancel.
        session.loadTemplates();
        for (MetaObject metaObject : session.templates.values()) {
          metaObject.reset();
        }
      }

      // While the upload loop runs, the sync thread finishes the sync itself.
      if (!uploading)
        OfflineSyncImpl.this.finishSync(false);
    }
  };

  /**
   * Manual offline mode or allowed mobile sync accept any network connection; otherwise only Wi-Fi
   * is accepted, e.g. automatic mode with mobile sync off on a cellular link returns false.
   */
  public final boolean isConnectionAllowed() {

    boolean allowed;

    if (networkSettings.getOfflineMode() == OfflineSettings.OfflineMode.MANUALLY || networkSettings.isSyncOnMobile()) {
      allowed = OfflineSyncManager.isNetworkConnected(session.context);
    } else {
      if (!networkSettings.isSyncOnMobile()) {
        allowed = OfflineSyncManager.isWifiConnected(session.context);
      } else {
        allowed = OfflineSyncManager.isNetworkConnected(session.context);
      }
    }

    return allowed;
  }

  /**
   * skipDbCheck is only forwarded to the listener. Clearing the running flag here also ends the
   * keep-alive thread after its current sleep and ping.
   */
  public final void finishSync(boolean skipDbCheck) {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    try {
      OfflineDatabase database = new OfflineDatabase(session);
      // Optimizes only when the update sequence table is empty and a pending optimize has been
      // flagged; failures are printed and do not stop the cleanup.
      if (database.queryForInt("SELECT count(*) FROM dashfaceUpdateSequence", null) == 0 && OfflineDatabase.pendingOptimize) {
        database.optimizeAndVacuum();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }


    if (syncStarted == false) {
      DashfaceApplication.startDatabaseCheck();

      OfflineSyncManager.createOfflineIndexes();

      prefs = PreferenceManager.getDefaultSharedPreferences(session.context);
      editor = prefs.edit();

      Calendar syncDate = Calendar.getInstance();
      // The format string comes from a string resource, so the stored date follows the app's
      // localized pattern.
      String formattedDateString = AppUtils.formatCalendar(syncDate, (String) session.context.getText(R.string.last_update_date_format));
      editor.putString("LastDownloadSyncDateString", formattedDateString);
      editor.commit();


      networkSettings.setOfflineObjectsChecked(false);
    }

    OfflineSyncManager.setSyncRunning(false, session.context);
    OfflineSyncManager.saveUploadErrorDictionary(errorMessages, session.context);

    OfflineSyncManager.cancelSyncNotification(session.context);

    // notify system about errors
    if (this.errorMessages != null && this.errorMessages.size() > 0) {

      boolean showNotification = false;
      for (String error : this.errorMessages.values()) {
        // Only a non-empty message triggers the notification; skipped dependents alone, stored
        // with empty strings, do not.
        if (error != null && !error.equals("")) {
          showNotification = true;
          break;
        }
      }

      if (showNotification) {
        Context context = session.context;
        Map<String, String> messages = this.errorMessages;
        NotificationManager mNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 65613862;

        if (messages.size() != 0) {
          Intent intent = new Intent(context, DownloadCenterActivity.class);

          // Tapping the notification opens the download center activity.
          final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


          NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

          for (String key : messages.values()) {
            inboxStyle.addLine(key);
          }

          inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
          // The summary counts every map entry, including the empty messages of skipped entries,
          // while the inbox lists one line per value.
          inboxStyle.setSummaryText(context.getString(R.string.sync_upload_errors, messages.size()));

          NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "dashface_channel_01");
          mBuilder.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.sync_upload_errors, messages.size()));
          mBuilder.setSmallIcon(R.drawable.indicator_input_error).setStyle(inboxStyle);
          mBuilder.setContentIntent(resultPendingIntent);

          mNotification.notify(id, mBuilder.build());
        }

      }
    }

    if (uploadQueue != null) {
      MetaObject2.releaseAll(this.uploadQueue);
      uploadQueue.clear();
    }

    Intent local = new Intent("SYNC_FINISHED");
    // Sent as a context broadcast, not through LocalBroadcastManager as SYNC_STARTED is, so
    // receivers must register with the context to see it.
    session.context.sendBroadcast(local);

    // Unregister the cancel receiver
    LocalBroadcastManager.getInstance(session.context).unregisterReceiver(cancelReceiver);

    if (listener != null) {
      listener.onEnabledChanged(skipDbCheck);
    }

  }

  /**
   * Upload-only run on the caller's thread: no save caches, no broken-upload resume and no
   * downloads. Because syncStarted is set, finishSync skips the post-download steps.
   */
  public void startSync(final Context context) {

    synchronized (LOCK) {
      syncStarted = true;

      if (OfflineSyncManager.isSyncRunning(context)) {
        if (session != null && session.isTestMode())
          DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Sync called while another sync is running - returning...", null);

        if (listener != null)
          listener.onEnabledChanged(false);

        return;
      }

      if (session != null)
        session = null;

      if (networkSettings != null)
        networkSettings = null;

      session = new DataRepository(context);
      networkSettings = new OfflineSettings(session.context);

      errorMessages = new HashMap<>();
      idMapping = new HashMap<>();

      OfflineSyncManager.saveUploadErrorDictionary(errorMessages, session.context);

      Log.i("OfflineSyncImpl", "Beginning network synchronization");

      // Check connection parameters. If connection does not meet the
      // requirements,
      // sync quits.
      if (!isConnectionAllowed()) {
        if (session.isTestMode())
          DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Verbindungsvoraussetzungen f\u00fcr Synchronisation nicht erf\u00fcllt. Sync wird abgebrochen...", null);

        OfflineSyncManager.finishSync(false, session.context, "");
        this.finishSync(false);

        return;
      }
      OfflineSyncManager.setSyncRunning(true, session.context);
    }

    if (session.isTestMode())
      DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Synchronisation wird gestartet", null);

    // Cancel current Sync
    cancelled = false;
    LocalBroadcastManager.getInstance(session.context).registerReceiver(cancelReceiver, new IntentFilter("CANCEL_CURRENT_SYNC"));


    Intent local = new Intent("SYNC_STARTED");
    LocalBroadcastManager.getInstance(session.context).sendBroadcast(local);

    // Check if the target server is reachable. If ping fails, sync is skipped
    PingTask pingExecutor = new PingTask(session, true);
    pingExecutor.onPostExecute(pingExecutor.ping());
    if (!pingExecutor.result) {
      if (session.isTestMode())
        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Service nicht erreichbar. Sync wird abgebrochen...", null);

      this.finishSync(false);
      return;
    }

    if (uploadQueue != null) {
      MetaObject2.releaseAll(this.uploadQueue);
      uploadQueue.clear();
    }

    // Ping the service periodically while the sync is running
    (new Thread(() -> {
      while (OfflineSyncManager.isSyncRunning(session.context)) {
        Log.i("SYNC", "keepSyncAlive - Sync Running, thread sleeping");
        try {
          Thread.sleep(10000 * 2 + 9000);
          Log.i("SYNC", "keepSyncAlive - Ping Service");
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        BaseRequest pingRequest = new VoidRequest(session);
        pingRequest.post(pingRequest.app.config.getServiceUrl(), "iphone/ping", 10000 * 9);
        Log.i("SYNC", "Ping done");
      }

      Log.i("SYNC", "leaving keepSyncAlive");

    })).start();

    // Get all offline objects that are dirty and need sync
    uploadQueue = OfflineSyncManager.getOfflineObjects(false);

    // Add pending updates
    OfflineDatabase database = new OfflineDatabase(session);
    // Pending updates are appended after the dirty offline objects, the same order the background
    // run uses apart from save caches.
    uploadQueue.addAll(database.getPendingUpdates(false));

    currentIndex = 0;

    if (cancelled) {
      finishSync(false);
      return;
    }

    // Upload stuff (If no records found, uploadQueue is already empty)
    if (uploadQueue.size() > 0) {
      OfflineSyncManager.showSyncProgress(session.context, uploadQueue.size());

      uploading = true;
      this.processUploadQueue();
      uploading = false;
    }


    finishSync(false);
  }


  @Override
  public void onSyncResult(BaseRequest request, String metaObjectId, boolean hasMoreData) {
    Log.i("SYNC", "checkSyncCompleted: " + metaObjectId);

    if (cancelled) {
      Log.i("SYNC", "Sync cancelled - returning");
      return;
    }

    for (SyncState item : syncItems) {
      MetaObject metaObject = (MetaObject) item;
      if (metaObject.metaObjectId.equals(metaObjectId)) {
        boolean isInitial;
        if (metaObject.isOfflineCapable()) {
          SchemaManager schemaManager = new SchemaManager(session);
          int count = schemaManager.countRows(metaObject);
          isInitial = (count == 0);
        } else {
          isInitial = initialLoad;
        }

        metaObject.startSync(this, session, isInitial, true, hasMoreData);
        return;
      }
    }

    this.finishSync(false);
  }

  @Override
  public void onSyncCount(int count, String metaObjectId) {
    // Only logs; counts do not affect progress or control flow.
    Log.i("OfflineSyncImpl", "Sync tick completed for " + metaObjectId);
  }

  @Override
  public void onDataLoaded(SaveRequest saveRequest, SaveResult result) {
    // The save request's old primary key lets handleUploadResult detect a key the server replaced.
    this.handleUploadResult(result, saveRequest.oldPrimaryKey);
  }

  @Override
  public void onModelLoaded(DeleteRequest modelRequest, SaveResult result) {
    // Deletes pass no old key; the success path only reads it for entries not marked deleted.
    this.handleUploadResult(result, null);
  }

  /**
   * Handles the result of the entry at currentIndex. On failure it records the error and, if the
   * config says so, releases the remaining entries and sets cancelled, so the upload loop and the
   * download phase stop. On success it records a key change, re-uploads attachments under the new
   * key, and then removes the local copy or save cache.
   */
  public final void handleUploadResult(SaveResult result, String oldPrimaryKey) {
    // Abschlussbehandlungen
    if (uploadQueue != null && uploadQueue.size() != 0 && currentIndex < uploadQueue.size()) {
      try {

          MetaObject2 entry = uploadQueue.get(currentIndex);

          if (result == null || !result.succeeded) {

            if (idMapping.size() > 0) {
              // Rewrites references in the failed entry to keys already replaced by the server
              // before its data fields are released.
              entry.updateDataFields(this.idMapping);
            }

            errorMessages.put(entry.primaryKey, (result != null) ? result.message : "Network failed");

            OfflineSyncManager.finishSync(false, session.context, "Beim Upload eines Elements wurde ein Fehler gemeldet");

            entry.dataFields = null;
            MetaObject2.releaseAll(entry);

            // soll der Upload abbrechen, wenn er Fehler meldet?

            if (this.session.config.noDownloadAfterUploadErrors) {


              if (idMapping.size() > 0) {
                // Only entries after the failed one are rewritten and released; earlier ones were
                // already handled.
                for (int i = currentIndex + 1; i < uploadQueue.size(); i++) {
                  MetaObject2 laterEntry = uploadQueue.get(i);

                  laterEntry.updateDataFields(this.idMapping);

                  laterEntry.dataFields = null;
                  MetaObject2.releaseAll(laterEntry);
                }
              }

              this.finishSync(false);

              OfflineSyncManager.cancelSyncNotification(session.context);
              cancelled = true;
            }

            return;
          }

          Log.i("SYNC", "Upload succeed: " + entry.rowId);

          session.loadTemplates();
          MetaObject metaObject = session.templates.get(entry.metaObjectId);


          // neue Zeilen eigentlich auch hier nochmal testen oder bei der Aufbereitung verschwinden lassen?

          if (!entry.isDeleted) {

            // E.g. saved as "local1" and returned as "srv9" gives the mapping "local1" -> "srv9".
            if (!oldPrimaryKey.equals(entry.primaryKey))
              idMapping.put(oldPrimaryKey, entry.primaryKey);


            TransferDatabase transferDatabase = new TransferDatabase(session);

            List<DownloadItem> downloadItems = transferDatabase.queryByMetaObject(entry.metaObjectId, oldPrimaryKey);

            // Attachments still in the uploading state for this record are sent now, blocking,
            // after their reference is moved to the new key.
            for (DownloadItem forgainItem : downloadItems) {
              if (forgainItem.state == DownloadItem.State.Uploading) {

                // Upload data to server
                if (!oldPrimaryKey.equals(entry.primaryKey))
                  forgainItem.metaObjectLoadId = entry.primaryKey;


                UploadManager uploadManager = new UploadManager(session.context, forgainItem, true);
                uploadManager.startUploadBlocking();
              }
            }
          }

          // Offline-capable deletes remove both the sequence entries and the local row; other
          // deletes only drop the download center entry.
          if (metaObject.isOfflineCapable() && entry.isDeleted) {
            OfflineObjectWriter offlineWriter = new OfflineObjectWriter(session);
            offlineWriter.deleteSequenceEntries(metaObject, entry.primaryKey, false);
            offlineWriter.deleteObject(metaObject, entry.primaryKey);
          } else {

            // Eintrag aus DLC raus
            if (entry.isDeleted)
              OfflineSyncManager.deleteOfflineObject(metaObject.metaObjectId, entry.primaryKey);

            // Save caches exist only for templates that are not offline-capable, so only those are
            // removed here.
            if (!metaObject.isOfflineCapable())
              OfflineSyncManager.deleteSaveCache(entry.rowId);

          }


          // Referenz auf Objekt löschen
          entry.dataFields = null;
          // Released after success as well, so the queue holds no loaded data fields once an entry
          // has been handled.
          MetaObject2.releaseAll(entry);

        } catch (Exception e) {
        }

        
    }
  }
}
