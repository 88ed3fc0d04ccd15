package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.backup.database.OfflineDatabase;
import app.backup.database.SearchDao;
import app.model.MetaObject;
import app.model.ObjectSearch;
import app.offline.sync.OfflineSyncManager;
import app.ui.drawer.SlidingMenuItem;
import app.util.ValueHolder;

import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.bralevel.dashface.features.offlineSync.SyncJobService;

import de.infonova.ifas.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

/** Offline work driven from the program's start: sync, offline mode, offline edits, download center, delete data. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    /**
     * Customer ids used to read or change those two records in the server's store directly.
     */
    private static final String CASTELL = "c0000000-0000-4000-8000-000000000003";
    private static final String BERGMANN = "c0000000-0000-4000-8000-000000000002";
    private AppDriver app;
    /**
     * Main screen returned by login; helpers reach its drawer, session, preferences and views
     * through it.
     */
    private RootViewActivity root;

    @After
    public void tearDown() throws Exception {
        // app stays null if a test fails before login creates it, so there is nothing to stop.
        if (app != null) {
            app.stop();
        }
        // The database is closed even when no driver was created, so no offline data carries over
        // to the next test.
        OfflineSyncManager.closeDatabase();
    }

    private void login() throws Exception {
        app = new AppDriver();
        root = app.login("ACME", "demo", "demo1234");
    }

    /** Taps the drawer entry with the given title; the app runs its action 300 ms later. */
    private void drawer(int title) {
        drawer(root.getString(title));
    }

    private void drawer(String title) {
        ListView list = root.drawerList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only SlidingMenuItem entries have titles to compare; any other adapter item is
            // skipped.
            if (item instanceof SlidingMenuItem && title.equals(((SlidingMenuItem) item).title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** About dialog: eleven taps on the logo open the developer stage, whose drawer has the sync entries. */
    private void enterDeveloperStage() {
        drawer("About");
        DialogFragment about = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("aboutDialog");
        View logo = about.getDialog().findViewById(R.id.imageButton1);
        for (int i = 0; i < 11; i++) {
            logo.performClick();
        }
        // Dismissing and idling closes the about dialog before the drawer is searched for the
        // developer entries.
        about.dismiss();
        AppDriver.idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(root);
    }

    /** Taps "start synchronisation" and waits for SYNC_FINISHED, which the sync sends last. */
    private void sync() {
        // A one-element array lets the anonymous receiver flip a flag held in a final local.
        final boolean[] finished = {false};
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                finished[0] = true;
            }
        };
        // The receiver is registered before the sync is started, so a broadcast sent right away is
        // not missed.
        root.getApplication().registerReceiver(receiver, new android.content.IntentFilter("SYNC_FINISHED"));
        drawer(R.string.start_synchronisation);
        app.waitUntil("sync end", 60000, () -> finished[0]);
        // Unregistering lets each call of sync use its own receiver and flag.
        root.getApplication().unregisterReceiver(receiver);
    }

    private List<String> keys(String table, String keyField) {
        // Table and column names go into brackets in the SQL; ORDER BY 1 sorts by the single
        // column so the list can be compared with serverKeys.
        return new OfflineDatabase(root.session).queryStringList(String.format("SELECT [%s] FROM [%s] ORDER BY 1", keyField, table), null);
    }

    private List<String> serverKeys(String template, String keyField) {
        List<String> keys = new ArrayList<>();
        for (Map<String, String> record : app.server.records(template)) {
            keys.add(record.get(keyField));
        }
        // Sorted so the list lines up with the offline database's sorted query.
        java.util.Collections.sort(keys);
        return keys;
    }

    /** Another client changes the server's store through its own endpoint. */
    private void otherClient(String op, String json) throws Exception {
        // Posts to the server directly, bypassing the app, so the app learns of the change only at
        // its next sync.
        HttpURLConnection http = (HttpURLConnection) new URL(app.server.getServiceUrl() + "smartCRM/" + op).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The store must accept the change, or the test's later expectations would not hold.
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    private View shown(String text) {
        return AppDriver.find(root.getWindow().getDecorView(), text);
    }

    private void search(String text) {
        EditText field = root.findViewById(android.R.id.edit);
        field.setText(text);
        // The IME search action starts the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the customer from the list, types the city into its row's dialog and saves. */
    private void editCity(String customer, String city) {
        // The first four letters of the name narrow the list.
        search(customer.substring(0, 4));
        // Waits until the customer is listed and a customer the search term excludes is gone, so
        // the filtered result is shown and not the earlier list.
        app.waitUntil(customer, 10000, () -> shown(customer) != null && shown("Delta Optik") == null);
        AppDriver.tap(shown(customer));
        app.waitUntil("detail", 10000, () -> AppDriver.detail(root) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // rows take taps 300 ms after they show
        // Puts the detail screen into edit mode so that its rows open their edit dialogs.
        shadowOf(root).clickMenuItem(android.R.id.edit);
        AppDriver.idle();
        AppDriver.detail(root).findRowById("city").performClick();
        AppDriver.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(city);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        shadowOf(root).clickMenuItem(R.id.save);
        // Saving is done once the detail screen leaves edit mode.
        app.waitUntil("saved", 10000, () -> !AppDriver.detail(root).editing);
        root.onBackPressed();
        app.waitUntil("back at the list", 10000, () -> AppDriver.detail(root) == null);
    }

    @Test
    public void syncStoresServerRowsRemovesDeletedOnesAndOfflineModeSearchesThem() throws Exception {
        login();
        enterDeveloperStage();
        sync();
        // After the sync each offline table holds exactly the server's keys.
        assertEquals(serverKeys("mo-customer", "CustomerId"), keys("Customer", "CustomerId"));
        assertEquals(serverKeys("mo-product", "ProductId"), keys("Product", "ProductId"));
        // One sync sends checksync2 twice.
        assertEquals(2, app.countRequests("/checksync2"));
        assertTrue(prefs().getBoolean("LastDownloadSyncSucceed", false));
        assertFalse(OfflineSyncManager.isSyncRunning(root));
        // The offline turnover is filled after the sync ends, so it is polled for.
        app.waitUntil("offline turnover", 20000, () -> OfflineSyncManager.queryCount("SELECT count(*) FROM sync", null) > 0);
        assertNotNull(OfflineSyncManager.loadTurnover("agg-turnover", true));

        // another client deletes a customer: the next sync removes it here, the others stay
        String gone = app.server.records("mo-customer").get(0).get("CustomerId");
        // The delete names the record by its key field and value, in the same form an upload from
        // the app uses.
        otherClient("delete", "{\"metaObjectId\":\"mo-customer\",\"data\":[{\"Key\":\"CustomerId\",\"Value\":\"" + gone + "\"}]}");
        sync();
        assertFalse(keys("Customer", "CustomerId").contains(gone));
        assertEquals(serverKeys("mo-customer", "CustomerId"), keys("Customer", "CustomerId"));

        // offline mode: with the server gone the list still comes from the offline database
        drawer(R.string.activate_offline_mode);
        assertTrue(root.session.isCacheSettingEnabled());
        // With the server stopped, the search below can only be answered from the offline
        // database.
        app.server.stop();
        search("Berg");
        app.waitUntil("offline result", 10000, () -> shown("Bergmann Bau") != null);
        assertNull(shown("Castell Foods"));

        // a filter that a view hands on, here a name with an apostrophe, is a value in the view's query
        root.session.loadTemplates();
        MetaObject customer = root.session.templates.get("mo-customer");
        ObjectSearch query = customer.objectSearches.get("view-customers");
        // Adds a placeholder condition to the view's query that the search fills from the filter
        // criterion.
        query.searchQuery = query.searchQuery.replace("ORDER BY", "AND Name <> '[Filter]' ORDER BY");
        Map<String, String> criteria = new HashMap<>();
        criteria.put("", "");
        criteria.put("filter", "O'Neil Logistik");
        // The ValueHolder receives the total number of matches from the search.
        ValueHolder<Integer> total = new ValueHolder<>(0);
        new SearchDao(root.session).search(criteria, "view-customers", customer, 1, false, total);
        int customers = keys("Customer", "CustomerId").size();
        // No customer has that name, so nothing is excluded and the total equals the table's row
        // count.
        assertEquals(customers, (int) total.value);
        criteria.put("filter", "Castell Foods");
        new SearchDao(root.session).search(criteria, "view-customers", customer, 1, false, total);
        // The second filter names one stored customer, so exactly one row drops out.
        assertEquals(customers - 1, (int) total.value);
    }

    @Test
    public void offlineEditsWaitForTheNextSyncWhichUploadsThemAndRecordsTheFailedOne() throws Exception {
        login();
        enterDeveloperStage();
        sync();
        // In offline mode the edits go to the offline database and wait there for upload.
        drawer(R.string.activate_offline_mode);
        editCity("Castell Foods", "Altona");
        editCity("Bergmann Bau", "Bonn");
        OfflineDatabase db = new OfflineDatabase(root.session);
        assertEquals("[Altona]", db.queryStringList("SELECT City FROM [Customer] WHERE Name = 'Castell Foods'", null).toString());
        // Each edit adds a row to the update sequence table, and no save has reached the server
        // yet.
        assertEquals(2, db.queryForInt("SELECT count(*) FROM dashfaceUpdateSequence", null));
        assertEquals(0, app.countRequests("/save"));
        assertEquals("Hamburg", app.server.store().record("mo-customer", CASTELL).get("City"));

        // meanwhile another client deletes Bergmann: its upload fails and is recorded for the download center
        otherClient("delete", "{\"metaObjectId\":\"mo-customer\",\"data\":[{\"Key\":\"CustomerId\",\"Value\":\"" + BERGMANN + "\"}]}");
        // Leaving offline mode lets the next sync upload the queued edits.
        drawer(R.string.deactivate_offline_mode);
        sync();
        // Both uploads are tried, including the one for the record that no longer exists.
        assertEquals(2, app.countRequests("/save"));
        assertEquals("Altona", app.server.store().record("mo-customer", CASTELL).get("City"));
        // Jackson reads the upload error file as a map from record id to error text.
        Map<?, ?> errors = new com.fasterxml.jackson.databind.ObjectMapper()
                .readValue(new java.io.File(root.getFilesDir(), "UploadErrorDictionary.archive"), Map.class);
        // Only the failed upload is recorded, under the deleted customer's id.
        assertEquals(1, errors.size());
        assertTrue(String.valueOf(errors.get(BERGMANN)).contains("not found"));
        // The successful upload's row is removed from the update sequence.
        assertEquals(0, db.queryForInt("SELECT count(*) FROM dashfaceUpdateSequence WHERE PrimaryKey = ?", new String[]{CASTELL}));
    }

    @Test
    public void downloadCenterDownloadsTheChosenTemplateInTheJobAndDeleteLocalDataEmptiesIt() throws Exception {
        login();
        enterDeveloperStage();
        drawer(R.string.downloadCenter);
        DownloadCenterActivity dlc = (DownloadCenterActivity) app.follow();
        // The download center finishes checking the status when its progress dialog is gone and
        // checksync2 has been sent at least twice.
        app.waitUntil("status check", 20000, () -> dlc.progressDialog == null && app.countRequests("/checksync2") >= 2);
        assertTrue(dlc.downloadRows.get("agg-turnover").detailText.getText().toString().startsWith("Offline aggregation with 3 elements"));
        // Only the customer template is chosen for the download.
        dlc.downloadRows.get("mo-customer").checkBox.performClick();
        dlc.syncButton.performClick();
        AppDriver.idle();
        // The download is scheduled with the JobScheduler rather than run at once.
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) root.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        android.app.job.JobInfo job = scheduler.getAllPendingJobs().get(0);
        // The job's extras carry the chosen templates as a JSON array.
        assertEquals("[\"mo-customer\"]", job.getExtras().getString("downloadObjects"));
        // the system runs the scheduled job in the app's own service
        SyncJobService service = org.robolectric.Robolectric.buildService(SyncJobService.class).create().get();
        // The JobParameters are built directly from the pending job's id and extras, the rest left
        // null or false.
        android.app.job.JobParameters params = new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null);
        // True from onStartJob means the job goes on working after the call returns.
        assertTrue(service.onStartJob(params));
        app.waitUntil("job finished", 60000, () -> shadowOf(service).getIsJobFinished());
        AppDriver.idle();
        // A finished job that needs no reschedule means the download succeeded.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(serverKeys("mo-customer", "CustomerId"), keys("Customer", "CustomerId"));
        // The product template was not chosen, so its table stays empty.
        assertEquals(0, keys("Product", "ProductId").size());
        assertTrue(dlc.syncButton.isEnabled());
        app.waitUntil("offline turnover", 20000, () -> OfflineSyncManager.queryCount("SELECT count(*) FROM sync", null) > 0);

        // delete local data from the download center's menu: the tables empty, the login data stays
        java.io.File credentials = new java.io.File(root.getFilesDir(), "credentials.plist");
        assertTrue(credentials.exists());
        assertNotNull(prefs().getString("LastDownloadSyncDateString", null));
        // An extra file in the app's files directory shows that deleting local data also removes
        // such files.
        java.io.File stray = new java.io.File(root.getFilesDir(), "download.bin");
        assertTrue(stray.createNewFile());
        // the missed notifications fetched after login are stored before the tables go
        android.app.NotificationManager shown = (android.app.NotificationManager) root.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        app.waitUntil("missed notifications", 20000, () -> {
            for (android.app.Notification n : shadowOf(shown).getAllNotifications()) {
                if ((n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains("new notification")) return true;
            }
            return false;
        });
        shadowOf(dlc).clickMenuItem(R.id.delete_local_data);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs asynchronously, so the test waits until both the file and the customer
        // rows are gone.
        app.waitUntil("cleared", 20000, () -> !stray.exists() && keys("Customer", "CustomerId").isEmpty());
        // The login data survives, while the date of the last download is cleared.
        assertTrue(credentials.exists());
        assertNull(prefs().getString("LastDownloadSyncDateString", null));
        assertEquals(app.server.getServiceUrl(), root.session.config.getServiceUrl());
        assertEquals(0, OfflineSyncManager.queryCount("SELECT count(*) FROM sync", null));
        // The download center's row for the customer template no longer describes any stored data.
        assertEquals("", dlc.downloadRows.get("mo-customer").detailText.getText().toString());
    }
}
