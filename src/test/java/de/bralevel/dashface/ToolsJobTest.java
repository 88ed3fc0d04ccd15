package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.offline.sync.OfflineSyncManager;
import app.ui.drawer.SlidingMenuItem;
import app.util.AppUtils;
import de.infonova.ifas.R;

/** Settings, change password, about, debug log, log export, SQLite console, licences. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobTest {
    /**
     * Assigned by login before the driver logs in; it stays null only if building the AppDriver
     * fails, which is why tearDown checks it.
     */
    private AppDriver app;

    @After
    public void tearDown() {
        // Several tests set connected to true to make the developer rows (SQLITE-Raw, Debug-LOG,
        // export log) appear, so it is cleared here to keep them out of the next test's drawer.
        DashfaceApplication.instance.connected = false;
        OfflineSyncManager.closeDatabase();
        if (app != null) {
            app.server.stop();
        }
    }

    /**
     * Every test uses client "ACME", which the debug-log test later expects to see as Client-Name.
     */
    private RootViewActivity login(String user, String password) throws Exception {
        app = new AppDriver();
        return app.login("ACME", user, password);
    }

    /** The drawer rows' titles, as the user sees them. */
    private static String drawerTitles(RootViewActivity root) {
        // Rows that are not SlidingMenuItem are skipped, and each title is followed by '|', so a
        // check such as contains("SQLITE-Raw|Debug-LOG|") proves both rows are present, adjacent
        // and in that order.
        ListAdapter adapter = ((ListView) root.findViewById(R.id.left_drawer)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SlidingMenuItem) {
                titles.append(((SlidingMenuItem) item).title).append('|');
            }
        }
        return titles.toString();
    }

    /** Taps the drawer row with this title and lets its delayed action run. */
    private void drawer(RootViewActivity root, String title) {
        ListView list = root.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SlidingMenuItem && title.equals(((SlidingMenuItem) item).title)) {
                // performItemClick takes the row's view, so the adapter builds one for position i
                // without a recycled view.
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                // The click's action runs after a delay, so 400 ms of main-looper time is advanced
                // before the caller looks at the next screen or dialog.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                return;
            }
        }
        // The message lists the titles that were present, which shows at once whether a row is
        // hidden or renamed.
        throw new AssertionError("no drawer row " + title + " in " + drawerTitles(root));
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog has been shown yet; otherwise String.valueOf turns the
        // CharSequence message into a String, so a dialog without a message yields "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static <T extends View> T in(DialogFragment fragment, int id) {
        // Works only once the dialog fragment is shown and its view created; before that getView()
        // is null.
        return fragment.getView().findViewById(id);
    }

    /**
     * Runs with the landscape resource qualifier, the configuration in which the running main
     * screen's leftPane weight is asserted below.
     */
    @Test
    @Config(qualifiers = "land")
    public void settingsStoreValuesAndScheduleTheSyncJob() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        drawer(root, root.getString(R.string.settings));
        SettingsActivity settings = app.waitForScreen(SettingsActivity.class, 5000);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Robolectric's JobScheduler records scheduled jobs, so the sync job's presence and
        // interval can be read back.
        JobScheduler jobs = (JobScheduler) settings.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);

        ListPreference mode = fragment.findPreference("offlineMode");
        // Switching to AUTOMATIC must schedule exactly one job, show the sync hint dialog, set the
        // summary to the entry label and enable the interval preference.
        mode.setValue("AUTOMATIC");
        AppDriver.idle();
        assertEquals("Automatic", String.valueOf(mode.getSummary()));
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(root.getString(R.string.offline_mode_do_sync_hint), latestDialogMessage());
        assertTrue(fragment.findPreference("autoSyncInterval").isEnabled());

        // an interval below the job scheduler's minimum is raised to it
        EditTextPreference interval = fragment.findPreference("autoSyncInterval");
        // Worked case: 5 minutes is raised to 15, so both text and summary read "15" and the job
        // repeats every 15 × 60000 = 900000 ms.
        interval.setText("5");
        AppDriver.idle();
        assertEquals("15", interval.getText());
        assertEquals("15", String.valueOf(interval.getSummary()));
        assertEquals(15 * 60000L, jobs.getAllPendingJobs().get(0).getIntervalMillis());
        // an emptied interval is no number: the screen stays and the job keeps its interval
        interval.setText("");
        AppDriver.idle();
        assertEquals(15 * 60000L, jobs.getAllPendingJobs().get(0).getIntervalMillis());

        // MANUALLY cancels every pending job and disables the interval preference.
        mode.setValue("MANUALLY");
        AppDriver.idle();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(fragment.findPreference("autoSyncInterval").isEnabled());

        // the left pane of the running main screen takes the new width at once
        EditTextPreference leftWidth = fragment.findPreference("leftWidth");
        // The new weight of 40 must reach the leftPane of the already running RootViewActivity,
        // not only the stored preference.
        leftWidth.setText("40");
        AppDriver.idle();
        assertEquals(40f, ((android.widget.LinearLayout.LayoutParams) root.findViewById(R.id.leftPane).getLayoutParams()).weight, 0f);
        assertEquals("40", String.valueOf(leftWidth.getSummary()));

        ListPreference display = fragment.findPreference("displayMode");
        // Picks whichever value differs from the current one so the change always fires; in both
        // cases fullscreen ends up true, and leftWidth is enabled only when the new mode is
        // TABLET.
        display.setValue("PHONE".equals(display.getValue()) ? "TABLET" : "PHONE");
        AppDriver.idle();
        assertTrue(DashfaceApplication.instance.fullscreen);
        assertEquals("TABLET".equals(display.getValue()), leftWidth.isEnabled());

        // delete the pinned certificate keys
        if (fragment.findPreference("delete_certificate_public_keys") != null) {
            // The preference may be absent; when present, a click must show the toast "ok" and
            // leave a publicKeyPins.archive file in the app's files directory.
            fragment.findPreference("delete_certificate_public_keys").performClick();
            assertEquals("ok", ShadowToast.getTextOfLatestToast());
            assertTrue(new File(settings.getFilesDir(), "publicKeyPins.archive").exists());
        }
    }

    @Test
    public void serverSettingsHideAndLockEntries() throws Exception {
        // User lisa's server-side settings hide change password from the drawer, remove
        // forceSynch, lock SYNC_CONNECTION and leave syncOnMobile editable.
        RootViewActivity root = login("lisa", "lisa2468");
        assertFalse(drawerTitles(root), drawerTitles(root).contains(root.getString(R.string.change_password)));
        drawer(root, root.getString(R.string.settings));
        SettingsActivity settings = app.waitForScreen(SettingsActivity.class, 5000);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertNull(fragment.findPreference("forceSynch"));
        assertNotNull(fragment.findPreference("delete_local_data"));
        assertFalse(fragment.findPreference("SYNC_CONNECTION").isEnabled());
        assertTrue(fragment.findPreference("syncOnMobile").isEnabled());
    }

    @Test
    public void changePasswordChecksInputAndStoresTheNewHash() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        drawer(root, root.getString(R.string.change_password));
        DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("changePasswordDialog");
        assertNotNull(dialog);

        // Each row holds old, new and repeated password, then the expected message: wrong old
        // password, a too short new one, and a mismatched repeat.
        String[][] refused = {
                {"wrong123", "secret789", "secret789", root.getString(R.string.old_password_wrong)},
                {"demo1234", "short", "short", root.getString(R.string.password_too_short)},
                {"demo1234", "secret789", "secret788", root.getString(R.string.passwords_dont_match)}};
        for (String[] attempt : refused) {
            ((EditText) in(dialog, R.id.textOldPW)).setText(attempt[0]);
            ((EditText) in(dialog, R.id.textNewPW)).setText(attempt[1]);
            ((EditText) in(dialog, R.id.textRepeatNewPW)).setText(attempt[2]);
            in(dialog, R.id.buttonOK).performClick();
            assertEquals(attempt[3], latestDialogMessage());
        }
        // No refused attempt may reach the server; only input accepted by the dialog is posted.
        assertNull(app.server.last("iphone/password"));

        ((EditText) in(dialog, R.id.textNewPW)).setText("secret789");
        ((EditText) in(dialog, R.id.textRepeatNewPW)).setText("secret789");
        // The old-password field still holds "demo1234" from the last refused attempt, so only the
        // new fields need filling.
        in(dialog, R.id.buttonOK).performClick();
        // The change goes through the server asynchronously, so the test polls for up to 10
        // seconds until the success message appears.
        app.waitUntil("password answer", 10000, () -> root.getString(R.string.password_changed).equals(latestDialogMessage()));
        Map<String, Object> sent = app.server.last("iphone/password").json();
        assertEquals("demo", sent.get("username"));
        // The request carries the SHA-1 hex of the old password, not the password itself, and the
        // server's store must then hold the hash of "secret789".
        assertEquals(AppUtils.sha1Hex("demo1234".toCharArray()), sent.get("oldHash"));
        assertEquals(AppUtils.sha1Hex("secret789".toCharArray()), app.server.store().passwordHash("demo"));
        // After a successful change the dialog clears the old-password field.
        assertEquals("", ((EditText) in(dialog, R.id.textOldPW)).getText().toString());

        // the password is changed again elsewhere: the server refuses the next change and says why
        Map<String, Object> other = new HashMap<>();
        other.put("username", "demo");
        other.put("oldHash", AppUtils.sha1Hex("secret789".toCharArray()));
        other.put("newHash", AppUtils.sha1Hex("elsewhere1".toCharArray()));
        post(app.server.getServiceUrl() + "iphone/password", new org.json.JSONObject(other).toString());
        ((EditText) in(dialog, R.id.textOldPW)).setText("secret789");
        ((EditText) in(dialog, R.id.textNewPW)).setText("another12");
        ((EditText) in(dialog, R.id.textRepeatNewPW)).setText("another12");
        in(dialog, R.id.buttonOK).performClick();
        app.waitUntil("refusal", 10000, () -> String.valueOf(latestDialogMessage()).startsWith("The password could not be changed"));
        // The refusal message is the string resource filled with the reason the server returned,
        // and the server keeps the hash set by the direct post.
        assertEquals(root.getString(R.string.password_change_service_error, "Old password wrong"), latestDialogMessage());
        assertEquals(AppUtils.sha1Hex("elsewhere1".toCharArray()), app.server.store().passwordHash("demo"));

        // the system recreates the dialog (as on rotation) through its constructor without arguments
        dialog.dismiss();
        // The FragmentFactory builds the dialog from its class name with no arguments, as the
        // system does when recreating it; the recreated dialog must still reject a wrong old
        // password.
        DialogFragment recreated = (DialogFragment) root.getSupportFragmentManager().getFragmentFactory()
                .instantiate(root.getClassLoader(), dialog.getClass().getName());
        recreated.show(root.getSupportFragmentManager(), "changePasswordDialog");
        AppDriver.idle();
        ((EditText) in(recreated, R.id.textOldPW)).setText("wrong123");
        in(recreated, R.id.buttonOK).performClick();
        assertEquals(root.getString(R.string.old_password_wrong), latestDialogMessage());
    }

    /**
     * Sends the JSON body as UTF-8 and requires HTTP 200; reading and closing the input stream
     * completes the exchange.
     */
    private static void post(String url, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void aboutShowsVersionTurnsOnDeveloperModeAndLogsOut() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        drawer(root, "About");
        DialogFragment about = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("aboutDialog");
        String version = root.getPackageManager().getPackageInfo(root.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) in(about, R.id.textViewVersion)).getText().toString());
        assertFalse(drawerTitles(root).contains("SQLITE-Raw"));
        // Ten taps on the image leave developer mode off, with "0" as the latest toast; the
        // eleventh tap sets connected to true and the developer rows appear in the drawer.
        for (int i = 0; i < 10; i++) {
            in(about, R.id.imageButton1).performClick();
        }
        assertEquals("0", ShadowToast.getTextOfLatestToast());
        assertFalse(DashfaceApplication.instance.connected);
        in(about, R.id.imageButton1).performClick();
        assertTrue(DashfaceApplication.instance.connected);
        assertTrue(drawerTitles(root), drawerTitles(root).contains("SQLITE-Raw|Debug-LOG|"));

        // Logging out starts LaunchActivity and finishes the main screen.
        in(about, R.id.buttonLogOut).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    @Test
    public void debugLogShowsAppInfoAndShareResetsIt() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        // Setting connected and rebuilding the drawer is the shortcut to the developer rows that
        // the about dialog's taps otherwise unlock.
        DashfaceApplication.instance.connected = true;
        root.rebuildDrawer();
        drawer(root, "Debug-LOG");
        LogDebugActivity log = app.waitForScreen(LogDebugActivity.class, 5000);
        // Tab index 2 is the one whose console shows service URL, user, client and connection
        // state; the reset menu item must then empty the console.
        log.getSupportActionBar().selectTab(log.getSupportActionBar().getTabAt(2));
        String info = log.consoleView.getText().toString();
        assertTrue(info, info.contains("Service-Url: " + app.server.getServiceUrl()));
        assertTrue(info, info.contains("User-Name: demo"));
        assertTrue(info, info.contains("Client-Name: ACME"));
        assertTrue(info, info.contains("Network Connected: true"));
        shadowOf(log).clickMenuItem(R.id.menu_item_reset);
        assertEquals("", log.consoleView.getText().toString());
    }

    @Test
    public void exportLogSharesACopyAndClearLogEmptiesIt() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        DashfaceApplication.instance.connected = true;
        // Writes one row first, so the exported copy is non-empty and the row count stays above
        // zero after export.
        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Test", "exported row", null);
        root.rebuildDrawer();
        drawer(root, root.getString(R.string.export_log));
        File copy = new File(root.getFilesDir(), "Log.sqlite");
        // Export copies the log to Log.sqlite in the files directory and starts a share; the wait
        // ends only when both the copy has content and an activity is queued.
        app.waitUntil("log copy shared", 10000, () -> copy.length() > 0
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The started intent is a chooser wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(count("SELECT count(*) FROM Logging") > 0);

        // Exporting leaves the Logging rows in place; only clear log empties the table.
        drawer(root, root.getString(R.string.clear_log));
        assertEquals(0, count("SELECT count(*) FROM Logging"));
    }

    /**
     * Reads the first column of the first row, so the statement must return at least one row, as a
     * count(*) query always does.
     */
    private static int count(String sql) {
        net.sqlcipher.Cursor cursor = DatabaseLogger.getInstance().rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void sqliteConsoleRunsStatementsOnTheChosenDatabase() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        DashfaceApplication.instance.connected = true;
        root.rebuildDrawer();
        drawer(root, "SQLITE-Raw");
        app.waitForScreen(SQLiteLogActivity.class, 5000);
        app.click(R.id.buttonDB);
        // Item 0 of the database picker selects the database the label names as OfflineMode_2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("SQL (sqlite) Statement: OfflineMode_2", ((TextView) app.screen.findViewById(R.id.textView2)).getText());

        app.type(R.id.txtsql, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        app.click(R.id.button1);
        String rows = ((TextView) app.screen.findViewById(R.id.textView1)).getText().toString();
        assertTrue(rows, rows.contains("name=offlineObject"));

        // A malformed statement is shown as text starting with "Error!\n" and containing the SQL
        // engine's syntax error, not thrown.
        app.type(R.id.txtsql, "SELEC name FORM x");
        app.click(R.id.button1);
        String error = ((TextView) app.screen.findViewById(R.id.textView1)).getText().toString();
        assertTrue(error, error.startsWith("Error!\n") && error.contains("syntax error"));

        app.click(R.id.buttonDB);
        // Item 2 picks a database holding the Logging table, which the later count query needs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        app.click(R.id.buttonHistory);
        // The first history entry brings back the earlier table-listing statement into the input
        // field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", ((TextView) app.screen.findViewById(R.id.txtsql)).getText().toString());
        app.type(R.id.txtsql, "SELECT count(*) AS n FROM Logging");
        app.click(R.id.button1);
        assertTrue(((TextView) app.screen.findViewById(R.id.textView1)).getText().toString().contains("n="));
    }

    @Test
    public void licencesShowTheBundledPage() throws Exception {
        RootViewActivity root = login("demo", "demo1234");
        drawer(root, root.getString(R.string.open_source_licenses));
        OpenSourceLicenseActivity licences = app.waitForScreen(OpenSourceLicenseActivity.class, 5000);
        WebView web = licences.findViewById(R.id.webview);
        // The licences screen loads the bundled asset page, and the asset itself must have
        // content.
        assertEquals("file:///android_asset/Licenses.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(licences.getAssets().open("Licenses.html").available() > 0);
    }
}
