/*
 * Fetches this user's undelivered notifications for this device from the notification service URL,
 * sending user, device and language.
 */
package app.net.request;

import org.json.JSONException;

import app.model.DataRepository;
import app.util.AppUtils;

public class UndeliveredNotificationsRequest extends BaseRequest
{
	public UndeliveredNotificationsRequest(DataRepository repository)
	{
		super(repository);
	}
	
	public void sendGetUndelivered()
	{
		try
	        {
	            params.put("userId", app.config.userId);
	            params.put("deviceId", AppUtils.getAndroidId());
	            params.put("languageKey", AppUtils.getLocaleTag());
	        }
	        catch (JSONException e)
	        {
	            e.printStackTrace();
	        }
		
		// Set before calling post, so the request already expects a LIST reply when it goes out.
		responseType = NetworkRequest2.ResponseType.LIST; 
		
		post(app.getNotificationServiceUrl(), "getUndeliveredNotifications", 0);
	}
}
