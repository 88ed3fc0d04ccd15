package de.bralevel.dashface.downloadcenter.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.transfer.sync.SyncAdapter;

/**
 * This service provides the binder of the sync adapter
 *
 */
public class SyncService extends Service {

  // lock
  public static final Object syncLock = new Object();

  // internal instance of the adapter
  public static SyncAdapter syncAdapter = null;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i("SyncService", "Service created");

    // create instance of the sync adapter class
    synchronized (syncLock) {
      if (syncAdapter == null)
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i("SyncService", "Service destroyed");

  }

  @Override
  public IBinder onBind(final Intent intent) {
    // ask syncAdapter to get an binder
    return syncAdapter.getSyncAdapterBinder();
  }
}
