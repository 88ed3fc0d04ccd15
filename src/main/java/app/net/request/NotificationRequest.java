/*
 * Fetches one notification by id from the notification service URL, sending user, device and
 * language. A failed parameter put is printed, and the post still goes out.
 */
package app.net.request;

import org.json.JSONException;

import app.model.DataRepository;
import app.util.AppUtils;

public class NotificationRequest extends BaseRequest
{
	public String notificationId;
	
	public NotificationRequest(DataRepository repository, String notificationId)
	{
		super(repository);
		
		this.notificationId = notificationId;
		
	}
	
	
	public void sendGetNotification()
	{
		try
		{
			params.put("notificationId", notificationId);
			params.put("userId", app.config.userId);
			params.put("deviceId",  AppUtils.getAndroidId());
			params.put("languageKey", AppUtils.getLocaleTag());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		post(app.getNotificationServiceUrl(), "getNotification", 0);
	}
}
