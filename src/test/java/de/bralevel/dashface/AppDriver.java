package de.bralevel.dashface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import keystore.AndroidKeyStoreStandIn;
import stubserver.StandInServer;

/** Drives the app under Robolectric as a user would: starts it, follows the screens it opens, reads them. */
public class AppDriver {
    public final StandInServer server;
    public Activity screen;

    public AppDriver() throws java.io.IOException {
        this(StandInServer.start(0));
    }

    public AppDriver(StandInServer server) {
        this.server = server;
        AndroidKeyStoreStandIn.install();
        // FileProvider caches its roots statically: forget the files folder of an earlier test's app
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app's crash handler ends the process (System.exit), which would end the whole test JVM: a background
        // task left over from an earlier test, whose database is gone, must not take the later tests with it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("uncaught in " + thread.getName());
            error.printStackTrace();
        });
    }

    /** Starts the program the way the launcher does and follows it to the screen it shows. */
    public Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        return follow();
    }

    /** Builds each activity that the current one started, until none is pending. */
    public Activity follow() {
        idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        return screen;
    }

    /** Runs the main looper while background work (AsyncTasks, HTTP calls) goes on, until the condition holds. */
    public void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
                }
                // the paused main looper's clock moves on with real time, so delayed posts run too
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the app has opened a screen of the given type, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> type, long timeoutMs) {
        waitUntil(type.getSimpleName(), timeoutMs, () -> type.isInstance(follow()));
        return (T) screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The activity, its title and the texts of its visible views. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        if (screen == null) {
            return "(no screen)";
        }
        out.append("screen: ").append(screen.getClass().getSimpleName()).append('\n');
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        out.append("title: ").append(title).append('\n');
        texts(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            out.append("  [field] ").append(((TextInputLayout) view).getHint()).append(": ")
                    .append(((TextInputLayout) view).getEditText().getText()).append('\n');
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    // ---- helpers shared by the tests

    /** Types service URL, client, user and password into the login screen's fields (no press). */
    public void enterLogin(String client, String user, String password) {
        type(de.infonova.ifas.R.id.input_service, server.getServiceUrl());
        type(de.infonova.ifas.R.id.input_client, client);
        type(de.infonova.ifas.R.id.input_email, user);
        type(de.infonova.ifas.R.id.input_password, password);
    }

    /** Starts the program, logs in with these credentials and waits (60 s) for the main screen. */
    public RootViewActivity login(String client, String user, String password) {
        launch();
        enterLogin(client, user, password);
        click(de.infonova.ifas.R.id.btn_login);
        return waitForScreen(RootViewActivity.class, 60000);
    }

    /** Lets the paused main looper's clock run on by ms, running what comes due. */
    /** Lets the answers of requests still under way arrive and run in this test, then stops the server. */
    public void stop() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(50);
            idleFor(50);
        }
        server.stop();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitUntil, but moves the main looper's clock on by stepMs before each check, so delayed posts come due. */
    public void waitTicking(String what, long timeoutMs, long stepMs, Callable<Boolean> condition) {
        waitUntil(what, timeoutMs, () -> {
            idleFor(stepMs);
            return condition.call();
        });
    }

    /** The first visible view below view (itself included) that shows exactly this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits (20 s) until the current screen shows a visible view with this text. */
    public void waitForText(String text) {
        waitUntil(text, 20000, () -> find(screen.getWindow().getDecorView(), text) != null);
    }

    /** Taps the view: a list row through its list (item click), else the nearest clickable view around it. */
    public static void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
            if (c.hasOnClickListeners()) {
                c.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap");
    }

    /** Taps the visible view of the current screen that shows this text (see tap(View)). */
    public void tap(String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no '" + text + "' on " + describe());
        tap(v);
    }

    /** A user's pause before the next tap: the screens ignore taps for 300 ms after the last one. */
    public static void pause() {
        idleFor(400);
    }

    /** Clicks the view after a user's pause. */
    public static void press(View v) {
        pause();
        v.performClick();
        idle();
    }

    /** Picks the activity's options-menu item after a user's pause. */
    public static void menu(Activity activity, int id) {
        pause();
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Waits (15 s) until the screen's description holds the text, and returns that description. */
    public String waitText(String text) {
        waitUntil("'" + text + "'", 15000, () -> describe().contains(text));
        return describe();
    }

    /** The texts of the TextViews at and below v, each as |text|. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append('|').append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The child of the list that shows this text. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains("|" + text + "|")) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Clicks the main screen's tab that shows this name and follows the screens it opens. */
    public void openTab(RootViewActivity root, String name) {
        ViewGroup tabs = root.tabBar.tabContainer;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (texts(tabs.getChildAt(i)).contains("|" + name + "|")) {
                tabs.getChildAt(i).performClick();
                follow();
                return;
            }
        }
        throw new AssertionError("no tab " + name + " in " + texts(tabs));
    }

    /** Changes views in the stand-in server's store before a login: triples of view id, attribute, value. */
    @SuppressWarnings("unchecked")
    public void changeViews(Object... changes) throws ReflectiveOperationException {
        java.lang.reflect.Field views = stubserver.Store.class.getDeclaredField("views");
        views.setAccessible(true);
        for (java.util.Map<String, Object> v : (java.util.List<java.util.Map<String, Object>>) views.get(server.store()))
            for (int i = 0; i + 2 < changes.length; i += 3)
                if (changes[i].equals(v.get("Id"))) v.put((String) changes[i + 1], changes[i + 2]);
    }

    /** A view Definition given as JSON, in the plist form the stand-in server sends. */
    public static String plist(String json) throws Exception {
        java.lang.reflect.Method plist = stubserver.Store.class.getDeclaredMethod("plist", Object.class);
        plist.setAccessible(true);
        return (String) plist.invoke(null, new com.fasterxml.jackson.databind.ObjectMapper().readValue(json, java.util.Map.class));
    }

    /** Swaps the controller's page for one that records what the app evaluates in it, then reports the page loaded. */
    public java.util.List<String> recordScripts(app.scripting.WebScriptingController c) {
        android.webkit.WebView loaded = c.webView;
        final java.util.List<String> js = new java.util.concurrent.CopyOnWriteArrayList<>();
        c.webView = new android.webkit.WebView(screen) {
            @Override
            public void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
                js.add(script);
            }
        };
        shadowOf(loaded).getWebViewClient().onPageFinished(c.webView, "file:///android_asset/");
        return js;
    }

    /** The detail fragment (MetaViewDetailFragment) the activity shows, or null. */
    public static app.aggregation.MetaViewDetailFragment detail(androidx.fragment.app.FragmentActivity root) {
        for (androidx.fragment.app.Fragment f : root.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.aggregation.MetaViewDetailFragment && f.isAdded()) return (app.aggregation.MetaViewDetailFragment) f;
        }
        return null;
    }

    /** The fragment in the activity's content area (R.id.fragment_content). */
    public static androidx.fragment.app.Fragment content(androidx.fragment.app.FragmentActivity root) {
        return root.getSupportFragmentManager().findFragmentById(de.infonova.ifas.R.id.fragment_content);
    }

    /** How many requests the server got whose lower-cased path ends with suffix. */
    public int countRequests(String suffix) {
        int n = 0;
        for (StandInServer.Received r : server.received()) {
            if (r.path.toLowerCase().endsWith(suffix)) n++;
        }
        return n;
    }

    /** The text of the current screen's TextView with this id. */
    public String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The app's string resource. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
