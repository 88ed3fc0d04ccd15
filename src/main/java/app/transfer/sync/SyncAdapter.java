/*
 * Android sync adapter that starts the app's offline background sync from the sync extras. It
 * reads the tables to download and a flag to skip the check sync. It only starts the sync when the
 * job is not marked as an instant upload; instant-upload jobs do nothing here.
 */
package app.transfer.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.events.OfflineSyncImpl;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Null when the extra is missing, as Bundle.getString returns null for an absent key.
        String targetTables = extras.getString("downloadObjects");
        boolean skipCheckSync = extras.getBoolean("SkipCheckSync", false);
        boolean isInstantUpload = extras.getBoolean("IS_INSTANT_UPLOAD_JOB", false);

        OfflineSyncImpl offlineSync = new OfflineSyncImpl();
        // A new OfflineSyncImpl is created for every sync call, so no state is shared between
        // runs.
        if (!isInstantUpload)
            offlineSync.startBackgroundSync(getContext(), targetTables, skipCheckSync);

    }
}
