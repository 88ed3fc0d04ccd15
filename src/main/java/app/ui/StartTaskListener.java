/*
 * After the public-key handshake, creates a LogonTask with the returned settings, stores it in
 * loginTask and runs it on the shared thread pool. It starts the task whether or not success is
 * true.
 */
package app.ui;

import android.os.AsyncTask;

import de.bralevel.dashface.MainActivity;

import auth.config.HandshakeSettings;
import auth.config.PublicKeyHandshakeListener;

public class StartTaskListener implements PublicKeyHandshakeListener
{
	public final MainActivity activity;
	
	public StartTaskListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onResult(boolean success, HandshakeSettings newSettings)
	{						
		activity.loginTask = activity.new LogonTask(activity.dataStore, newSettings, activity);
		activity.loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
