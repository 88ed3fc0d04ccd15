/*
 * Drives the sync workload screen and the main shell under Robolectric from the launch screen
 * onward. loginToWorkload types credentials and waits until the next screen is
 * SyncConfigurationActivity; login() goes on to wait for RootViewActivity after the workload.
 * Workload tests watch the step text, checkboxes and buttons of that screen, the requests the
 * server saw, and what landed in the offline database. Shell tests use helpers that read
 * RootViewActivity's drawerList and tabBar directly and click rows and tabs. Tests that must queue
 * a server failure create and launch AppDriver themselves before logging in. stop() closes the
 * offline database and the server after each test.
 */
package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.aggregation.CommandListFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.SearchMetaFragment;
import app.backup.database.OfflineDatabase;
import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;

/** The sync workload screen and the main shell, driven from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobTest {
    /**
     * Created lazily by loginToWorkload, or up front by tests that must prime the server before
     * the first request.
     */
    private AppDriver app;

    @After
    public void stop() {
        // Runs after every test, even when no AppDriver was ever created.
        OfflineSyncManager.closeDatabase();
        if (app != null) app.server.stop();
    }

    /** Types the credentials on the login screen, presses login and returns the sync workload screen. */
    private SyncConfigurationActivity loginToWorkload(String user, String password) {
        // Creating and launching only while app is null lets a test call failNext before the first
        // login. It also lets a later call log in again on the same driver after a log-off.
        if (app == null) {
            try {
                app = new AppDriver();
            } catch (java.io.IOException e) {
                // The driver's IOException is wrapped because this helper declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
            app.launch();
        }
        app.enterLogin("ACME", user, password);
        app.click(R.id.btn_login);
        // follow() moves app.screen to the next started screen. Polling repeats until that screen
        // is the workload, and gives up after 30 s.
        app.waitUntil("workload", 30000, () -> app.follow() instanceof SyncConfigurationActivity);
        return (SyncConfigurationActivity) app.screen;
    }

    private RootViewActivity login() {
        loginToWorkload("demo", "demo1234");
        // The 60 s limit has to cover the whole workload run, which ends in the main screen.
        return app.waitForScreen(RootViewActivity.class, 60000);
    }

    /**
     * Looks only at the view's own visibility flag, unlike isShown(), so parents are ignored.
     */
    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Skips the header views, so the first element of the list is the first real entry. Each entry
     * is the text of the row's row_title view.
     */
    private List<String> drawerEntries(RootViewActivity root) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = root.drawerList.getAdapter();
        for (int i = root.drawerList.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, root.drawerList);
            out.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return out;
    }

    /** Taps the drawer row with this title and lets its action run. */
    private void drawer(RootViewActivity root, String title) {
        int at = drawerEntries(root).indexOf(title);
        assertTrue(title + " in " + drawerEntries(root), at >= 0);
        // Adds the headers back to get the adapter position. With one header view, entry 2 is
        // adapter position 3.
        int pos = at + root.drawerList.getHeaderViewsCount();
        View row = root.drawerList.getAdapter().getView(pos, null, root.drawerList);
        root.drawerList.performItemClick(row, pos, pos);
        AppDriver.idleFor(400);
    }

    private List<String> tabLabels(RootViewActivity root) {
        List<String> out = new ArrayList<>();
        collect(root.tabBar.tabContainer, out);
        return out;
    }

    /**
     * Collects, depth first, the text of every TextView whose text is not empty. With one label
     * per tab, an index into the list equals the tab's child index in tabContainer.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * tabIndexes maps each tab to its child index in tabContainer. The label found at that index
     * decides the match, and clicking that child selects the tab.
     */
    private void selectTab(RootViewActivity root, String label) {
        for (ActionBar.Tab tab : root.tabBar.tabIndexes.keySet()) {
            int index = root.tabBar.tabIndexes.get(tab);
            if (tabLabels(root).get(index).equals(label)) {
                root.tabBar.tabContainer.getChildAt(index).performClick();
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    // ---- the sync workload

    @Test
    public void workloadRunsEveryStepInTurnAndOpensTheShell() {
        // This user's workload runs all seven steps, in the order listed below.
        SyncConfigurationActivity sync = loginToWorkload("sync", "sync1234");
        List<String> order = java.util.Arrays.asList("Step 1 of 7: " + AppDriver.string(R.string.deleting_local_data), "Step 2 of 7: Turnover",
                "Step 3 of 7: Views", "Step 4 of 7: Files", "Step 5 of 7: Objects", "Step 6 of 7: Offline database update",
                "Step 7 of 7: Offline data");
        List<Integer> seen = new ArrayList<>();
        // Each poll records the index of the current step text when it differs from the last index
        // recorded, so a step seen over several polls is stored once. A step shown only between
        // two polls can be missed, which is why the checks below test order rather than
        // completeness.
        app.waitUntil("main screen", 60000, () -> {
            int at = order.indexOf(sync._text_currentStep.getText().toString());
            if (at >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != at)) seen.add(at);
            return app.follow() instanceof RootViewActivity;
        });
        // the steps came in turn, the last one was the offline data
        for (int i = 1; i < seen.size(); i++) assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
        // Index 6 is "Step 7 of 7: Offline data", and stepIndex has moved one past it.
        assertEquals(6, (int) seen.get(seen.size() - 1));
        assertEquals(7, sync.stepIndex);
        // The six checkboxes of steps 1 to 6; the last step is checked through the index above.
        for (CheckBox box : new CheckBox[]{sync._cbDeleteData, sync._cbTurnover, sync._cbView, sync._cbFiles, sync._cbObjects,
                sync._cbOfflineDatabaseUpdate}) {
            assertTrue(box.getText() + " checked", shown(box) && box.isChecked());
        }
        // each step fetched from the server and stored what it got
        for (String path : new String[]{"iphone/aggregates", "smartCRM/root", "smartCRM/files", "smartCRM/template", "smartCRM/checksync2"}) {
            assertNotNull(path, app.server.last(path));
        }
        OfflineDatabase db = new OfflineDatabase(DataRepository.instance);
        // The offline database update step must have created this index in SQLite's schema table.
        assertEquals(1, db.queryForInt("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[]{"CustomerCityIndex"}));
        // Each Customer record on the server ends up as exactly one local row.
        assertEquals(app.server.records("Customer").size(), db.queryForInt("SELECT count(*) FROM Customer", null));
        assertTrue(sync.isFinishing());
    }

    @Test
    public void failedStepIsCancelledAndTriedAgain() {
        try {
            app = new AppDriver();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        app.launch();
        // Only the next request to smartCRM/root answers 500, so the views step (step 3) fails
        // once and a retry succeeds.
        app.server.failNext("smartCRM/root", 500);
        SyncConfigurationActivity sync = loginToWorkload("demo", "demo1234");
        // running turns false when the step fails; the views box then stays unchecked and the
        // progress view is hidden.
        app.waitUntil("views step failed", 30000, () -> !sync.running);
        assertFalse(sync._cbView.isChecked());
        assertFalse(shown(sync._progressSync));
        // Cancel swaps its own button for the try-again button.
        app.click(R.id.btn_cancel);
        assertTrue(shown(sync._btnTryAgain));
        assertFalse(shown(sync._btnCancel));
        // Trying again restarts the whole workload at step 1, not at the failed step.
        app.click(R.id.btn_tryagain);
        assertTrue(sync.running);
        assertTrue(app.text(R.id.text_current_step).startsWith("Step 1 of"));
        app.waitForScreen(RootViewActivity.class, 60000);
        assertTrue(sync._cbView.isChecked());
        // Two requests: the one that failed and the one from the retry.
        assertEquals(2, app.countRequests("smartcrm/root"));
    }

    @Test
    public void backWhenIdleReturnsToTheLauncherWithTheWorkload() {
        try {
            app = new AppDriver();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        app.launch();
        // The objects step fails, which leaves the workload idle for the back press.
        app.server.failNext("smartCRM/template", 500);
        SyncConfigurationActivity sync = loginToWorkload("demo", "demo1234");
        app.waitUntil("objects step failed", 30000, () -> !sync.running);
        sync.onBackPressed();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // Both extras travel to LaunchActivity, and the login that follows uses them to ask for
        // the same workload, including the delete-data step.
        assertTrue(next.getBooleanExtra("EXTRA_WAS_WL_DELETE_DATA", false));
        assertTrue(next.getBooleanExtra("EXTRA_WAS_WL_SYNC_CONFIGURATION", false));
        assertTrue(sync.isFinishing());
        // the login screen asks for the same workload again
        app.follow();
        assertTrue(app.screen instanceof LoginScreenActivity);
        // Reuses the existing driver, since app is no longer null.
        SyncConfigurationActivity again = loginToWorkload("demo", "demo1234");
        assertTrue(shown(again._cbDeleteData) && shown(again._cbObjects));
        app.waitForScreen(RootViewActivity.class, 60000);
    }

    @Test
    public void pendingUploadsAreBackedUpSharedAndTheLoginProceeds() throws Exception {
        RootViewActivity root = login();
        // an offline edit waits for upload: the Customer table's trigger queues it
        new OfflineDatabase(DataRepository.instance).execute(
                "INSERT INTO Customer (CustomerId, Name, isClientCreated) VALUES (?, ?, 1)", new Object[]{"c-new", "Offline Ltd"});
        // Logging off keeps the queued offline edit in place for the next login.
        drawer(root, AppDriver.string(R.string.log_off));
        app.follow();
        assertTrue(app.screen instanceof LoginScreenActivity);
        // A different user logs in, so the pending upload cannot simply be sent, and the app asks
        // what to do.
        SyncConfigurationActivity sync = loginToWorkload("anna", "anna5678");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("asks how to handle the pending upload", ask);
        // The neutral answer takes the backup path that the following asserts check.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.waitUntil("backup made", 30000, () -> shown(sync._btnShareBackup));
        assertEquals(AppDriver.string(R.string.delete_data_and_backup), app.text(R.id.text_current_step));
        assertTrue(shown(sync._btnProceedLogin));
        assertTrue(sync._cbDeleteData.isChecked());
        // The backup is written into the app's files directory and must not be empty.
        java.io.File backup = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "UploadBackupDatabase.sqlite");
        assertTrue(backup.length() > 0);
        // Drains earlier activity starts so that the next one read is the share intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        app.click(R.id.btn_shareBackup);
        // The started intent is a chooser that wraps the ACTION_SEND under EXTRA_INTENT, with the
        // backup file as its stream.
        Intent share = shadowOf(sync).getNextStartedActivity();
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/UploadBackupDatabase.sqlite"));
        // Proceeding hides its own button and lets the workload run on to the main screen.
        app.click(R.id.btn_proceedLogin);
        assertFalse(shown(sync._btnProceedLogin));
        app.waitForScreen(RootViewActivity.class, 60000);
        assertTrue(sync._cbObjects.isChecked());
    }

    // ---- the main shell

    @Test
    public void tabsShowTheFragmentTheirViewTypeNames() {
        RootViewActivity root = login();
        // Eight tab labels, in the order the view types define them.
        assertEquals("[Customers, Contacts, Calendar, More, Turnover, Revenue, Info, Dashboard]", tabLabels(root).toString());
        assertTrue(AppDriver.content(root) instanceof SearchMetaFragment2);
        // The phone layout has no detail pane, so only one fragment is shown at a time.
        assertNull("phone: single pane", root.findViewById(R.id.fragment_detail_content));
        selectTab(root, "More");
        assertTrue(AppDriver.content(root) instanceof CommandListFragment);
        selectTab(root, "Contacts");
        assertTrue(AppDriver.content(root) instanceof SearchMetaFragment);
        selectTab(root, "Dashboard");
        // Only the dashboard tab creates flexContainer; leaving it sets the field back to null.
        assertNotNull(root.flexContainer);
        assertTrue(root.flexContainer.viewPager.getAdapter().getCount() > 0);
        selectTab(root, "Customers");
        assertNull(root.flexContainer);
        assertTrue(AppDriver.content(root) instanceof SearchMetaFragment2);
    }

    @Test
    public void drawerEntriesOpenWhatTheyName() {
        RootViewActivity root = login();
        List<String> entries = drawerEntries(root);
        assertTrue(entries.toString(), entries.containsAll(java.util.Arrays.asList("About", AppDriver.string(R.string.settings),
                AppDriver.string(R.string.open_source_licenses), AppDriver.string(R.string.log_off))));
        assertFalse(entries.contains("SQLITE-Raw"));
        drawer(root, AppDriver.string(R.string.settings));
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // activity its own tap started.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        drawer(root, AppDriver.string(R.string.open_source_licenses));
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // eleven taps on the About logo enter the debug mode, which adds its entries
        drawer(root, "About");
        androidx.fragment.app.DialogFragment about =
                (androidx.fragment.app.DialogFragment) root.getSupportFragmentManager().findFragmentByTag("aboutDialog");
        assertNotNull(about);
        // Eleven clicks on the About dialog's image button switch debug mode on, and the drawer
        // entries are read again afterwards.
        for (int i = 0; i < 11; i++) about.getDialog().findViewById(R.id.imageButton1).performClick();
        entries = drawerEntries(root);
        // "Debugmode verlassen" and the other literal labels are checked as plain text, without
        // string resources.
        assertTrue(entries.toString(), entries.containsAll(java.util.Arrays.asList("SQLITE-Raw", "Debug-LOG", "Debugmode verlassen",
                AppDriver.string(R.string.clear_log), AppDriver.string(R.string.export_log), AppDriver.string(R.string.start_synchronisation),
                AppDriver.string(R.string.activate_offline_mode))));
        drawer(root, "SQLITE-Raw");
        assertEquals(SQLiteLogActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        drawer(root, "Debug-LOG");
        assertEquals(LogDebugActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // offline mode on: the entry turns, the action bar shows the offline colour
        drawer(root, AppDriver.string(R.string.activate_offline_mode));
        // Turning offline mode on sets the repository's cache setting, and the entry then offers
        // deactivation.
        assertTrue(DataRepository.instance.isCacheSettingEnabled());
        assertTrue(drawerEntries(root).contains(AppDriver.string(R.string.deactivate_offline_mode)));
        drawer(root, AppDriver.string(R.string.deactivate_offline_mode));
        assertFalse(DataRepository.instance.isCacheSettingEnabled());
        drawer(root, "Debugmode verlassen");
        assertFalse(drawerEntries(root).contains("SQLITE-Raw"));
        drawer(root, AppDriver.string(R.string.log_off));
        assertEquals(LaunchActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // Logging off starts LaunchActivity and finishes the shell.
        assertTrue(root.isFinishing());
    }

    @Test
    public void backPopsTheTabHistoryThenAsksBeforeLeaving() {
        RootViewActivity root = login();
        // With settings_askExit true, leaving the app asks first.
        PreferenceManager.getDefaultSharedPreferences(root).edit().putBoolean("settings_askExit", true).commit();
        selectTab(root, "More");
        Fragment more = AppDriver.content(root);
        app.waitUntil("Products row", 20000, () -> AppDriver.find(root.getWindow().getDecorView(), "Products") != null);
        View row = AppDriver.find(root.getWindow().getDecorView(), "Products");
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, pos);
        AppDriver.idle();
        app.waitUntil("products list", 20000, () -> AppDriver.content(root) != more);
        // The first back press only pops the tab's history, back to the More list, with no dialog.
        root.onBackPressed();
        AppDriver.idle();
        assertEquals(more, AppDriver.content(root));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        root.onBackPressed();
        // The second back press, with no history left, shows the exit question with the app name
        // inserted.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(exit);
        assertEquals(root.getString(R.string.ask_exit_dialog_message, root.getString(R.string.app_name)),
                shadowOf(exit).getMessage().toString());
        // Confirming returns to LaunchActivity and finishes the shell.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(LaunchActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    @Test
    public void connectivityChangesPingAndRebuildTheShell() {
        RootViewActivity root = login();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) root.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Baseline ping count, compared after going offline and again after coming back online.
        int pings = app.countRequests("iphone/ping");
        // The adapter instance is kept so that a rebuilt drawer can be told apart by identity.
        ListAdapter drawerBefore = root.drawerList.getAdapter();
        // Every registered network callback is told the network was lost, as the platform would
        // do.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(1));
        }
        AppDriver.idle();
        assertTrue("drawer rebuilt", root.drawerList.getAdapter() != drawerBefore);
        assertEquals("no ping while offline", pings, app.countRequests("iphone/ping"));
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1));
        }
        // Coming back online must cause at least one new ping within 20 s.
        app.waitUntil("ping", 20000, () -> app.countRequests("iphone/ping") > pings);
    }


    @Test
    public void displayAndNightModeChangesAskToRebuildTheShell() {
        RootViewActivity root = login();
        // The phone layout has no left pane.
        assertNull(root.findViewById(R.id.leftPane));
        // Read when a tablet shell is built: leftWidth 30 gives the left pane weight 30 and the
        // detail pane 100 - 30 = 70.
        PreferenceManager.getDefaultSharedPreferences(root).edit().putString("leftWidth", "30").commit();
        drawer(root, AppDriver.string(R.string.settings));
        SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        androidx.preference.PreferenceFragmentCompat prefs = null;
        // The settings screen's PreferenceFragmentCompat is taken from the fragments it holds.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.preference.PreferenceFragmentCompat) prefs = (androidx.preference.PreferenceFragmentCompat) f;
        }
        ((androidx.preference.ListPreference) prefs.findPreference("displayMode")).setValue("TABLET");
        settings.finish();
        // Pausing and resuming the root lets it notice the changed display mode and show the
        // reinit question.
        android.app.Instrumentation inst = new android.app.Instrumentation();
        inst.callActivityOnPause(root);
        inst.callActivityOnResume(root);
        AlertDialog reinit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(root.getString(R.string.reinit_required_text), shadowOf(reinit).getMessage().toString());
        // Confirming finishes this shell, and follow() returns the new tablet shell.
        reinit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(root.isFinishing());
        RootViewActivity tablet = (RootViewActivity) app.follow();
        assertTrue(tablet != root);
        assertEquals(30f, ((android.widget.LinearLayout.LayoutParams) tablet.findViewById(R.id.leftPane).getLayoutParams()).weight, 0f);
        assertEquals(70f, ((android.widget.LinearLayout.LayoutParams) tablet.findViewById(R.id.fragment_detail_content).getLayoutParams()).weight, 0f);
        // switching the device to night mode asks again
        android.content.res.Configuration night = new android.content.res.Configuration(tablet.getResources().getConfiguration());
        // Only the night bit and the normal type are set in uiMode; the rest of the configuration
        // is copied from the current one.
        night.uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES | android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
        tablet.onConfigurationChanged(night);
        // A night-mode change raises the same reinit dialog, kept in reinitDialog, while the shell
        // stays open.
        assertNotNull(tablet.reinitDialog);
        assertTrue(tablet.reinitDialog.isShowing());
    }
}
