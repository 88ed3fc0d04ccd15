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
}
