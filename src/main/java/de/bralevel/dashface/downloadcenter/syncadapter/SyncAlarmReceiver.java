/*
 * Handles a timer broadcast. It logs to logcat, records an Info entry under "Sync" in
 * DatabaseLogger, and then asks OfflineSyncManager to start a sync if one is allowed.
 */
package de.bralevel.dashface.downloadcenter.syncadapter;

import app.offline.sync.OfflineSyncManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;

/**
 * This class is responsible for synchronizing with an alarm broadcast
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // initialize sync
    Log.i("SyncAlarm", "Received sync broadcast, trigger time sync");
    // Logging before the start call means the trigger is recorded even when the sync is then
    // refused.
    DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Synchronisation durch Timer gestartet", null);
    OfflineSyncManager.startSyncIfAllowed(context, false);
  }
}
