/*
 * Hands runtime permission results back to the one-shot callback that OfflineSyncManager keeps in
 * a static field, then clears that field so a later result cannot reach a stale callback.
 */
package de.bralevel.dashface;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.offline.sync.OfflineSyncManager;

/**
 * Base Activity which forwards permission request results to the pending permission callback.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (OfflineSyncManager.permissionCallback != null) {
            // Only the first grant result is checked; an empty array, as when the request is
            // cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OfflineSyncManager.permissionCallback.onResult(true);
            } else {
                OfflineSyncManager.permissionCallback.onResult(false);
            }

            OfflineSyncManager.permissionCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
