/*
 * Runs the app's start screen and its startup chain. The start button calls initialize, which may
 * run a handshake and then prepareLogin. prepareLogin works out whether the stored credentials
 * changed and fills the shared DataRepository. It then logs on via a PingTask, or opens the local
 * root view when offline. After logon, LogonTask hands over to verifyLicenseAndSync and startSync.
 * That chain is aggregation (optional), then ConfigTask, then offline files or TemplateLoadTask,
 * then openRootView. Each step shares dataStore, progressDialog, currentTask and the syncPending
 * and synchComplete flags, and the static run* helpers let outside listener classes resume the
 * chain. ACTION_VIEW intents write login parameters into the default preferences first.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.infonova.ifas.R;

import app.ui.OfflineSettings;
import app.ui.DialogRetryListener;
import app.ui.RegisterAccountListener;
import app.ui.ContactMailListener;
import app.DemoMessageListener;
import app.ui.ProgressCallback;
import app.ui.CancelTaskListener;
import app.ui.StartTaskListener;
import app.ui.dialog.TextInputDialog;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.ViewDefinition;
import app.model.CredentialStore;
import app.net.request.LogonRequest;
import app.net.request.TemplateRequest;
import app.backup.database.SchemaManager;
import app.scripting.WebScriptingController;
import app.util.AppUtils;
import app.util.ClearDataTask;
import f.a.a.m2.sync.AggregationTask;
import f.a.a.m2.sync.ConfigTask;
import f.a.a.m2.sync.PingTask;
import app.ui.progress.FeatureFlag;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.printer.PrinterSettings;
import app.offline.files.OfflineFilesSyncTask;
import auth.config.SecureStorageUtils;
import auth.config.PublicKeyHandshakeTask;
import auth.config.HandshakeSettings;
import login.HandshakeTask;
import login.HandshakeListener;
import login.ServiceListResult;
import app.offline.sync.OfflineSyncManager;
import ui.callbacks.ProgressListener;
import app.util.JsonUtil;
import app.util.JsonException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class MainActivity extends Activity implements ProgressListener {

    /**
     * Only cancelled here, in onBackPressed; nothing in this class assigns it.
     */
    public LogonTask loginTask;
    /**
     * The latest chain step. LogonTask and TemplateLoadTask set it in their constructors, and
     * runConfiguration and startSync set it before executing. onDestroy cancels it, and onResume
     * re-shows the progress dialog while it is still RUNNING.
     */
    public AsyncTask currentTask;
    public ConfigTask configureTask;
    public AggregationTask aggregationTask;
    public TemplateLoadTask templateTask;
    public DataRepository dataStore;
    /**
     * Starts true. verifyLicenseAndSync may only skip a full sync when the "forceSynch" preference
     * is false or this flag is already false; every sync path clears it.
     */
    public boolean syncPending;
    /**
     * Mirrors the persisted "synchComplete" preference. While false, openRootView starts a sync
     * instead of opening RootViewActivity. It is set true only after TemplateLoadTask succeeds,
     * and reset to false before an aggregation run.
     */
    public boolean synchComplete;
    /**
     * Created in logon and reused by every later step, which hide, show or dismiss the same
     * instance; those steps assume logon has already run.
     */
    public ProgressDialog progressDialog;
    public RelativeLayout rootLayout;
    /**
     * Looked up inside the inflated startup view by showStartupView; after setupLayout it still
     * points at the old view tree until showStartupView runs again.
     */
    public TextView statusText;
    public View startupView;
    /**
     * Attached to button1 by setupLayout; starts the whole startup chain.
     */
    public final View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initialize();
        }
    };
    /**
     * Attached to button2 by setupLayout.
     */
    public final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSettings(MainActivity.this);
        }
    };
    /**
     * Taken from DashfaceApplication.instance in onCreate and used as the holder of the
     * process-wide data store, sync helper and demo flag (downloading).
     */
    public DashfaceApplication application;

    /**
     * Defaults before onCreate: a sync is pending, nothing is synced yet, and no task runs.
     */
    public MainActivity() {
        syncPending = true;
        synchComplete = false;
        currentTask = null;
    }

    public static void openSettings(MainActivity activity) {
        Intent settingsActivity = new Intent();
        settingsActivity.setClass(activity, SettingsActivity.class);
        activity.startActivity(settingsActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.DashfaceTheme_Light);
        OfflineSyncManager.setSyncRunning(false, this);
        setContentView(R.layout.main);
        SharedPreferences defValues = PreferenceManager.getDefaultSharedPreferences(this);

        // First run only: the mode follows the current orientation, so portrait gives "PHONE" and
        // landscape gives "TABLET". Later reads compare only against "TABLET", so any other stored
        // value means phone.
        if (!defValues.contains("displayMode")) {
            int orientation = getResources().getConfiguration().orientation;
            SharedPreferences.Editor e = defValues.edit();
            e.putString("displayMode", (orientation == Configuration.ORIENTATION_PORTRAIT) ? "PHONE" : "TABLET");
            e.commit();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A sync finished in an earlier session lets openRootView go straight to RootViewActivity
        // without syncing again.
        synchComplete = prefs.getBoolean("synchComplete", false);

        DashfaceApplication.DeviceType deviceMode = prefs.getString("displayMode", "TABLET").equals("TABLET") ? DashfaceApplication.DeviceType.TABLET : DashfaceApplication.DeviceType.PHONE;
        application = DashfaceApplication.instance;
        // reset runs before deviceType is assigned, so the new type is not cleared by it.
        application.reset();
        application.deviceType = deviceMode;

        // if call from other process send parameters to shared props
        Intent intent = getIntent();
        // A VIEW intent carries clientName, userName, serviceUrl, Password and forceSynch as URI
        // query parameters; they are written to preferences before any login step reads them.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            storeIntentParams(intent);
        }

        // The message shown is the caller's "Message" extra when it is non-empty; a missing or
        // empty message falls back to the generic no-license text.
        if (intent.hasExtra("LicenseExpired")) {
            boolean expired = intent.getBooleanExtra("LicenseExpired", false);
            if (expired) {
                String message = intent.getStringExtra("Message");

                if ((message != null) && !(message.equals(""))) {
                    showMessage(R.string.no_license, message);
                } else {
                    showMessageResource(R.string.no_license, R.string.no_license_description);
                }
            }
        }

        fillDefaultSettings(application);
    }

    /**
     * Writes defaults only for keys that are missing and commits them in one batch. With current
     * year Y, leftYear becomes "Y" and rightYear "Y-1", and beginFiscalYear becomes "0". The
     * printer preference goes through PrinterSettings, which is created lazily on the application.
     */
    public static void fillDefaultSettings(DashfaceApplication application) {
        // fill in missing default settings
        DashfaceApplication app = application;
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        SharedPreferences.Editor appEditor = appPrefs.edit();
        // Only a missing key counts here, so a stored empty string is kept; storeIntentParams
        // treats an empty string as missing.
        if (appPrefs.getString("leftYear", null) == null) {
            appEditor.putString("leftYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        }
        if (appPrefs.getString("rightYear", null) == null) {
            appEditor.putString("rightYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
        }
        if (appPrefs.getString("beginFiscalYear", "").equals("")) {
            appEditor.putString("beginFiscalYear", Integer.toString(0));
        }
        // Written through PrinterSettings rather than appEditor, so this value does not depend on
        // the commit below.
        if (appPrefs.getString("PRINTER_SETTING", "").equals("")) {
            if (app.settings == null) {
                app.settings = new PrinterSettings(app);
            }
            PrinterSettings printerSettings = app.settings;
            printerSettings.putPreference("PRINTER_SETTING", "SYSTEM");
            printerSettings.printerType = PrinterSettings.PrinterType.SYSTEM;
        }
        // commit writes synchronously, so the defaults are readable as soon as the method returns.
        appEditor.commit();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        OfflineSyncManager.closeDatabase();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // if call from other process send parameters to shared props
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            application.getSyncHelper().setOfflineMode(OfflineSettings.OfflineMode.MANUALLY);
            storeIntentParams(intent);

            // reset templates to reload obj type names
            if (application.getDataStore() != null) {
                DataRepository repository = application.getDataStore();
                repository.loadTemplates();
                // Each template's view checks are reset after a fresh load, so object type names
                // are re-evaluated for the new account.
                if (repository.templates.values() != null) {
                    DataRepository current = application.getDataStore();
                    current.loadTemplates();
                    for (MetaObject meta : current.templates.values()) {
                        meta.resetViewChecks();
                    }
                }
            }

            // Closes whatever screen the application tracks as current, so control returns to this
            // start screen.
            if (DashfaceApplication.instance.currentActivity != null) {
                DashfaceApplication.instance.currentActivity.finish();
            }
            DashfaceApplication.instance.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupLayout();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString("displayMode", "TABLET");
        DashfaceApplication.DeviceType deviceMode = value.equals("TABLET") ? DashfaceApplication.DeviceType.TABLET : DashfaceApplication.DeviceType.PHONE;

        OfflineSyncManager.isSyncRunningDummy();

        application.reset();
        application.deviceType = deviceMode;

        // onStop dismissed the dialog; showing it again keeps the running step's progress visible.
        if ((currentTask != null) && (currentTask.getStatus() == AsyncTask.Status.RUNNING)) {
            progressDialog.show();
        }
        if (DashfaceApplication.instance.currentActivity != null) {
            // A tracked activity is finished only when a step exists and has stopped running; with
            // no step or a running step it stays open.
            if ((currentTask != null) && (currentTask.getStatus() != AsyncTask.Status.RUNNING)) {
                DashfaceApplication app = DashfaceApplication.instance;
                if (app.currentActivity != null) {
                    app.currentActivity.finish();
                    app.currentActivity = null;
                    System.gc();
                }
                app.currentActivity = null;
            }
        }
        DashfaceApplication.instance.reset();
        rootLayout.setVisibility(View.VISIBLE);

        // The flag is cleared before initialize runs, so the restart happens once per set flag.
        if (application.fullscreen) {
            application.fullscreen = false;
            initialize();
        }
    }

    @Override
    public void onStop() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }


    @Override
    public void onBackPressed() {

        if (loginTask != null) {
            loginTask.cancel(true);
        }

        if (aggregationTask != null) {
            aggregationTask.cancel(true);
        }

        if (configureTask != null) {
            configureTask.cancel(true);
        }

        if (templateTask != null) {
            templateTask.cancel(true);
        }

        super.onBackPressed();
    }

    /**
     * Shows a fresh startup view and installs a new DataRepository as the application's store. It
     * starts a background database check that is never waited on, and sets the demo flag. It then
     * continues with prepareLogin directly for a custom service, or only after a HandshakeTask
     * otherwise.
     */
    public final void initialize() {
        showStartupView();

        dataStore = new DataRepository();
        DashfaceApplication app = application;
        // The old store is detached before the new one is installed, so nothing else keeps
        // referring to it.
        if (app.dataStore != null) {
            app.dataStore = null;
            System.gc();
        }
        app.dataStore = dataStore;

        Thread databaseCheck = new Thread(new Runnable() {
            public void run() {
                DashfaceApplication.checkDatabase();
            }
        });
        databaseCheck.start();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);
        // The demo flag (application.downloading) can only be true when the FEATURE_Demo_Enabled
        // resource is set; it then follows "isDemoMode", which defaults to true.
        if (application.getSyncHelper().context.getResources().getBoolean(R.bool.FEATURE_Demo_Enabled)) {
            application.downloading = settings.getBoolean("isDemoMode", true);
        } else {
            application.downloading = false;
        }
        application.getSyncHelper().includeDeviceCalendar = settings.getBoolean("showSystemEvents", false);
        settings.getBoolean("settings_askExit", false);

        if (application.getSyncHelper().isCustomServiceEnabled()) {
            prepareLogin();
        } else {
            HandshakeTask handshakeTask = new HandshakeTask(dataStore, new HandshakeListener() {
                @Override
                public void onResult(boolean success, ServiceListResult result) {
                    // Three outcomes are handled. A successful call with a succeeded result
                    // applies it and continues. A successful call with a failed result shows the
                    // server message and stops. A failed call with no result continues with
                    // prepareLogin anyway. A failed call that still returned a result does
                    // nothing.
                    if (success && result.succeeded) {
                        application.getDataStore().config.applyLoginResult(result);
                        prepareLogin();
                    } else if (success && (result != null) && !result.succeeded) {
                        showMessageFor(MainActivity.this, R.string.information, result.message);
                    } else if (!success && (result == null)) {
                        runPrepareLogin(MainActivity.this);
                    }
                }
            });
            handshakeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sets dataStore.settings by comparing credentials.plist with the current preferences. It
     * loads credentials from preferences or the demo resource, checks the service URL and client
     * for custom services, and may ask for registration or a password before calling logon.
     */
    public final void prepareLogin() {

        CredentialStore.LicenseState licenseState;

        // try to load current settings

        Map<String, Object> oldSettings = null;
        try {
            // Read or parse errors are only logged and leave oldSettings null, so a broken file is
            // treated like a missing one.
            File f = new File(DashfaceApplication.instance.getFilesDir() + File.separator + "credentials.plist");
            if (f.exists()) {
                oldSettings = JsonUtil.readFile(f);
            }
        } catch (JsonException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // evaluate settings changes
        if (oldSettings == null) {
            if (DashfaceApplication.instance.downloading) {
                licenseState = CredentialStore.LicenseState.DEMO;
            } else {
                licenseState = CredentialStore.LicenseState.CHANGED;
            }
        } else {
            SharedPreferences newSettings = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
            // Keys are compared in order userName, clientName, serviceUrl, isDemoMode, and the
            // first difference gives CHANGED. For example, a saved userName "a" against a
            // preference "b" gives CHANGED, while a key absent from the file never counts as a
            // change.
            Object oldValue = oldSettings.get("userName");
            if ((oldValue != null) && !oldValue.equals(newSettings.getString("userName", ""))) {
                licenseState = CredentialStore.LicenseState.CHANGED;
            } else {
                oldValue = oldSettings.get("clientName");
                if ((oldValue != null) && !oldValue.equals(newSettings.getString("clientName", ""))) {
                    licenseState = CredentialStore.LicenseState.CHANGED;
                } else {
                    oldValue = oldSettings.get("serviceUrl");
                    if ((oldValue != null) && !oldValue.equals(newSettings.getString("serviceUrl", ""))) {
                        licenseState = CredentialStore.LicenseState.CHANGED;
                    } else {
                        oldValue = oldSettings.get("isDemoMode");
                        if ((oldValue != null) && ((Boolean) oldValue != DashfaceApplication.instance.downloading)) {
                            licenseState = CredentialStore.LicenseState.CHANGED;
                        } else {
                            licenseState = CredentialStore.LicenseState.UNCHANGED;
                        }
                    }
                }
            }
        }

        dataStore.settings = licenseState;

        // load account information
        if (!application.downloading) {
            if (dataStore.settings == CredentialStore.LicenseState.CHANGED) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
                CredentialStore config = application.dataStore.config;
                if (config != null) {
                    String val = settings.getString("clientName", "");
                    config.setClientName(val);

                    val = settings.getString("userName", "");
                    config.setUserName(val);

                    {
                        val = settings.getString("serviceUrl", "");
                        if (val != null) {
                            if (!val.endsWith("/")) {
                                val += "/";
                            }
                        }
                        config.setServiceUrl(val);
                    }
                }
            }
        } else {
            Map<String, Object> data = null;
            try {
                InputStream is = DashfaceApplication.instance.getResources().openRawResource(R.raw.demo_settings);
                String text = "";
                int ch;
                // Reads the raw resource one byte at a time and turns each byte into one char.
                while ((ch = is.read()) != -1) {
                    text += (char) ch;
                }
                is.close();
                data = JsonUtil.parse(text);
            } catch (JsonException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data != null) {
                Object key = data.get("clientName");
                if (key != null) {
                    application.dataStore.config.setClientName((String) key);
                }
                key = data.get("userName");
                if (key != null) {
                    application.dataStore.config.setUserName((String) key);
                }
                key = data.get("serviceUrl");
                if (key != null) {
                    application.dataStore.config.setServiceUrl((String) key);
                }
                // The demo password is stored as its SHA-1 hex digest, not as plain text.
                key = data.get("Password");
                if (key != null) {
                    String oldKey = (String) key;
                    String newKey = AppUtils.sha1Hex(oldKey.toCharArray());

                    application.dataStore.config.setPassword(newKey);
                }
                // A fixed URL overrides serviceUrl and clears the demo flag, so later checks such
                // as the password prompt take the normal path. The license state below is still
                // set to DEMO.
                key = data.get("FixedServiceUrl");
                if (key != null) {
                    application.dataStore.config.setServiceUrl((String) key);

                    application.downloading = false;
                }
            }
            application.dataStore.settings = CredentialStore.LicenseState.DEMO;
        }

        // Only custom services are checked here. The URL must be non-empty and parse as a
        // java.net.URL, and the client name must be set; otherwise a message is shown and the
        // chain stops.
        if (application.getSyncHelper().isCustomServiceEnabled()) {
            String serviceUrl = dataStore.config.serviceUrl;
            boolean urlOK = (serviceUrl != null) && !serviceUrl.equals("");
            if (urlOK) {
                try {
                    new URL(dataStore.config.serviceUrl);
                    urlOK = true;
                } catch (Exception e) {
                    urlOK = false;
                }
            }

            if (!urlOK) {
                showMessageResource(R.string.information, R.string.serviceurl_wrong_or_missing);
                return;
            }

            if (TextUtils.isEmpty(dataStore.config.clientName)) {
                showMessageResource(R.string.information, R.string.client_wrong_or_missing);
                return;
            }
        }

        // With registration enabled, an empty user name stops the chain. The dialog offers account
        // registration or a retry through the settings listener.
        if (TextUtils.isEmpty(dataStore.config.userName) && application.getSyncHelper().context.getResources().getBoolean(R.bool.FEATURE_Register_Enabled)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_DayNight_DarkActionBar);
            builder.setTitle(R.string.information)
                    .setMessage(R.string.username_wrong_or_missing)
                    .setCancelable(true)
                    .setPositiveButton(R.string.register_account, new RegisterAccountListener(this))
                    .setNegativeButton(R.string.settings, new DialogRetryListener(this));
            final AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // always autologon in demo mode
        if (!application.getSyncHelper().savePassword && !application.downloading) {
            TextInputDialog dialog = new TextInputDialog(
                    MainActivity.this,
                    new TextInputDialog.TextInputListener() {
                        @Override
                        public void onTextEntered(EditText input, String inputText) {
                            int len = input.length();
                            char[] buffer = new char[len];
                            input.getText().getChars(0, len, buffer, 0);
                            String old = dataStore.config.getPassword();
                            dataStore.config.setPasswordChars(buffer);
                            logon(old);
                        }
                    },
                    getString(R.string.password),
                    "",
                    false,
                    false,
                    true,
                    0,
                    true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
        } else {
            logon(dataStore.config.getPassword());
        }
    }

    /**
     * Creates the shared progress dialog and runs a PingTask. Its callback ignores the ping result
     * and asks dataStore.shouldFetchOnline. When online it hands over to PublicKeyHandshakeTask.
     * When offline it accepts only an unchanged password: a prompt that set "y" over an old "x"
     * restores "x" and reports a failed logon. An unchanged password opens the root view from
     * local data.
     */
    public final void logon(final String oldPW) {
        PingTask ping = new PingTask(dataStore) {
            @Override
            public void onResult(boolean result) {
                if (dataStore.shouldFetchOnline()) {
                    new PublicKeyHandshakeTask(dataStore, new StartTaskListener(MainActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if ((oldPW != null) && !oldPW.equals(dataStore.config.getPassword())) {
                    progressDialog.dismiss();

                    dataStore.config.setPassword(oldPW);
                    showMessage(R.string.information, getString(R.string.logon_failed));
                } else {
                    syncPending = false;
                    progressDialog.dismiss();

                    openRootView();
                }
            }
        };
        // Built before the ping starts because the ping callback dismisses it. Cancelling it with
        // back runs CancelTaskListener; touches outside are ignored. Progress runs 0 to 100.
        progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_DarkActionBar);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelTaskListener(this));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getText(R.string.startProgress_login));
        progressDialog.setMax(100);
        progressDialog.show();
        ping.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offline files are loaded before the templates when that feature is supported.
     * ProgressCallback takes over progress reporting, and templates load directly otherwise.
     */
    public static void loadOfflineOrTemplates(MainActivity activity) {
        Log.d("Config", "loadOfflineFiles");
        // Offlinefiles vor den Metas einlesen
        if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Offline_Files)) {
            activity.progressDialog.setProgress(0);
            CharSequence message = activity.getText(R.string.startProgress_offlineFiles);
            activity.progressDialog.setMessage(message);
            OfflineFilesSyncTask offlineFilesSyncTask = new OfflineFilesSyncTask(activity.dataStore, new ProgressCallback(activity));
            offlineFilesSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            activity.loadTemplates();
        }
    }

    /**
     * Resets the dialog to 0 with the template message and starts TemplateLoadTask, which
     * registers itself as currentTask.
     */
    public final void loadTemplates() {
        Log.d("Config", "loadObjectTemplates");

        progressDialog.setProgress(0);
        CharSequence message = getText(R.string.startProgress_dataTemplate);
        progressDialog.setMessage(message);
        templateTask = new TemplateLoadTask(dataStore, this);
        templateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-shows the dialog and picks one path. Without a license it reports and stops. When
     * AppUtils.isVersionGreater(serviceVersion, app version) is true, it reports a version
     * mismatch. Otherwise demo accounts get an info dialog, and other accounts may skip or clear
     * data before startSync.
     */
    public static void verifyLicenseAndSync(MainActivity activity) {
        activity.progressDialog.show();
        CredentialStore config = activity.dataStore.config;

        if (!config.hasLicense) {
            activity.progressDialog.dismiss();
            activity.showMessageResource(R.string.no_license, R.string.no_license_description);
            activity.statusText.setText(R.string.no_license);
        } else if (!AppUtils.isVersionGreater(config.serviceVersion, activity.getVersionName())) {
            // Demo accounts stop at this dialog; its buttons hand control to DemoMessageListener
            // or ContactMailListener.
            if (activity.dataStore.settings == CredentialStore.LicenseState.DEMO) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_DarkActionBar);
                builder.setTitle(R.string.information)
                        .setMessage(R.string.information_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.demo_message, new DemoMessageListener(activity))
                        .setNegativeButton(R.string.mail_request, new ContactMailListener(activity));

                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                // The shortcuts below apply only when "forceSynch" (default true) is false or no
                // sync is pending. With forceSynch true and syncPending true, the code falls
                // straight through to startSync.
                if (!PreferenceManager.getDefaultSharedPreferences(activity.application).getBoolean("forceSynch", true) || !activity.syncPending) {
                    // Unchanged credentials with no config changes reuse local data. openRootView
                    // still starts a sync if synchComplete is false.
                    if (activity.dataStore.settings == CredentialStore.LicenseState.UNCHANGED && !activity.dataStore.config.hasChanges) {
                        activity.syncPending = false;
                        activity.dataStore.loadTemplates(); // reload templates to retrieve obj type names
                        activity.progressDialog.dismiss();

                        if (activity.dataStore.config.deleteOfflineCache) {
                            new SchemaManager(activity.dataStore).rebuildSchema();
                        }
                        activity.openRootView();
                        return;
                    }
                    // Changed credentials with archive files present ask for a clear first; the
                    // clear callback then runs startSync.
                    if (activity.dataStore.settings == CredentialStore.LicenseState.CHANGED && ClearDataTask.hasArchiveFiles()) {
                        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines SettingsChanged gelöscht", null);
                        activity.clearDataIfNeeded();
                        return;
                    }
                }
                activity.syncPending = false;
                activity.startSync();
            }
        } else {
            activity.statusText.setText(R.string.service_mismatch);
            activity.progressDialog.dismiss();
            activity.showMessageResource(R.string.service_mismatch, R.string.service_mismatch_description);
        }
    }

    public static void runClearData(MainActivity activity) {
        activity.clearDataIfNeeded();
    }

    /**
     * Hides the dialog rather than dismissing it so the same instance can come back. The callback
     * clears syncPending either way; only a successful clear shows the dialog again and starts a
     * sync, while failure or abort leaves it hidden.
     */
    public final void clearDataIfNeeded() {
        ClearDataTask clearDataTask = new ClearDataTask(this, dataStore, null, false);
        clearDataTask.callback = new ClearDataTask.ClearDataCallback() {
            @Override
            public void onClearFinished(boolean success, boolean aborted) {
                progressDialog.hide();
                syncPending = false;
                if (success) {
                    progressDialog.show();
                    startSync();
                } else {
                    progressDialog.hide();
                }
            }
        };
        progressDialog.hide();
        clearDataTask.showConfirmDialog();
    }

    /**
     * These static helpers let listener and callback classes outside this activity resume a step
     * of the chain.
     */
    public static void runStartSync(MainActivity activity) {
        activity.startSync();
    }

    public static void runLoadTemplates(MainActivity activity) {
        activity.loadTemplates();
    }

    public static void startConfiguration(MainActivity activity) {
        activity.runConfiguration();
    }

    public static void runSetupLayout(MainActivity activity) {
        activity.setupLayout();
    }

    public static void showMessageFor(MainActivity activity, int titleID, String message) {
        activity.showMessage(titleID, message);
    }

    public static void runInitialize(MainActivity activity) {
        activity.initialize();
    }

    public static void runPrepareLogin(MainActivity activity) {
        activity.prepareLogin();
    }

    /**
     * Runs ConfigTask as the current step. On success it writes the current time into
     * lastUpdateTextView using the last_update_date_format resource, then moves on to offline
     * files or templates. On failure it shows the error in the status text and closes the dialog.
     */
    public final void runConfiguration() {
        progressDialog.setProgress(0);
        CharSequence message = getText(R.string.startProgress_configure);
        progressDialog.setMessage(message);
        configureTask = new ConfigTask(dataStore, this, new ConfigTask.Callback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                if (success) {
                    TextView lastUpdate = (TextView) findViewById(R.id.lastUpdateTextView);
                    if (lastUpdate != null) {
                        lastUpdate.setText(AppUtils.formatCalendar(Calendar.getInstance(), (String) getText(R.string.last_update_date_format)));
                    }
                    loadOfflineOrTemplates(MainActivity.this);
                } else {
                    statusText.setText(errorMessage);
                    progressDialog.dismiss();
                }
            }
        });
        currentTask = configureTask;
        configureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes sure the application holds a data store, then requires online access. Without turnover
     * it goes straight to configuration; with turnover, AggregationTask runs first and hands over
     * to runConfiguration on success.
     */
    public final void startSync() {
        if (application.getDataStore() == null) {
            application.setDataStore(dataStore);
        }
        if (dataStore.shouldFetchOnline()) {
            if (!application.getSyncHelper().isTurnoverEnabled()) {
                runConfiguration();
            } else {
                // Persisting false before aggregation means a sync interrupted here forces another
                // sync on the next openRootView, even after a restart.
                synchComplete = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("synchComplete", false);
                editor.commit();

                progressDialog.setProgress(0);
                CharSequence message = getText(R.string.startProgress_aggregation);
                progressDialog.setMessage(message);
                aggregationTask = new AggregationTask(dataStore, this, new AggregationTask.Callback() {
                    @Override
                    public void onResult(boolean success, String errorMessage) {
                        if (success) {
                            runConfiguration();
                        } else {
                            statusText.setText(errorMessage);
                            progressDialog.dismiss();
                        }
                    }
                });
                currentTask = aggregationTask;
                aggregationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Offline: the user is told the account cannot sync, and the chain stops without
            // dismissing the dialog.
            showMessageResource(R.string.network_disconnected, R.string.cannot_sync_account);
            statusText.setText(R.string.network_disconnected);
        }
    }

    @Override
    public void onProgress(final float progress, long taskComplete, long taskTotal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress((int) progress);
            }
        });
    }

    @Override
    public void onDone() {
    }

    /**
     * Returns an empty string when the package lookup fails; verifyLicenseAndSync compares that
     * value against the service version.
     */
    public final String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The dialog cannot be dismissed with back or outside touches; only its OK button closes it.
     */
    public final void showMessage(int titleID, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_DayNight_DarkActionBar);
        builder.setTitle(titleID)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public final void showMessageResource(int titleID, int messageID) {
        String message = getString(messageID);
        showMessage(titleID, message);
    }

    /**
     * Replaces any previous startup view inside rootLayout. inflate with a root attaches the
     * layout and returns the root, so the table layout is searched in the whole root. statusText
     * keeps its old value if that view is missing.
     */
    public final void showStartupView() {
        rootLayout.removeView(startupView);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.startup_view, rootLayout);
        startupView = layout.findViewById(R.id.tableLayout);
        if (startupView != null) {
            statusText = (TextView) startupView.findViewById(R.id.statusTextView);
        }
    }

    /**
     * setContentView discards the old view tree, so rootLayout and both buttons are looked up
     * again and their listeners re-attached. Any startup view is gone until showStartupView runs
     * again.
     */
    public final void setupLayout() {
        setContentView(R.layout.main);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        Button button1 = (Button) findViewById(android.R.id.button1);
        button1.setOnClickListener(startClickListener);

        Button button2 = (Button) findViewById(android.R.id.button2);
        button2.setOnClickListener(settingsClickListener);
    }

    /**
     * Never opens the root screen before a completed sync. It re-shows the dialog and runs
     * startSync instead, and TemplateLoadTask calls back here once synchComplete is true.
     */
    public final void openRootView() {
        if (!synchComplete) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            startSync();
            return;
        }

        currentTask = null;
        Intent rootViewActivity = new Intent();
        rootViewActivity.setClass(this, RootViewActivity.class);
        startActivity(rootViewActivity);
    }

    /**
     * Copies query parameters from the intent URI into default preferences and clears demo mode.
     * It assumes the intent has a data URI and that the application already holds a data store.
     * Only parameters that are present overwrite stored values.
     */
    public final void storeIntentParams(Intent intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = settings.edit();

        Uri startUri = intent.getData();
        editor.putBoolean("isDemoMode", false);
        String value = startUri.getQueryParameter("clientName");
        if (value != null) {
            editor.putString("clientName", value);
        }
        value = startUri.getQueryParameter("userName");
        if (value != null) {
            editor.putString("userName", value);
        }
        value = startUri.getQueryParameter("serviceUrl");
        if (value != null) {
            editor.putString("serviceUrl", value);
        }
        value = startUri.getQueryParameter("Password");
        // The password is reduced to its SHA-1 hex digest. If the Android keystore is supported,
        // that digest is encrypted with an AES-GCM key under alias "pwHash" before storing;
        // otherwise the hex digest is stored as is.
        if (value != null) {
            KeyGenerator keyGenerator = null;
            if (SecureStorageUtils.supportsKeyStore()) {
                KeyStore keyStore = null;
                try {
                    // Failing to obtain the keystore or key generator aborts with a
                    // RuntimeException; load and init failures are only logged.
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }
                try {
                    keyStore.load(null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }

                // Each call generates a new key under the same alias, so only the most recent
                // ciphertext matches the stored key.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("pwHash",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                try {
                    keyGenerator.init(keyGenParameterSpec);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }

            String pwHash = AppUtils.sha1Hex(value.toCharArray());

            if (!SecureStorageUtils.supportsKeyStore()) {
                value = new String(pwHash.toCharArray());
            } else {
                Cipher c = null;
                SecretKey key = null;
                byte[] encryption = null;

                try {
                    // The cipher picks its own IV. The IV is stored Base64-encoded under the
                    // prefixed "pwHash" key, because decryption needs the same IV.
                    c = Cipher.getInstance("AES/GCM/NoPadding");
                    key = keyGenerator.generateKey();
                    c.init(Cipher.ENCRYPT_MODE, key);
                    encryption = c.getIV();

                    String prefKey = SecureStorageUtils.getPrefKey("pwHash");
                    String iv = Base64.encodeToString(encryption, Base64.DEFAULT);

                    SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(application).edit();
                    prefEditor.putString(prefKey, iv);
                    prefEditor.commit();

                    value = Base64.encodeToString(c.doFinal(AppUtils.encodeUtf8(pwHash.toCharArray())), Base64.DEFAULT);

                } catch (Exception e) {
                    e.printStackTrace();
                    value = null;
                    showMessage(R.string.information, getString(R.string.logon_failed));
                }
            }

            editor.putString("pwHash", value);
        }
        value = startUri.getQueryParameter("forceSynch");
        if (value != null) {
            // Only the exact value "YES" enables forced sync; any other value stores false.
            editor.putBoolean("forceSynch", value.equals("YES"));
        }

        // default GJ ungleich Kalenderjahr
        Calendar calendar = Calendar.getInstance();
        // Unlike fillDefaultSettings, these checks also treat an empty stored string as missing.
        if (settings.getString("rightYear", "").equals("")) {
            editor.putString("rightYear", Integer.toString(calendar.get(Calendar.YEAR) - 1));
        }
        if (settings.getString("leftYear", "").equals("")) {
            editor.putString("leftYear", Integer.toString(calendar.get(Calendar.YEAR)));
        }
        if (settings.getString("beginFiscalYear", "").equals("")) {
            editor.putString("beginFiscalYear", Integer.toString(0));
        }
        editor.commit();

        // Turns off the cache on the application's data store so the next load does not reuse data
        // from the previous account.
        DashfaceApplication.instance.getDataStore().setUseCache(false);
    }

    /**
     * Sends the logon in the background and continues the chain on the UI thread. The constructor
     * registers the task as currentTask and records clientLoggingEnabled before logon, so the
     * post-logon state can be compared with it.
     */
    public class LogonTask extends AsyncTask<Void, Integer, Object> {
        public final LogonRequest logonHandler;
        public final boolean loggingEnabled;

        public LogonTask(DataRepository dataStore, HandshakeSettings settingsInfo, ProgressListener progressListener) {
            logonHandler = new LogonRequest(dataStore, settingsInfo, false);
            logonHandler.progress = progressListener;
            currentTask = this;

            loggingEnabled = DataRepository.instance.config.clientLoggingEnabled;
        }

        @Override
        public Object doInBackground(Void... params) {
            // Blocks on the logon request; the handler's result is either an Exception or a
            // success value.
            logonHandler.sendLogon();
            return logonHandler.result;
        }

        @Override
        public void onPostExecute(Object result) {
            // Rebuilds the layout and startup view, then handles the result. An Exception shows
            // its message and closes the dialog. Success fills the version and language fields and
            // reports any change in logging state. It then clears data first when the server asks
            // to drop the offline cache, or otherwise goes straight to verifyLicenseAndSync.
            super.onPostExecute(result);

            // nach Handshake Layout anpassen
            setupLayout();

            showStartupView();

            if (result instanceof Exception) {
                statusText.setText(((Exception) result).getLocalizedMessage());
                progressDialog.dismiss();
            } else {
                TextView versionText = (TextView) findViewById(R.id.versionTextView);
                versionText.setText(getVersionName());
                TextView languageText = (TextView) findViewById(R.id.languageTextView);
                languageText.setText(Locale.getDefault().getDisplayLanguage());

                statusText.setText(R.string.login_successful);

                // LoggingStatus
                boolean loggingEnabledNow = DataRepository.instance.isTestMode();
                // Compares the saved flag with DataRepository.instance.isTestMode(). When logging
                // has turned off, the Logging table is emptied and VACUUM shrinks the database
                // file.
                if (loggingEnabled != loggingEnabledNow) {
                    String msg = MainActivity.this.getString(loggingEnabledNow ? R.string.logging_active : R.string.logging_inactive);
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();

                    if (!loggingEnabledNow) {
                        DatabaseLogger logger = DatabaseLogger.getInstance();
                        logger.execSql("DELETE FROM Logging");
                        logger.execSql("VACUUM");
                    }
                }

                // Runs only when the server requests it and archive files exist. Verification
                // continues after the clear unless the user aborted it.
                if (dataStore.config.deleteOfflineCache && ClearDataTask.hasArchiveFiles()) {
                    progressDialog.hide();
                    DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines DeleteOfflineCache gelöscht", null);
                    ClearDataTask clearDataTask = new ClearDataTask(MainActivity.this, dataStore, new ClearDataTask.ClearDataCallback() {
                        @Override
                        public void onClearFinished(boolean success, boolean aborted) {
                            if (!aborted) {
                                verifyLicenseAndSync(MainActivity.this);
                            }
                        }
                    }, false);
                    clearDataTask.showConfirmDialog();
                } else {
                    verifyLicenseAndSync(MainActivity.this);
                }
            }
        }
    }

    /**
     * Downloads object templates, stores them, and pre-builds HTML buffers for views that have
     * event handlers, reporting progress. On success it marks the sync complete and fades out the
     * start screen before opening the root view.
     */
    public class TemplateLoadTask extends AsyncTask<Void, Integer, Object> {
        public final TemplateRequest templateLoader;

        public TemplateLoadTask(DataRepository dataStore, ProgressListener progressListener) {
            templateLoader = new TemplateRequest(dataStore);
            templateLoader.progress = progressListener;
            currentTask = this;
        }

        @Override
        public Object doInBackground(Void... params) {
            templateLoader.sendTemplate();
            Object result = templateLoader.result;

            // Only a Map result is parsed and saved; any other result, including an Exception, is
            // returned unchanged to onPostExecute.
            if (result instanceof Map) {

                @SuppressWarnings("unchecked")
                List<MetaObject> metaObjects = MetaObject.parseList((Map) result);
                dataStore.setTemplates(metaObjects);
                dataStore.saveTemplates();

                // Progress 0 works as a phase marker: onProgressUpdate switches the message to the
                // configuration-preparation text.
                publishProgress(0);

                // Die Buffer der genutzten Views initial bauen
                dataStore.loadViews();
                int size = dataStore.views.size();

                dataStore.loadViews();
                int i = 0;
                for (ViewDefinition view : dataStore.views.values()) {
                    try {
                        if (view.hasEventHandler()) {
                            view.buffer = WebScriptingController.buildHtml(view, dataStore);
                        }

                        i++;
                        // Progress is the share of views handled. With four views it reports 25,
                        // 50, 75 and 100. A view whose build throws is logged and skips its
                        // increment, so the final value can stay below 100.
                        int progress = 100 * i / size;
                        publishProgress(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Success persists synchComplete and closes the dialog. The fade and hand-off to the
            // root view happen only when the config is valid and has a service URL; otherwise the
            // start screen stays.
            if (result instanceof Exception) {
                statusText.setText(((Exception) result).getLocalizedMessage());
                progressDialog.dismiss();
            } else {
                progressDialog.setProgress(0);
                CharSequence message = getText(R.string.startProgress_loaded_dataTemplate);
                progressDialog.setMessage(message);
                synchComplete = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("synchComplete", true);
                editor.commit();

                progressDialog.dismiss();

                CredentialStore config = dataStore.config;
                if (config.isValid && (config.getServiceUrl() != null)) {
                    // A one-second fade from opaque to transparent. When it ends, the layout is
                    // hidden, credentials are saved, and openRootView launches RootViewActivity
                    // because synchComplete is now true.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(1000);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rootLayout.setVisibility(View.GONE);
                            dataStore.config.saveCredentials();
                            openRootView();

                        }
                    });
                    rootLayout.startAnimation(alphaAnimation);
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            int progress = values[0];

            if (progress == 0) {
                progressDialog.setProgress(0);
                CharSequence message = getText(R.string.startProgress_preparingConfiguration);
                progressDialog.setMessage(message);
            } else {
                progressDialog.setProgress(progress);
            }
        }
    }

}
