/*
 * Runs SQLite's integrity check on two databases on a background thread while a non-cancelable
 * progress dialog is shown. It then hands a combined report and a pass flag to IntegrityCallback.
 * The report lists each database's result rows under its own header line.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.backup.database.OfflineDatabase;
import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.util.ArrayList;
import java.util.List;

public class DatabaseIntegrityTask extends AsyncTask<Void, Void, Boolean> {

    public final Context context;

    public final DataRepository database;

    /**
     * Filled at the end of doInBackground and read in onPostExecute; null until the task has run.
     */
    public List<String> integrityResults;

    public final IntegrityCallback callback;

    public ProgressDialog progressDialog;

    public DatabaseIntegrityTask(Context context, DataRepository database, IntegrityCallback callback) {
        this.context = context;
        this.database = database;
        this.callback = callback;
    }

    public Boolean doInBackground(Void... param) {

        OfflineDatabase db = new OfflineDatabase(database);

        // This local list shares the field's name and is assigned to the field only after both
        // checks return.
        List<String> integrityResults = new ArrayList<>();
        integrityResults.add("offlineDatabaseEnc.sqlite:");

        List<String> offlineResults = db.queryStringList("PRAGMA integrity_check", new String[]{});
        integrityResults.addAll(offlineResults);

        // The leading newline leaves a blank line between the two sections of the report.
        integrityResults.add("\nsmartCRMEnc.sqlite:");

        List<String> smartResults = OfflineSyncManager.queryForStrings("PRAGMA integrity_check", new String[]{});
        integrityResults.addAll(smartResults);

        this.integrityResults = integrityResults;

        // Passes only when each check returned exactly one row, "ok", since SQLite reports
        // problems as other rows. Example: [ok] and [ok] give true; any extra or different row
        // gives false.
        return offlineResults.size() == 1 && offlineResults.contains("ok") && smartResults.size() == 1 && smartResults.contains("ok");
    }

    public void onPreExecute() {
        progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_DayNight_DarkActionBar);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.database_integrity_checking));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void onProgressUpdate(Void... v) {
        progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.database_integrity_checking));
    }

    public void onPostExecute(Boolean result) {
        // progressDialog is always set here, because onPreExecute creates it unconditionally.
        progressDialog.cancel();

        if (callback != null) {
            callback.onIntegrityResult(result, integrityResults);
        }
    }

    public interface IntegrityCallback {
        void onIntegrityResult(boolean result, List<String> integrityResult);
    }
}
