/*
 * Fetches the list of undelivered notifications in the background and works through it as a chain:
 * processFrom handles one item, then calls itself with the next index, either directly or from
 * inside an offline search listener for object notifications. Each kept item is saved and
 * collected in pendingNotifications. When the index passes the end, a local broadcast and one
 * summary system notification are sent if anything was collected, and the callback is called once
 * with a null notification. Nothing in doInBackground waits for the search listener.
 */
package app.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.MetaObject2;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.ViewDefinition;
import app.net.request.UndeliveredNotificationsRequest;
import app.mobile.client.task.search.SearchTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.LaunchActivity;
import de.infonova.ifas.R;

import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeUtils;

public class UndeliveredNotificationLoader extends AsyncTask<Object, Object, Object> {

	/**
	 * Raw response maps, set only after a successful request and read by index in processFrom.
	 */
	public List<Map<String, Object>> notifications;
	public List<PushNotification> pendingNotifications = new ArrayList<>();
    
	public NotificationCallback listener;
	public DataRepository databaseHelper;

	static {
		MediaType.parse("application/json; charset=utf-8");
	}
	
    @Override
    public Object doInBackground(Object... params) {
        try {
			UndeliveredNotificationsRequest request = new UndeliveredNotificationsRequest(databaseHelper);
			request.sendGetUndelivered();
			
			if (request.success)
			{
				// On success the chain started here is the only path that calls the listener.
				notifications = (List<Map<String, Object>>) request.result;
				processFrom(0);
				return null;
			}
			else if(databaseHelper.isTestMode())
			{
				DatabaseLogger.getInstance().logAsync(LogLevel.PushNotification, "LoadUndeliveredNotificationFailed", request.errorMessage);
			}
        }
        catch (Exception e)
        {
			if(databaseHelper.isTestMode())
			{
				DatabaseLogger.getInstance().logAsync(LogLevel.PushNotification, "failed to retrieve secure notification", e.getMessage());
			}
            // An exception, including one thrown from processFrom before it returns, becomes the
            // task result without the listener being called.
            return e;
        }
		
		// Called with a null notification when the request failed; a successful run is signalled
		// by processFrom. It signals that the batch finished, not a single item.
		if(listener != null)
		{
			listener.onComplete(true, null);
		}
		
		return null;
    }

	// Stores the notifications one after another, then shows a summary notification
	public final void processFrom(int index) 
	{
		// E.g. with three items the chain visits indices 0, 1 and 2, and index 3 reaches the final
		// branch.
		if (index < notifications.size())
		{
			Map<String, Object> data = notifications.get(index);
			PushNotification notification = PushNotification.fromMap(data);
			
			if (notification != null)
			{
				// expired notifications are skipped
				if (notification.expirationDate.getMillis() < DateTimeUtils.currentTimeMillis())
				{
					processFrom(index + 1);
					return;
				}
			}
			else {
				// An item fromMap could not read is skipped as well.
				processFrom(index + 1);
				return;
			}

			NotificationStore store = new NotificationStore(databaseHelper);

			if (notification.type == NotificationType.OBJECT) 
			{	
				databaseHelper.loadTemplates();
				MetaObject template = databaseHelper.templates.get(notification.metaObjectId);
				databaseHelper.loadViews();
				final ViewDefinition metaView = databaseHelper.views.get(notification.metaViewId);
				HashMap<String, String> filter = new HashMap<>();
				filter.put(template.getKeyField().name, notification.primaryKey);

				SearchTask loader = new SearchTask(databaseHelper.context, filter, metaView, 1, true);
				loader.offline = true;

				// The chain continues inside this listener, so the next item is handled only after
				// the search reports back.
				loader.listener = ((items, success, id) ->
				{
					if (success && items.size() > 0)
					{
						MetaObject2 record = items.get(0);
						notification.title = metaView.replaceTokens(notification.title, record.dataFields, template);
						notification.text = metaView.replaceTokens(notification.text, record.dataFields, template);
						store.save(notification);
						pendingNotifications.add(notification);
						
						processFrom(index + 1);
					}
					// a failed or empty search skips this item instead of ending the chain
					else processFrom(index + 1);
				});

				loader.start();
			}
			else
			{
				store.save(notification);
				pendingNotifications.add(notification);
				
				processFrom(index + 1);
			}
		}
		else
		{
			// Nothing is broadcast or shown when no item was kept, but the listener below is still
			// called.
			if (pendingNotifications != null && !pendingNotifications.isEmpty())
			{
				try 
				{
					// Tells local receivers in the app that new notifications were stored.
					Intent intent = new Intent("NOTIFICATION_RECIEVED");
					LocalBroadcastManager.getInstance(databaseHelper.context).sendBroadcast(intent);

					Intent launchIntent = new Intent(DashfaceApplication.instance.getBaseContext(), LaunchActivity.class);
					// The launch intent is marked as coming from a push; FLAG_UPDATE_CURRENT
					// replaces the extras of an existing pending intent with request code 0.
					launchIntent.putExtra("IS_PUSH_INTENT", true);
					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(databaseHelper.context);
					PendingIntent pendingIntent = PendingIntent.getActivity(databaseHelper.context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// E.g. three kept items use the plural string formatted with 3, while one item
					// uses the singular string.
					int res = pendingNotifications.size() > 1 ? R.string.x_new_notifications : R.string.one_new_notification;
					// A fixed tag and id make each run replace the previous summary instead of
					// adding another.
					int id = 1;
					String tag = String.valueOf("X_NEW_NOTIFICATIONS");
					String channelId = "df-channel-push_notifications";
					NotificationCompat.Builder builder2 = (new NotificationCompat.Builder(databaseHelper.context, channelId))
						.setContentTitle((CharSequence) databaseHelper.context.getString(R.string.notifications))
						.setContentText((CharSequence) databaseHelper.context.getString(res, new Object[]{pendingNotifications.size()}))
						.setSmallIcon(R.drawable.dashface_test4)
						.setBadgeIconType(1)
						.setGroup("df-channel-push_notifications_group");

					builder2.setContentIntent(pendingIntent);
					notificationManager.notify(tag, id, builder2.build());
				}
				catch (Exception ex)
				{
					// A failure while notifying is only printed, so the listener below is still
					// called.
					ex.printStackTrace();
				}
			}
			// Signals that the batch finished, once every item has been stored.
			if(listener != null)
			{
				listener.onComplete(true, null);
			}
		}
	}

    public UndeliveredNotificationLoader(DataRepository databaseHelper, NotificationCallback listener) {
        this.listener = listener;
		this.databaseHelper = databaseHelper;
    }
}
