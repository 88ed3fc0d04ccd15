/*
 * Listener for the offline file step of sync configuration. Progress updates are ignored; on
 * completion it ticks the files checkbox and starts object sync.
 */
package app.ui;

import de.bralevel.dashface.SyncConfigurationActivity;

import app.offline.files.OfflineProgressListener;

public class SyncConfigCallback implements OfflineProgressListener {
    public final SyncConfigurationActivity activity;
    public SyncConfigCallback(SyncConfigurationActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onProgress(int current, int max) {

    }

    @Override
    public void onDone() {
        // The checkbox change is posted to the UI thread, while startSyncObjects runs directly on
        // whichever thread called onDone.
        this.activity.runOnUiThread(() -> this.activity._cbFiles.setChecked(true));
        SyncConfigurationActivity.startSyncObjects(this.activity);
    }
}
