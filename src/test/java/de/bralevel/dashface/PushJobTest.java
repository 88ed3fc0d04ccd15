/*
 * Drives push notifications end to end under Robolectric. Each test logs in through AppDriver and
 * then sets off one of the app's own push paths: token registration, the fetch of missed
 * notifications, an incoming push message, or the notification screen with its menus. The checks
 * look at three places together: the requests the server recorded, the app's local notification
 * table as read by rows(), and the notifications posted to the NotificationManager. The helpers
 * share the app, root and notifications fields, so login() must run first in every test, and
 * stop() shuts the server down afterwards.
 */
package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import de.bralevel.dashface.features.push.FirebaseService;
import de.bralevel.dashface.features.push.RegistrationIntentService;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import app.model.DataRepository;
import app.push.NotificationStore;
import app.ui.drawer.SlidingMenuItem;

/**
 * Push notifications from the program's start. The device's side of push is played by two Robolectric shadows:
 * the device has Play Services, and the push service hands it the token "fcm-token-1" (FCM is not reachable from
 * the JVM). The app's own path (availability check, RegistrationIntentService, token listener, request) runs whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushJobTest.DeviceWithPlayServices.class, PushJobTest.PushServiceToken.class})
public class PushJobTest {
    // Replaces the static availability check with one that always returns 0, the success result
    // code, so the app goes on into push registration.
    @Implements(GooglePlayServicesUtil.class)
    public static class DeviceWithPlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    // Replaces the instance-id lookup. getInstance returns a bare shadowed instance, and
    // getInstanceId returns a task that has already succeeded with the token "fcm-token-1", so no
    // network is involved.
    @Implements(FirebaseInstanceId.class)
    public static class PushServiceToken {
        @Implementation
        public static FirebaseInstanceId getInstance() {
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        public Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return "iid-1"; }
                public String getToken() { return "fcm-token-1"; }
            });
        }
    }

    // Set by login(). The app field stays null if a test fails before the driver exists, which is
    // why stop() checks it.
    private AppDriver app;
    private RootViewActivity root;
    private NotificationManager notifications;

    @After
    public void stop() {
        if (app != null) app.server.stop();
    }

    private void login() throws Exception {
        app = new AppDriver();
        // Pins ANDROID_ID before login. The registration request then carries deviceId "device-7",
        // and the server files the token under the key "userId|device-7".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        root = app.login("ACME", "demo", "demo1234");
        // Its shadow lists the posted notifications by tag and id, which is how every assertion
        // here finds them.
        notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The main screen's resume work runs 2 s after it shows. */
    private void afterStart() {
        // Advancing the main looper 3 s carries it past the 2 s delay, so the deferred resume work
        // runs. The wait then polls for up to 10 s until the summary with tag X_NEW_NOTIFICATIONS
        // and id 1 is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.waitUntil("missed notifications shown", 10000,
                () -> shadowOf(notifications).getNotification("X_NEW_NOTIFICATIONS", 1) != null);
    }

    // Puts a plain Type 0 notification on the server. Its text is always the title plus " text",
    // which the push test compares. The days argument becomes ExpiresInDays, and -1 gives one that
    // has already expired.
    private void addNotification(String id, String title, int days) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("Id", id);
        n.put("Type", 0);
        n.put("NotificationTitle", title);
        n.put("NotificationText", title + " text");
        n.put("ExpiresInDays", days);
        app.server.store().addNotification(n);
    }

    @Test
    public void mainScreenRegistersTheTokenAndStoresMissedNotifications() throws Exception {
        login();
        Intent started;
        // Drains every service start recorded since login. Robolectric only records these starts,
        // so the registration service is built and its onHandleIntent is called here; any other
        // started service is discarded.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
            }
        }
        // Waits up to 10 s for the request that the token listener sends once the completed
        // instance-id task delivers the token.
        app.waitUntil("registerDevice", 10000, () -> app.server.last("registerDevice") != null);
        Map<String, Object> sent = app.server.last("registerDevice").json();
        assertEquals("fcm-token-1", sent.get("pnsHandle"));
        assertEquals("device-7", sent.get("deviceId"));
        // The server keys stored tokens as userId + "|" + deviceId, so with deviceId "device-7"
        // the entry must hold the token the shadow handed out.
        assertEquals("fcm-token-1", app.server.store().deviceTokens().get(sent.get("userId") + "|device-7"));

        // n-ghost points at a customer the server does not have: the app skips it
        Map<String, Object> ghost = new LinkedHashMap<>();
        ghost.put("Id", "n-ghost"); ghost.put("Type", 1); ghost.put("NotificationTitle", "Ghost {Name}");
        ghost.put("MetaObjectId", "mo-customer"); ghost.put("MetaViewId", "view-customer-detail");
        ghost.put("PrimaryKey", "c0000000-0000-4000-8000-00000000dead"); ghost.put("ExpiresInDays", 3);
        // Added before afterStart() so that it is part of the missed-notification fetch the resume
        // work makes.
        app.server.store().addNotification(ghost);
        afterStart();
        assertNotNull(app.server.last("getUndeliveredNotifications"));
        // rows() sorts by Id, so n-visit comes before n-welcome. Neither is added in this test, so
        // both come from the server's own store.
        assertEquals("n-visit unread Visit Castell Foods; n-welcome unread Welcome; ", rows());
        Notification summary = shadowOf(notifications).getNotification("X_NEW_NOTIFICATIONS", 1);
        // The summary counts the two rows stored by the fetch.
        assertEquals("2 new notifications", shadowOf(summary).getContentText());

        // a swipe in the list fetches what came since
        drawer("Notifications");
        addNotification("n-late", "Late news", 2);
        // Only a shown SwipeRefreshLayout is taken; hidden views with the same id are never
        // entered by visible().
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) visible(app.screen.getWindow().getDecorView(), R.id.swipe_container);
        // The refresh listener is read from the private mListener field by reflection and called
        // directly, in place of the swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        app.waitForText("Late news");
        assertTrue(rows().contains("n-late unread Late news"));
        // After the refresh, the summary counts only the single notification that arrived since,
        // not all stored rows.
        assertEquals("One new notification", shadowOf(shadowOf(notifications).getNotification("X_NEW_NOTIFICATIONS", 1)).getContentText());
    }

    @Test
    public void pushMessageIsFetchedStoredShownAndOpensItsDetail() throws Exception {
        login();
        afterStart();
        addNotification("n-price", "Prices", 5);
        // ExpiresInDays -1 means this one has already expired. It is fetched, but it must be
        // neither posted nor stored.
        addNotification("n-gone", "Gone", -1);
        // Built and created through Robolectric so that the service has a context.
        // onMessageReceived is then fed messages that carry only a notificationId.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("notificationId", "n-gone").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("notificationId", "n-price").build());
        // A push is posted with the notification's Id as its tag and 1 as its id.
        app.waitUntil("push shown", 10000, () -> shadowOf(notifications).getNotification("n-price", 1) != null);
        Notification shown = shadowOf(notifications).getNotification("n-price", 1);
        assertEquals("Prices", shadowOf(shown).getContentTitle());
        assertEquals("Prices text", shadowOf(shown).getContentText());
        // Each push message causes one fetch by id. Waiting for both makes sure n-gone has been
        // handled before the asserts that it left no trace.
        app.waitUntil("both fetched", 10000, () -> app.countRequests("getnotification") == 2);
        assertNull(shadowOf(notifications).getNotification("n-gone", 1));
        assertTrue(rows().contains("n-price unread Prices") && !rows().contains("n-gone"));

        // the user taps it: the launcher hands it to the open main screen, which shows its detail
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(LaunchActivity.class, tap).setup();
        // LaunchActivity forwards to RootViewActivity. That intent is handed to the existing root
        // through pause, onNewIntent and resume, rather than starting a second instance.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootViewActivity.class.getName(), next.getComponent().getClassName());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(root);
        system.callActivityOnNewIntent(root, next);
        system.callActivityOnResume(root);
        // Called explicitly because callActivityOnResume only invokes onResume.
        root.onPostResume();
        app.waitForText("Prices text");
        assertTrue(app.describe().contains("Notification"));
        // Opening the detail marks the row read and removes the posted notification.
        assertTrue(rows().contains("n-price read Prices"));
        assertNull(shadowOf(notifications).getNotification("n-price", 1));
    }

    @Test
    public void listShowsUnreadOpensTheRecordAndItsMenusChangeTheStore() throws Exception {
        login();
        afterStart();
        drawer("Notifications");
        app.waitForText("Visit Castell Foods");
        // The badge counts unread rows: two at first, one after the visit is opened, and zero
        // after mark-all-read.
        assertEquals(2, drawerItem("Notifications").badgeCount);
        app.tap("Visit Castell Foods");
        app.waitForText("Open object");
        assertTrue(rows().contains("n-visit read"));
        assertEquals(1, drawerItem("Notifications").badgeCount);
        app.tap("Open object");
        app.waitForText("office@castell.example");
        // Back from the record returns to the notification's detail, where the header menu is
        // used.
        root.onBackPressed();
        app.waitForText("Open object");
        menu(R.id.mark_unread);
        assertTrue(rows().contains("n-visit unread"));
        menu(R.id.delete);
        assertEquals("n-welcome unread Welcome; ", rows());
        // After the delete, only the Welcome entry remains, and the screen shows it.
        app.waitForText("Welcome");
        menu(R.id.mark_all_read);
        assertEquals("n-welcome read Welcome; ", rows());
        assertEquals(0, drawerItem("Notifications").badgeCount);
        menu(R.id.delete_all);
        assertEquals("", rows());
        // AppDriver.find returns null once no view with the text remains in the window.
        assertNull(AppDriver.find(app.screen.getWindow().getDecorView(), "Welcome"));
    }

    // Reads the app's table directly, ordered by Id, and renders each row as "Id read Title; " or
    // "Id unread Title; " so the whole table compares as one string. An empty table gives "". Only
    // a Read value of 1 counts as read.
    private String rows() {
        NotificationStore store = new NotificationStore(DataRepository.instance);
        android.database.Cursor c = store.queryCursor("SELECT Id, Read, NotificationTitle FROM dashfacePushNotificationElement ORDER BY Id", new String[0]);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) out.append(c.getString(0)).append(c.getLong(1) == 1 ? " read " : " unread ").append(c.getString(2)).append("; ");
        c.close();
        return out.toString();
    }

    // Scans the adapter's items rather than row views, so badgeCount reflects the drawer's model.
    // It throws if no SlidingMenuItem has this exact title.
    private SlidingMenuItem drawerItem(String title) {
        ListView list = root.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SlidingMenuItem && title.equals(((SlidingMenuItem) item).title)) return (SlidingMenuItem) item;
        }
        throw new AssertionError("no drawer item " + title);
    }

    // Builds a fresh row view for each position to find the title, then clicks at that position.
    // The 400 ms main-looper advance lets delayed drawer actions run before AppDriver.idle()
    // handles the rest.
    private void drawer(String title) {
        ListView list = root.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.find(row, title) != null) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The header's overflow button, then an item of the popup menu it shows. */
    private void menu(int id) {
        // Robolectric keeps the most recently shown PopupMenu, and its item listener is called
        // with the item of this id in place of a tap in the popup.
        visible(app.screen.getWindow().getDecorView(), R.id.moreOverflowButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppDriver.idle();
    }

    // A depth-first search that never enters a subtree whose root is not shown. When several shown
    // views match, the last one in child order wins, because later finds overwrite found. The
    // children of a matching view are not searched.
    private static View visible(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        View found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = visible(((ViewGroup) view).getChildAt(i), id);
                if (v != null) found = v;
            }
        }
        return found;
    }
}
