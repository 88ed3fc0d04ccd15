/*
 * Shows a debug console whose three action-bar tabs all write into one selectable text view. The
 * SQLite and SYNC tabs dump logcat output for the DB and SYNC tags, and the APP-INFO tab writes
 * app, settings, sync-state, device and network details. Each loader first clears consoleView and
 * ends by calling updateShareIntent, so the share action carries the text just loaded once the
 * options menu has created shareProvider. The reset menu item clears the device log buffer and
 * empties the view.
 */
package de.bralevel.dashface;

import app.offline.sync.OfflineSyncManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import app.model.CredentialStore;
import app.util.AppUtils;

import de.infonova.ifas.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogDebugActivity extends AppCompatActivity {
    /**
     * The one output view for every tab; loaders replace its whole content with setText("") and
     * then append to it, so switching tabs discards the previous tab's text.
     */
    public TextView consoleView;
    /**
     * Null until onCreateOptionsMenu runs; loaders can run before that, which is why
     * updateShareIntent only sets the intent when this is non-null.
     */
    public ShareActionProvider shareProvider;

    /**
     * Selecting or reselecting the SQLite tab reloads the DB-tagged log, so tapping the active tab
     * again acts as a refresh; unselecting does nothing because the next tab clears the view
     * anyway.
     */
    class DbLogTabListener implements ActionBar.TabListener {
        DbLogTabListener() {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            LogDebugActivity.loadDbLog(LogDebugActivity.this);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            LogDebugActivity.loadDbLog(LogDebugActivity.this);
        }
    }

    /**
     * Same pattern as the DB listener, but for the SYNC log tag.
     */
    class SyncLogTabListener implements ActionBar.TabListener {
        SyncLogTabListener() {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            LogDebugActivity.loadSyncLog(LogDebugActivity.this);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            LogDebugActivity.loadSyncLog(LogDebugActivity.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_activity);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textView = (TextView) findViewById(R.id.consoleText);
        this.consoleView = textView;
        textView.setTextIsSelectable(true);
        ActionBar actionBar = getSupportActionBar();
        // Navigation mode 2 is set before any tab is added, and the title is hidden so the tab bar
        // takes its place.
        actionBar.setNavigationMode(2);
        actionBar.setDisplayShowTitleEnabled(false);
        // The first tab added becomes the selected one, so its listener fires here and the SQLite
        // log is loaded as the screen opens.
        actionBar.addTab(actionBar.newTab().setText("SQLite").setTabListener(new DbLogTabListener()));
        actionBar.addTab(actionBar.newTab().setText("SYNC").setTabListener(new SyncLogTabListener()));
        // The APP-INFO listener is anonymous but follows the same select and reselect reload rule
        // as the two named listeners.
        actionBar.addTab(actionBar.newTab().setText("APP-INFO").setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                LogDebugActivity.showAppInfo(LogDebugActivity.this);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                LogDebugActivity.showAppInfo(LogDebugActivity.this);
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources inflate into the same menu; the share item comes from share_menu, so
        // the lookup below must follow both inflations.
        getMenuInflater().inflate(R.menu.debug_log_menu, menu);
        getMenuInflater().inflate(R.menu.share_menu, menu);
        // Pushes the current console text straight away, so content loaded before the menu existed
        // can be shared.
        this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        updateShareIntent();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than 16908332 enters the first branch, where only the reset item acts;
        // 16908332 finishes the activity. The method returns false in every case, even after
        // handling an item.
        int itemId = item.getItemId();
        if (itemId != 16908332) {
            if (itemId == R.id.menu_item_reset) {
                try {
                    // "logcat -c" empties the device log buffer, so the next DB or SYNC load shows
                    // only newer entries; if the command fails the trace is printed and the view
                    // is still cleared.
                    Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.consoleView.setText("");
            }
        } else {
            finish();
        }
        return false;
    }

    /**
     * Builds a plain-text SEND intent from the view's current text; each loader calls this last so
     * the intent is rebuilt from the text it just wrote.
     */
    public final void updateShareIntent() {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", this.consoleView.getText());
        ShareActionProvider shareActionProvider = this.shareProvider;
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Writes "Key: Value" and a newline; a null value is printed through string concatenation,
     * e.g. appendLine("User-Id", null) gives "User-Id: null".
     */
    public final void appendLine(String Key, String Value) {
        this.consoleView.append(Key + ": " + Value + '\n');
    }

    /**
     * Static so tab listeners can call it with the activity; clears the view and writes bold HTML
     * section headers, each followed by key lines: app, settings, offline, system and network.
     */
    public static void showAppInfo(LogDebugActivity logDebugActivity) {
        logDebugActivity.consoleView.setText("");
        logDebugActivity.consoleView.append(Html.fromHtml("<b>dashface App:</b><br>"));
        CredentialStore config = DashfaceApplication.instance.getDataStore().config;
        try {
            // Three separate package lookups; a NameNotFoundException skips the remaining version
            // lines but the report goes on with the settings section.
            logDebugActivity.appendLine("App-Version", logDebugActivity.getPackageManager().getPackageInfo(logDebugActivity.getPackageName(), 0).versionName);
            logDebugActivity.appendLine("App-Version-Code", String.valueOf(logDebugActivity.getPackageManager().getPackageInfo(logDebugActivity.getPackageName(), 0).versionCode));
            logDebugActivity.appendLine("App-Identifier", String.valueOf(logDebugActivity.getPackageManager().getPackageInfo(logDebugActivity.getPackageName(), 0).packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        logDebugActivity.consoleView.append(Html.fromHtml("<br><b>dashface Settings:</b><br>"));
        logDebugActivity.appendLine("Service-Url", config.getServiceUrl());
        logDebugActivity.appendLine("Service-Version", config.serviceVersion);
        logDebugActivity.appendLine("Client-Name", config.clientName);
        logDebugActivity.appendLine("Client-Id", config.clientId);
        logDebugActivity.appendLine("Group-Id", config.groupId);
        logDebugActivity.appendLine("User-Name", config.userName);
        logDebugActivity.appendLine("User-Id", config.userId);
        logDebugActivity.appendLine("User-Default Language", config.defaultLanguage);
        logDebugActivity.appendLine("Dashface Display-Mode", DashfaceApplication.instance.deviceType.toString());
        logDebugActivity.consoleView.append(Html.fromHtml("<br><b>dashface offline:</b><br>"));
        logDebugActivity.appendLine("Dashface Offlinemode", DashfaceApplication.instance.getSyncHelper().getOfflineMode().toString());
        logDebugActivity.appendLine("Dashface Sync-Mobile", String.valueOf(DashfaceApplication.instance.getSyncHelper().isSyncOnMobile()));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(logDebugActivity);
        // Sync status starts as succeeded and is only downgraded. While a sync runs it shows
        // in-progress, with "-" if no date is stored. Otherwise a missing date reads "no sync
        // yet", and the state becomes error only when LastDownloadSyncSucceed is stored as false.
        // A fresh install therefore shows "no sync yet - " plus the succeeded text, because the
        // flag defaults to true.
        int stateText = R.string.sync_state_succeed;
        String lastDateText = pref.getString("LastDownloadSyncDateString", null);
        if (OfflineSyncManager.isSyncRunning(logDebugActivity)) {
            stateText = R.string.sync_state_in_progress;
            if (lastDateText == null) {
                lastDateText = "-";
            }
        } else {
            if (lastDateText == null) {
                lastDateText = "no sync yet";
            }
            if (!pref.getBoolean("LastDownloadSyncSucceed", true)) {
                stateText = R.string.sync_state_error;
            }
        }
        logDebugActivity.appendLine("Last sync", lastDateText + " - " + logDebugActivity.getString(stateText));
        logDebugActivity.consoleView.append(Html.fromHtml("<br><b>System:</b><br>"));
        logDebugActivity.appendLine("System-Language", AppUtils.getAppLocale().getLanguage());
        logDebugActivity.appendLine("Device-Id", AppUtils.getAndroidId());
        logDebugActivity.appendLine("Device Brand", Build.BRAND);
        logDebugActivity.appendLine("Device Model", Build.MODEL);
        logDebugActivity.appendLine("Android Version", Build.VERSION.RELEASE);
        String orientationName = "portrait";
        // The display rotation is mapped to a label: 0 gives portrait, 90 landscape, 180 reverse
        // portrait, and any other value reverse landscape.
        int orientation = ((WindowManager) logDebugActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        if (orientation != Surface.ROTATION_0) {
            if (orientation != Surface.ROTATION_90) {
                if (orientation != Surface.ROTATION_180) {
                    orientationName = "reverse landscape";
                } else {
                    orientationName = "reverse portrait";
                }
            } else {
                orientationName = "landscape";
            }
        }
        logDebugActivity.appendLine("Device Orientation", orientationName);
        NetworkInfo networkInfo = ((ConnectivityManager) logDebugActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        logDebugActivity.consoleView.append(Html.fromHtml("<br><b>Network:</b><br>"));
        // no active network while the device is offline
        if (networkInfo != null) {
            logDebugActivity.appendLine("Network Connected", String.valueOf(networkInfo.isConnected()));
            logDebugActivity.appendLine("Network Type", networkInfo.getTypeName());
            logDebugActivity.appendLine("Network Sub-Type", networkInfo.getSubtypeName());
        } else {
            logDebugActivity.appendLine("Network Connected", "false");
        }
        // Rebuilds the share intent now that the whole report is in the view.
        logDebugActivity.updateShareIntent();
    }

    /**
     * Static entry point used by the SQLite tab listener; the tag is "DB".
     */
    public static void loadDbLog(LogDebugActivity logDebugActivity) {
        logDebugActivity.loadLogcat("DB");
    }

    /**
     * Static entry point used by the SYNC tab listener; the tag is "SYNC".
     */
    public static void loadSyncLog(LogDebugActivity logDebugActivity) {
        logDebugActivity.loadLogcat("SYNC");
    }

    /**
     * Runs logcat for one tag and appends its output. With -d logcat dumps the buffer and exits,
     * so readLine reaches end of stream; -s TAG:* limits output to that tag at every priority; -v
     * raw prints only message text. Example: "DB" runs "logcat -v raw -d -s DB:*".
     */
    public final void loadLogcat(String logTag) {
        this.consoleView.setText("");
        Process process = null;
        BufferedReader bufferedReader2 = null;
        try {
            process = Runtime.getRuntime().exec(String.format("logcat -v raw -d -s %s:*", logTag));
            bufferedReader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = bufferedReader2.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line + '\n');
            }
            // The collected lines go in with one append, followed by two more line breaks.
            this.consoleView.append(builder.toString() + '\n');
            this.consoleView.append("\n");
        } catch (IOException e) {
        } finally {
            // The reader is closed and the process destroyed whether or not reading succeeded, so
            // no logcat process is left running.
            if (bufferedReader2 != null) {
                try {
                    bufferedReader2.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        updateShareIntent();
    }
}
