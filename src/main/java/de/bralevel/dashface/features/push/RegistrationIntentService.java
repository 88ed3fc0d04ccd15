package de.bralevel.dashface.features.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import app.push.SecureNotificationSender;

import okhttp3.MediaType;

/**
 * Fetches the Firebase instance token and hands it to SecureNotificationSender on the shared
 * thread pool.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {

		try {
			// The token arrives asynchronously, after onHandleIntent has returned. The outer catch
			// only sees failures thrown while requesting it, so a failed task is logged by its own listener.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
				String refreshedToken = instanceIdResult.getToken();
				Log.d("RegIntentService", "FCM Registration Token: " + refreshedToken);

				try {
					new SecureNotificationSender(refreshedToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					Log.e("MainActivity", "Failed to retrieve secure notification - " + e.getMessage());
				}
			}).addOnFailureListener(err -> Log.e("RegIntentService", "Failed to retrieve FCM registration token - " + err.getMessage()));
		} catch (Exception e) {
			Log.e("MainActivity", "Failed to retrieve secure notification - " + e.getMessage());
		}
	}

	static {
		MediaType.parse("application/json; charset=utf-8");
	}

}
