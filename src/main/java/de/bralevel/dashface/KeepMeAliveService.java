package de.bralevel.dashface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while the main screen is paused (see RootViewActivity.onPause) so that the process keeps
 * a running service and is not dropped; stopped again in onResume and onDestroy.
 */
public class KeepMeAliveService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
