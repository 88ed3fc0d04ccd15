/*
 * Runs the login screen: onCreate resets app state, installs a new DataRepository, hides or
 * disables fields based on resource flags and setting entries, and prefills them from a VIEW
 * link's query parameters or from stored config. startLoginTask runs a LoginResultHandler on the
 * thread pool; handleLoginResult takes a login result and may start that task, and checkConnection
 * runs a SendRequestTask whose callback either calls proceedToSync or shows an error.
 * proceedToSync stores the save-password choice and credentials, then opens
 * SyncConfigurationActivity with workload flags. Errors and hints appear in framed boxes whose
 * borders blink.
 */
package de.bralevel.dashface;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import app.offline.sync.OfflineSyncManager;

import app.model.DataRepository;
import app.settings.SettingEntry;
import app.settings.SettingKey;
import app.settings.SettingsConfiguration;
import app.sync.tasks.SendRequestTask;
import app.ui.LoginResultHandler;
import app.ui.OfflineSettings;
import auth.config.HandshakeSettings;
import login.ServiceListResult;

import de.infonova.ifas.R;

public class LoginScreenActivity extends AppCompatActivity {

    @BindView(R.id.input_service_layout)
    public TextInputLayout _serviceTextLayout;
    @BindView(R.id.input_service)
    public EditText _serviceText;

    @BindView(R.id.input_client_layout)
    public TextInputLayout _clientTextLayout;
    @BindView(R.id.input_client)
    public EditText _clientText;

    @BindView(R.id.input_email_layout)
    public TextInputLayout _emailTextLayout;
    @BindView(R.id.input_email)
    public EditText _emailText;

    @BindView(R.id.input_password_layout)
    public TextInputLayout _passwordTextLayout;
    @BindView(R.id.input_password)
    public EditText _passwordText;

    @BindView(R.id.btn_login)
    public Button _loginButton;
    @BindView(R.id.link_signup) public TextView _signupLink;
    @BindView(R.id.link_demo) public TextView __demoLink;

    @BindView(R.id.progress_login)
    public ProgressBar _progressLogin;
    @BindView(R.id.checkBox_savePassword)
    public CheckBox _savePassword;


    /**
     * Created fresh in each onCreate and registered with the app as its data store, so the login
     * tasks and this screen work on the same object.
     */
    public DataRepository loginData;
    public DashfaceApplication app;

    /**
     * Set only when the screen is not opened from a VIEW link; holds the stored password while the
     * field may show only a mask.
     */
    public String savedPassword;
    /**
     * OR-accumulated from applyLoginResult and never reset here; when true, proceedToSync sets
     * both workload extras, and it is also passed to SendRequestTask.
     */
    public boolean syncRequired;
    /**
     * True when the starting intent has IS_PUSH_INTENT; it drives the automatic re-login in
     * onResume and the copying of intent extras in proceedToSync.
     */
    public boolean fromPushIntent;

    @BindView(R.id.view_error_border)
    public View _vErrorBorder;
    @BindView(R.id.error_detail)
    public TextView _error_details;
    @BindView(R.id.fl_error)
    public FrameLayout _llError;

    @BindView(R.id.view_hint_border)
    public View _vHintBorder;
    @BindView(R.id.hint_detail)
    public TextView _hint_details;
    @BindView(R.id.fl_hint)
    public FrameLayout _llHint;


    /**
     * For a non-null result: with saveResult true and a successful result, the result is applied
     * and the login task restarts. With saveResult true and a failed result, the server message is
     * shown and no task starts. With saveResult false, the method returns at once, and it reaches
     * startLoginTask only when the result is null.
     */
    public void handleLoginResult(boolean saveResult, ServiceListResult loginResult) {
        //Consume Login Result Data
        //Proceed based on the saveResult
        boolean serviceCallSucceed = false;
        if (saveResult) {
            if (loginResult.succeeded) {
                serviceCallSucceed = true;
                //Service call has succeeded
                syncRequired |= app.getDataStore().config.applyLoginResult(loginResult);
            } else {
                //Service Call has succeeded, but Server reported a failure
                if (loginResult != null) {
                    showError(loginResult.message);
                }
            }
        } else {
            if (loginResult != null) {
                //Service Call Failure
                return;
            }
        }

        if (saveResult == false || serviceCallSucceed) {
            startLoginTask();
        }
    }

    /**
     * Fills every field from the demo string resources, hides the service and client fields, and
     * forces save-password off and disabled, so the demo password is not kept. onCreate sets
     * app.downloading back to false.
     */
    public void fillDemoCredentials() {
        app.downloading = true;
        _serviceText.setText(getString(R.string.demo_serviceUrl));
        _clientText.setText(getString(R.string.demo_clientName));
        _emailText.setText(getString(R.string.demo_userName));
        _passwordText.setText(getString(R.string.demo_password));
        _savePassword.setChecked(false);

        _serviceTextLayout.setVisibility(View.GONE);
        _clientTextLayout.setVisibility(View.GONE);
        _savePassword.setEnabled(false);

        // Clicks the login button 200 ms later on the UI thread, taking the same path as a manual
        // login.
        _loginButton.postDelayed(() -> _loginButton.performClick(), 200);
    }

    /**
     * executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing
     * behind other AsyncTasks on the default serial executor.
     */
    public final void startLoginTask() {
        LoginResultHandler task = new LoginResultHandler(this, loginData);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-enables login, stores the checkbox state both on the offline settings object and as the
     * "savePassword" preference, and saves credentials before leaving.
     */
    public void proceedToSync() {
        _loginButton.setEnabled(true);
        OfflineSettings offlineSettings = DashfaceApplication.instance.getSyncHelper();
        offlineSettings.savePassword = _savePassword.isChecked();
        offlineSettings.putPreference("savePassword", offlineSettings.savePassword);
        loginData.config.saveCredentials();

        boolean byDeleteDataParam = getIntent().getBooleanExtra("EXTRA_WAS_WL_DELETE_DATA", false);
        boolean bySendConfigParam = getIntent().getBooleanExtra("EXTRA_WAS_WL_SYNC_CONFIGURATION", false);


        Intent i = new Intent(this, SyncConfigurationActivity.class);

        // Each extra is set when any of its sources is true. Example: syncRequired false,
        // deleteOfflineCache false, and EXTRA_WAS_WL_DELETE_DATA true sets only
        // WORKLOAD_DELETE_DATA, unless hasChanges or the sync-configuration flag also holds.
        if (syncRequired || loginData.config.deleteOfflineCache || byDeleteDataParam) {
            // first param
            i.putExtra("WORKLOAD_DELETE_DATA", true);
        }
        if (syncRequired || loginData.config.hasChanges || bySendConfigParam) {
            // second param
            i.putExtra("WORKLOAD_SYNC_CONFIGURATION", true);
        }
        // Push extras are copied after the workload flags, so any key they share overwrites the
        // value set above.
        if (fromPushIntent) {
            i.putExtras(getIntent().getExtras());
        }

        startActivity(i);
        // The login screen finishes, so going back from sync configuration does not return here.
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        ButterKnife.bind(this);

        if (app == null) {
            app = DashfaceApplication.instance;
        }
        // Clears the sync-running flag that the debug console's APP-INFO tab reads when it reports
        // a sync in progress.
        OfflineSyncManager.setSyncRunning(false, this);
        app.reset();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only on first launch: a portrait start defaults to PHONE and anything else to TABLET.
        // commit writes synchronously, so the read just below sees the value.
        if (!prefs.contains("displayMode")) {
            // configure default display-mode
            SharedPreferences.Editor editor = prefs.edit();
            int displayOrientation = getResources().getConfiguration().orientation;
            String defaultDisplayMode = displayOrientation == Configuration.ORIENTATION_PORTRAIT ? "PHONE" : "TABLET";
            editor.putString("displayMode", defaultDisplayMode);
            editor.commit();
        }

        loginData = new DataRepository();
        app.setDataStore(loginData);

        // Only the exact string "TABLET" maps to TABLET; any other stored value becomes PHONE.
        app.deviceType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("displayMode", "TABLET").equals("TABLET") ? DashfaceApplication.DeviceType.TABLET : DashfaceApplication.DeviceType.PHONE;

        if (!app.getSyncHelper().isCustomServiceEnabled()) {
            _serviceTextLayout.setVisibility(View.GONE);
            _clientTextLayout.setVisibility(View.GONE);
        }

        if (!app.getSyncHelper().context.getResources().getBoolean(R.bool.FEATURE_Register_Enabled)) {
            _signupLink.setVisibility(View.GONE);
        }

        if (!app.getSyncHelper().context.getResources().getBoolean(R.bool.FEATURE_Demo_Enabled)) {
            __demoLink.setVisibility(View.GONE);
        }


        // Setting entries are applied after the resource flags, so they can hide or disable more
        // but never show what a flag hid. For each entry, hidden takes precedence over read-only,
        // and a visible read-only entry is shown but disabled.
        SettingsConfiguration settings = DashfaceApplication.instance.getSyncHelper().getSettings();
        if (settings != null) {
            SettingEntry demo = settings.findEntry(SettingKey.DEMO);
            if (!demo.visible) {
                __demoLink.setVisibility(View.GONE);
            } else if (demo.readOnly) {
                __demoLink.setEnabled(false);
            }

            SettingEntry url = settings.findEntry(SettingKey.SERVICE_URL);
            if (!url.visible) {
                _serviceTextLayout.setVisibility(View.GONE);
            } else if (url.readOnly) {
                _serviceTextLayout.setEnabled(false);
            }

            SettingEntry client = settings.findEntry(SettingKey.CLIENT);
            if (!client.visible) {
                _clientTextLayout.setVisibility(View.GONE);
            } else if (client.readOnly) {
                _clientTextLayout.setEnabled(false);
            }

            SettingEntry username = settings.findEntry(SettingKey.USERNAME);
            if (!username.visible) {
                _emailTextLayout.setVisibility(View.GONE);
            } else if (username.readOnly) {
                _emailTextLayout.setEnabled(false);
            }

            SettingEntry password = settings.findEntry(SettingKey.PASSWORD);
            if (!password.visible) {
                _passwordTextLayout.setVisibility(View.GONE);
            } else if (password.readOnly) {
                _passwordTextLayout.setEnabled(false);
            }

            SettingEntry savepassword = settings.findEntry(SettingKey.SAVE_PASSWORD);
            if (!savepassword.visible) {
                _savePassword.setVisibility(View.GONE);
            } else if (savepassword.readOnly) {
                _savePassword.setEnabled(false);
            }
        }


        app.downloading = false;
        // Both the service URL and the client name must match the demo values before the stored
        // config is cleared.
        if (loginData.config.getServiceUrl().equals(getString(R.string.demo_serviceUrl))
                && loginData.config.clientName.equals(getString(R.string.demo_clientName))) {
            // config used for demo account -> reset it and use default logic
            loginData.config.setServiceUrl("");
            loginData.config.setClientName("");
            loginData.config.setUserName("");
            loginData.config.setPasswordChars(new char[0]);
        }

        _error_details.setError("");

        // The mask is shown only when passwords are saved and one exists; savedPassword keeps the
        // real value in the non-link path.
        if (app.getSyncHelper().savePassword && !loginData.config.getPassword().equals("")) {
            // store some text to indicate some password may be present
            _passwordText.setText("********");
        }
        Intent intent = getIntent();
        // Each query parameter that is present overwrites its field, and a missing one leaves the
        // field as it was. For example, ?clientName=a&userName=b fills only client and email, and
        // the service field is not loaded from config on this path. The password parameter is read
        // as "Password" with a capital P.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            // this is from a url will pre-fill
            String extraData = data.getQueryParameter("clientName");
            if (extraData != null) _clientText.setText(extraData);
            extraData = data.getQueryParameter("userName");
            if (extraData != null) _emailText.setText(extraData);
            extraData = data.getQueryParameter("serviceUrl");
            if (extraData != null) _serviceText.setText(extraData);
            extraData = data.getQueryParameter("Password");
            if (extraData != null) _passwordText.setText(extraData);
            DashfaceApplication.instance.getDataStore().setUseCache(false);
        } else {
            _serviceText.setText(loginData.config.getServiceUrl());
            _clientText.setText(loginData.config.clientName);
            _emailText.setText(loginData.config.userName);
            _savePassword.setChecked(app.getSyncHelper().savePassword);

            savedPassword = loginData.config.getPassword();
        }

        // Error message when the license has expired
        if(intent.hasExtra("LicenseExpired")) {
            // A missing or empty Message extra falls back to the no-license description.
            boolean licenseExpired = intent.getBooleanExtra("LicenseExpired", false);
            if(licenseExpired) {
                String msg = intent.getStringExtra("Message");
                if(msg == null || msg.equals("")) {
                    msg = getString(R.string.no_license_description);
                }
                showErrorDetails(msg);
            }
        }

        // Only the presence of the extra matters, not its value.
        if(intent.hasExtra("IS_PUSH_INTENT")) {
            fromPushIntent = true;
        }

        // The signup link opens the register URI from resources as a VIEW intent.
        _signupLink.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                DashfaceApplication.instance.getSyncHelper().context.getResources().getString(R.string.RegisterAccountUri)
        ))));
    }


    @Override
    public void onResume() {
        super.onResume();

        // The database is opened or migrated on every resume, before any automatic re-login.
        OfflineSyncManager.openOrMigrateDatabase();
        if (fromPushIntent) {
            // When passwords are saved, a push-started login clicks the button itself; otherwise a
            // blinking hint asks the user to enter the password.
            if (app.getSyncHelper().savePassword) {
                // relogin
                _loginButton.performClick();
            } else {
                String loginHint = getString(R.string.notification_login_password_hint);

                _llHint.setVisibility(View.VISIBLE);
                String errorHeading = getString(R.string.information).toUpperCase();
                errorHeading += "\n";
                errorHeading += loginHint;

                _hint_details.setText(errorHeading);

                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(600);
                animation.setInterpolator(new LinearInterpolator());
                // With REVERSE mode, 7 repeats make 8 passes of 600 ms, about 4.8 s, and the last
                // pass fades back to full opacity.
                animation.setRepeatCount(7); // 0: once, 1: twice, 2: twice + once
                animation.setRepeatMode(Animation.REVERSE);
                _vHintBorder.startAnimation(animation);

            }
        }
    }

    public void checkConnection(boolean isHandshakeFinished, HandshakeSettings settings) {

        // An unfinished handshake that returned settings stops here with the settings message;
        // otherwise the connection task runs.
        if (!isHandshakeFinished && settings != null) {
            //Failed Connection Test, can't proceed
            showError(settings.message);
        } else {


            SendRequestTask connectionTask = new SendRequestTask(this.loginData, settings, syncRequired, (isConnected, succeed, error) -> {
                // The callback has three outcomes: connected, succeeded and licensed leads to
                // proceedToSync; connected but not licensed or not succeeded shows an error; not
                // connected shows a fixed prefix followed by the error.
                if (isConnected) {

                    // Connect Service Finished, check Sync Result
                    if (succeed) {

                        if(this.loginData.config.hasLicense) {
                            proceedToSync();
                        } else {
                            String msg = getString(R.string.no_license_description);
                            showError(msg);
                        }

                    } else {
                        //Connect Service Failed
                        showError(error);
                    }
                } else {
                    showError("Verbindung zum Service fehlgeschlagen\n" + error);
                }

            });
            connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void onDialogIgnored(DialogInterface dialog, int which) {
    }

    /**
     * Cancels the dialog, then fills the demo credentials, which in turn trigger a login click.
     */
    public void onDemoDialogCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
        fillDemoCredentials();
    }

    /**
     * An empty message skips the error box, but the progress bar is still hidden and login
     * re-enabled, so a failed attempt can always be retried.
     */
    public void showError(String errorMessage) {
        if (!errorMessage.equals("")) {
            showErrorDetails(errorMessage);
        }
        _progressLogin.setVisibility(View.GONE);
        _loginButton.setEnabled(true);
    }

    /**
     * The header is upper-cased, then a newline and the message are added, and the error border
     * blinks using the same animation settings as the push hint.
     */
    public final void showErrorDetails(String errorMessage) {
        _llError.setVisibility(View.VISIBLE);
        String errorHeading = getString(R.string.error_view_header).toUpperCase();
        errorHeading += "\n";
        errorHeading += errorMessage;

        _error_details.setText(errorHeading);

        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(600);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(7); // 0: once, 1: twice, 2: twice + once
        animation.setRepeatMode(Animation.REVERSE);
        _vErrorBorder.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so back leaves this screen and
        // its state in place.
        moveTaskToBack(true);
    }
}
