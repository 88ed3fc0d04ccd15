/*
 * Picks the next login step when the PingTask base delivers onResult. If the login data asks for
 * an online fetch, it starts a public-key handshake on the shared thread pool, with the activity's
 * checkConnection as callback. Otherwise, if no sync is required and archive files exist, it
 * continues offline. Every other case shows the logon-failed message.
 */
package app.ui;

import android.os.AsyncTask;

import de.bralevel.dashface.LoginScreenActivity;
import de.infonova.ifas.R;

import auth.config.PublicKeyHandshakeTask;
import app.util.ClearDataTask;
import f.a.a.m2.sync.PingTask;
import app.model.DataRepository;

public class LoginResultHandler extends PingTask {
    public final LoginScreenActivity activity;
    public LoginResultHandler(LoginScreenActivity activity, DataRepository dataRepository) {
        super(dataRepository);
        this.activity = activity;
    }
    @Override
    public void onResult(boolean success) {
        if (this.activity.loginData.shouldFetchOnline()) {
            final LoginScreenActivity activity = this.activity;
            new PublicKeyHandshakeTask(activity.loginData, activity::checkConnection).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!this.activity.syncRequired && ClearDataTask.hasArchiveFiles()) {
            // If the saved password differs from the configured one, it is written back into the
            // config and the login is reported as failed. A null saved password counts as
            // unchanged, so sync proceeds.
            boolean passwordChanged = this.activity.savedPassword != null && !this.activity.savedPassword.equals(this.activity.loginData.config.getPassword());
            if (passwordChanged) {
                this.activity.loginData.config.setPassword(this.activity.savedPassword);
                this.activity.showError(this.activity.getString(R.string.logon_failed));
            }  else
                this.activity.proceedToSync();
        } else
            this.activity.showError(this.activity.getString(R.string.logon_failed_message));
    }
}
