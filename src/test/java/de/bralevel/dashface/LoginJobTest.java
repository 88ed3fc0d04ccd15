package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import app.model.enums.MenuAction;
import app.offline.sync.OfflineSyncManager;
import de.infonova.ifas.R;
import stubserver.StandInServer;

/** Login, demo, register, offline login, login intents, logout, the older start screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Recreated before every test; helpers that build an activity themselves put it into its
     * screen field so that later clicks and texts act on it.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        // closeDatabase is called statically, so the database is not tied to this test instance;
        // closing it keeps one test's offline data from reaching the next test.
        OfflineSyncManager.closeDatabase();
        // logoutThenDemoReplacesTheConfigurationAfterConfirming points these JVM-wide properties
        // at the server; clearing them keeps later tests from sending requests through that proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        app.server.stop();
    }

    /** Presses login and waits until the login screen shows its error box again. */
    private String loginRefused() {
        app.click(R.id.btn_login);
        // Polls for up to 30 s until both hold: the progress spinner is gone and the login button
        // accepts presses again.
        app.waitUntil("login refused", 30000, () -> app.screen.findViewById(R.id.progress_login).getVisibility() == View.GONE
                && app.screen.findViewById(R.id.btn_login).isEnabled());
        // A refusal must leave the app on the login screen; callers match the returned error
        // detail against resource strings.
        assertTrue(app.follow() instanceof LoginScreenActivity);
        return app.text(R.id.error_detail);
    }

    private Activity launchWith(Intent intent) {
        // setClass forces the component but keeps the caller's action, data and extras, which are
        // what the tests vary.
        intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        // setup() runs the activity through its start lifecycle, so any screen it hands on to is
        // already queued when follow() is called.
        app.screen = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        return app.follow();
    }

    /** Picks the drawer row of the action (its tag is the MenuAction ordinal) and lets its delayed action run. */
    private void drawer(RootViewActivity main, MenuAction action) {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The ordinal is boxed so that equals can compare it with the tag Object; a row whose
            // tag is null or of another type never matches.
            if (Integer.valueOf(action.ordinal()).equals(row.getTag())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // The drawer runs the chosen action after a delay, so the looper clock is moved
                // 400 ms ahead to let it fire before the caller goes on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                return;
            }
        }
        // Reached when no row carries the action's tag, for example when the drawer does not offer
        // that action.
        throw new AssertionError("no drawer row " + action);
    }

    @Test
    public void login() {
        // AppDriver.login completes the whole login and returns the main screen; the checks below
        // cover what it shows and what the logon request carried.
        app.login("ACME", "demo", "demo1234");
        String shown = app.describe();
        assertTrue(shown, shown.contains("Customers") && shown.contains("Turnover"));
        Map<String, Object> logon = app.server.last("iphone/logon").json();
        assertEquals("demo", logon.get("username"));
        assertEquals("ACME", logon.get("client"));
        // The logon carries a hash, not the password; the store computes the expected value, and
        // upper-casing the sent one makes the comparison ignore letter case.
        assertEquals(app.server.store().passwordHash("demo"), String.valueOf(logon.get("pwHash")).toUpperCase());
        // A successful logon must be followed by a request for the root data.
        assertNotNull(app.server.last("smartCRM/root"));
    }

    @Test
    public void serviceUrlWithoutItsSlashIsTheSameServiceAtTheNextLogin() {
        String url = app.server.getServiceUrl();
        app.launch();
        app.enterLogin("ACME", "demo", "demo1234");
        // Cuts the last character of the URL, its trailing slash, so the app has to treat both
        // spellings as the same service.
        app.type(R.id.input_service, url.substring(0, url.length() - 1));
        app.click(R.id.btn_login);
        RootViewActivity main = app.waitForScreen(RootViewActivity.class, 60000);
        // Logs out so the second login starts from the login screen with the data of the first one
        // still stored.
        drawer(main, MenuAction.Logout);
        assertTrue(app.follow() instanceof LoginScreenActivity);

        // the same URL, typed the same way: the login keeps the offline data
        app.type(R.id.input_service, url.substring(0, url.length() - 1));
        app.type(R.id.input_password, "demo1234");
        app.click(R.id.btn_login);
        // The next activity is not run; the test only waits until one is queued and then reads its
        // intent.
        app.waitUntil("logged in", 30000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(SyncConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // A false WORKLOAD_DELETE_DATA means the sync configuration screen is not asked to delete
        // the stored offline data.
        assertFalse(next.getBooleanExtra("WORKLOAD_DELETE_DATA", false));
    }

    @Test
    public void emptyFieldWrongPasswordAndNoLicenceStayOnTheLoginScreen() {
        app.launch();
        app.enterLogin("ACME", "demo", "");
        app.click(R.id.btn_login);
        // The empty password is caught on the screen itself: the field carries the error, and the
        // next check shows no request was sent.
        assertEquals(AppDriver.string(R.string.password_missing), String.valueOf(((TextView) app.screen.findViewById(R.id.input_password)).getError()));
        assertTrue(app.server.received().isEmpty());

        app.enterLogin("ACME", "demo", "wrong");
        String error = loginRefused();
        assertTrue(error, error.contains(AppDriver.string(R.string.logon_failed)));
        // A wrong password, unlike an empty one, reaches the server before it is refused.
        assertNotNull(app.server.last("iphone/logon"));

        app.enterLogin("ACME", "nolicence", "demo1234");
        error = loginRefused();
        assertTrue(error, error.contains(AppDriver.string(R.string.no_license_description)));
        // None of the three tries got past the login screen, so the root data was never requested.
        assertNull(app.server.last("smartCRM/root"));
    }

    @Test
    public void adClientSendsThePasswordEncryptedWithTheHandedOutKey() {
        app.launch();
        app.enterLogin("NORDWIND", "jan", "wrong");
        // This refused first try must not spoil the correct login that follows.
        loginRefused();
        app.enterLogin("NORDWIND", "jan", "nordwind1");
        app.click(R.id.btn_login);
        RootViewActivity root = app.waitForScreen(RootViewActivity.class, 60000);
        Map<String, Object> logon = app.server.last("iphone/logon").json();
        // For this client the password is sent encrypted in authentication instead of as pwHash; a
        // length over 40 only shows that a substantial value was sent.
        assertFalse(logon.containsKey("pwHash"));
        assertTrue(String.valueOf(logon.get("authentication")).length() > 40);
        // the refused try left no configuration behind: the client's views are loaded and shown
        assertNotNull(app.server.last("smartCRM/template"));
        assertTrue(AppDriver.texts(root.tabBar.tabContainer).contains("|Customers|"));
    }

    @Test
    public void registerLinkOpensTheBrowser() {
        app.launch();
        assertEquals(View.VISIBLE, app.screen.findViewById(R.id.link_signup).getVisibility());
        app.click(R.id.link_signup);
        // getNextStartedActivity also takes the intent off the queue, unlike
        // peekNextStartedActivity.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppDriver.string(R.string.RegisterAccountUri), browser.getDataString());
    }

    @Test
    public void logoutThenDemoReplacesTheConfigurationAfterConfirming() {
        RootViewActivity main = app.login("ACME", "anna", "anna5678");
        drawer(main, MenuAction.Logout);
        assertTrue(app.follow() instanceof LoginScreenActivity);
        // Logging out must finish the main screen, not just cover it.
        assertTrue(main.isFinishing());

        // the demo's service runs on the stand-in server, reached through the proxy setting
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(app.server.getPort()));
        // Requests counted before the demo prove later that its requests arrived at this server.
        int before = app.server.received().size();
        assertEquals(View.VISIBLE, app.screen.findViewById(R.id.link_demo).getVisibility());
        app.click(R.id.link_demo);
        // The demo link asks first because it replaces the stored configuration; the positive
        // button accepts.
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before waiting for the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        app.waitForScreen(RootViewActivity.class, 60000);
        StandInServer.Received logon = app.server.last("iphone/logon");
        assertEquals("demo", logon.json().get("username"));
        assertTrue(app.server.received().size() > before);
        // The Host header shows the app addressed the demo's own host name, and the proxy setting
        // carried the request here.
        assertEquals("demo.example.com", logon.header("Host"));
        // The demo login must leave the application's downloading flag set.
        assertTrue(DashfaceApplication.instance.downloading);
    }

    @Test
    public void offlineLoginWithTheSamePasswordOnly() {
        RootViewActivity main = app.login("ACME", "demo", "demo1234");
        // Finishing the main screen and stopping the server force the next login onto the offline
        // path.
        main.finish();
        app.server.stop();
        app.launch();
        app.type(R.id.input_password, "other");
        // Even without a server a different password is refused, so the offline login compares it
        // with the earlier successful login.
        String error = loginRefused();
        assertTrue(error, error.contains(AppDriver.string(R.string.logon_failed)));

        app.type(R.id.input_password, "demo1234");
        app.click(R.id.btn_login);
        // The offline path is waited for with the clock, since it advances only while the looper's
        // time moves forward.
        waitWithClock(RootViewActivity.class);
        String shown = app.describe();
        assertTrue(shown, shown.contains("Customers"));
    }

    @Test
    public void loginIntents() {
        // The deep link carries the client, user, URL-encoded service URL, password and a sync
        // flag as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dashface://login?clientName=ACME&userName=anna&serviceUrl="
                + Uri.encode(app.server.getServiceUrl()) + "&Password=anna5678&forceSynch=YES"));
        launchWith(link);
        // The link's values must appear prefilled in the login fields.
        assertEquals("anna", app.text(R.id.input_email));
        assertEquals(app.server.getServiceUrl(), app.text(R.id.input_service));
        // performClick toggles the save-password box before logging in.
        app.screen.findViewById(R.id.checkBox_savePassword).performClick();
        app.click(R.id.btn_login);
        RootViewActivity main = app.waitForScreen(RootViewActivity.class, 60000);
        assertEquals("anna", app.server.last("iphone/logon").json().get("username"));
        // the main screen fetches the undelivered notifications 2 s after it shows
        app.waitUntil("notifications", 30000, () -> {
            // Each poll moves the looper 500 ms ahead, so the 2 s delay passes within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return app.countRequests("getundeliverednotifications") > 0;
        });

        // An intent without action or data whose extras report an expired licence; its message
        // must appear in the error detail.
        Intent expired = new Intent();
        expired.putExtra("LicenseExpired", true);
        expired.putExtra("Message", "Licence ended on 1.1.");
        launchWith(expired);
        assertTrue(app.text(R.id.error_detail), app.text(R.id.error_detail).contains("Licence ended on 1.1."));

        // With the main screen finished, the push intent has to log in again before showing the
        // notification.
        main.finish();
        Intent push = new Intent();
        push.putExtra("IS_PUSH_INTENT", true);
        push.putExtra("Id", "n-welcome");
        int logons = app.countRequests("iphone/logon");
        launchWith(push);
        waitWithClock(RootViewActivity.class);
        RootViewActivity opened = (RootViewActivity) app.screen;
        // Exactly one more logon request shows that the push intent logged in once before opening
        // the notification.
        assertEquals(logons + 1, app.countRequests("iphone/logon"));
        // The notification is shown in the fragment registered under this tag.
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG"));
        String text = app.describe();
        assertTrue(text, text.contains("The new price list is online."));
    }

    @Test
    public void olderStartScreenLogsInWithItsPasswordDialog() {
        // a link without the user: Start names what is missing
        app.screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "dashface://login?clientName=ACME&serviceUrl=" + Uri.encode(app.server.getServiceUrl())))).setup().get();
        // button1 starts the login; without a user in the link it only opens the alert naming the
        // missing field.
        app.click(android.R.id.button1);
        assertEquals(AppDriver.string(R.string.username_wrong_or_missing), String.valueOf(
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dashface://login?clientName=ACME&userName=demo&serviceUrl="
                + Uri.encode(app.server.getServiceUrl())));
        MainActivity start = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        app.screen = start;
        // button2 leaves for the settings screen instead of logging in.
        app.click(android.R.id.button2);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // With the user in the link, button1 asks for the password in a TextInputDialog, which may
        // appear only after a delay.
        app.click(android.R.id.button1);
        app.waitUntil("password dialog", 10000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.ui.dialog.TextInputDialog);
        app.ui.dialog.TextInputDialog password = (app.ui.dialog.TextInputDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's public editText takes the password; the positive button then logs in.
        password.editText.setText("demo1234");
        password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(RootViewActivity.class);
        assertEquals("demo", app.server.last("iphone/logon").json().get("username"));
        assertNotNull(app.server.last("smartCRM/template"));
    }

    /**
     * Polls for up to 60 s, each time moving the main looper 200 ms ahead so that delayed work
     * runs, until the activity that follow() reaches is of the wanted class.
     */
    private void waitWithClock(Class<? extends Activity> screen) {
        app.waitUntil(screen.getSimpleName(), 60000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return screen.isInstance(app.follow());
        });
    }
}
