/*
 * Fetches one notification by id in the background, stores it and reports it to the callback. It
 * does nothing when the id is already stored. After a successful request the response is parsed,
 * and unparsable or expired results are dropped silently. Object notifications first load their
 * record through an offline search and fill title and text from its fields, so saving and the
 * callback happen inside the search listener; other types are saved and reported at once.
 */
package app.push;

import android.os.AsyncTask;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.MetaObject2;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.ViewDefinition;
import app.net.request.NotificationRequest;
import app.mobile.client.task.search.SearchTask;

import okhttp3.MediaType;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeUtils;

public class SecureNotificationLoader extends AsyncTask<Object, Object, Object> {

    public String notificationId;
    public NotificationCallback listener;
	public DataRepository databaseHelper;

    static {
        MediaType.parse("application/json; charset=utf-8");
    }
	
    @Override
    public Object doInBackground(Object... params) {
        try {
			NotificationStore store = new NotificationStore(databaseHelper);
			
			// Already stored, so no request is sent and the callback is not called.
			if (!store.isAbsent(notificationId))
				return null;
			
			NotificationRequest request = new NotificationRequest(databaseHelper, notificationId);
			request.sendGetNotification();
			
			if (request.success)
			{
				PushNotification parsedResult = PushNotification.fromMap((Map) request.result);
				
				// expired notifications are ignored
				if (parsedResult != null && !(parsedResult.expirationDate.getMillis() < DateTimeUtils.currentTimeMillis()))
				{
					if (parsedResult.type == NotificationType.OBJECT)
					{	
						databaseHelper.loadTemplates();
						MetaObject template = databaseHelper.templates.get(parsedResult.metaObjectId);
						databaseHelper.loadViews();
						final ViewDefinition metaView = databaseHelper.views.get(parsedResult.metaViewId);
						HashMap<String, String> filter = new HashMap<>();
						// The search filters on the template's key field equal to the
						// notification's primary key.
						filter.put(template.getKeyField().name, parsedResult.primaryKey);
						
						SearchTask loader = new SearchTask(databaseHelper.context, filter, metaView, 1, true);
						loader.offline = true;
						
						loader.listener = ((items, success, id) ->
						{
							// A failed or empty search leaves the notification unsaved and the
							// callback uncalled.
							if (success && items.size() > 0)
							{
								MetaObject2 record = items.get(0);
								parsedResult.title = metaView.replaceTokens(parsedResult.title, record.dataFields, template);
								parsedResult.text = metaView.replaceTokens(parsedResult.text, record.dataFields, template);
								store.save(parsedResult);
								
								if(listener != null)
								{
									listener.onComplete(true, parsedResult);
								}
							}
						});
						
						loader.start();
					}
					else
					{
						store.save(parsedResult);

						if(listener != null)
						{
							listener.onComplete(true, parsedResult);
						}
					}
				}
			}
			else 
			{
				// Failures are logged only in test mode; otherwise they leave no trace and the
				// callback is not told.
				if(databaseHelper.isTestMode())
				{
					DatabaseLogger.getInstance().logAsync(LogLevel.PushNotification, "LoadNotificationFailed", notificationId + ": " + request.errorMessage);
				}
			}
        }
        catch (Exception e)
        {
			if(databaseHelper.isTestMode())
			{
				DatabaseLogger.getInstance().logAsync(LogLevel.PushNotification, "failed to retrieve secure notification", notificationId + ": " + e.getMessage());
			}
            // The exception becomes the task result and the callback is not called.
            return e;
        }
		return null;
    }

    public SecureNotificationLoader(DataRepository databaseHelper, String notificationId, NotificationCallback listener) {
        this.notificationId = notificationId;
        this.listener = listener;
		this.databaseHelper = databaseHelper;
    }
}
