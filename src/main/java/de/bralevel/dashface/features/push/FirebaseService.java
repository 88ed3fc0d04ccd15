/*
 * Turns incoming push messages into system notifications. onMessageReceived takes the text from
 * the notification body, or from the data map when there is no body. On the main thread it then
 * starts a SecureNotificationLoader on the shared thread pool. When the loader returns a
 * notification object, a local NOTIFICATION_RECIEVED broadcast goes out and a notification that
 * opens LaunchActivity with the notification id is posted. createNotificationChannels creates the
 * channel that notification uses; on Android 8.0 and later it has to run first, because the
 * platform does not show notifications for a channel that does not exist.
 */
package de.bralevel.dashface.features.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.bralevel.dashface.LaunchActivity;
import de.infonova.ifas.R;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.push.SecureNotificationLoader;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class FirebaseService extends FirebaseMessagingService {

	public static void createNotificationChannels(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = String.format("%s %s", context.getString(R.string.app_name), context.getString(R.string.notifications));

			// This id must stay identical to the channel id passed to the builder in
			// onMessageReceived. IMPORTANCE_HIGH lets notifications appear as heads-up banners.
			NotificationChannel channel = new NotificationChannel("df-channel-push_notifications", name, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(name);
			channel.setShowBadge(true);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{200, 200});
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.createNotificationChannel(channel);

			NotificationChannelGroup pushUploadGroup = new NotificationChannelGroup("df-channel-push_notifications_group", context.getString(R.string.notifications));
			notificationManager.createNotificationChannelGroup(pushUploadGroup);
		}
	}

	public String TAG = "FirebaseService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d(TAG, "From: " + remoteMessage.getFrom());

		String content;

		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			content = remoteMessage.getNotification().getBody();
		} else {
			// Without a notification payload, the content is the first value the data map's
			// iterator returns. With several entries, the map's iteration order decides which
			// value is taken.
			content = remoteMessage.getData().values().iterator().next();
		}

		DataRepository serviceHub = new DataRepository(getApplicationContext());

		if (serviceHub.isTestMode()) {
			DatabaseLogger.getInstance().logAsync(LogLevel.PushNotification, "onMessageReceived", content);
		}

		// onMessageReceived runs on a background thread, so the loader is created and started from
		// the main looper, where AsyncTask instances are meant to be created.
		Handler h = new Handler(Looper.getMainLooper());

		h.post(() -> new SecureNotificationLoader(serviceHub, content, (success, notification) -> {
			if (notification != null) {
				try {
					// Sent before the system notification is built, so an open notification list
					// reloads even if building or posting below throws.
					LocalBroadcastManager.getInstance(FirebaseService.this).sendBroadcast(new Intent("NOTIFICATION_RECIEVED"));

					Intent intent = new Intent(FirebaseService.this, LaunchActivity.class);
					intent.putExtra("Id", notification.id);
					intent.putExtra("IS_PUSH_INTENT", true);
					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(FirebaseService.this);
					// The request code is derived from the notification id so each push keeps its
					// own PendingIntent. FLAG_UPDATE_CURRENT only refreshes extras for a repeated Id.
					PendingIntent pIntent = PendingIntent.getActivity(FirebaseService.this, notification.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// The timeout is the span from now until expirationDate, in milliseconds. An
					// expiration two hours ahead gives 7,200,000 ms, after which the system
					// removes the notification.
					NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseService.this, "df-channel-push_notifications")
							.setContentTitle(notification.title)
							.setContentText(notification.text)
							.setSmallIcon(R.drawable.dashface_test4)
							.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
							.setGroup("df-channel-push_notifications_group")
							.setTimeoutAfter(new Duration(new DateTime(), notification.expirationDate).getMillis());

					builder.setContentIntent(pIntent);
					Notification n = builder.build();

					// The notification id is the tag and 1 is a fixed numeric id, so a second push
					// with the same id replaces the first, while pushes with different ids appear
					// side by side.
					notificationManager.notify(notification.id, 1, n);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
	}

}
