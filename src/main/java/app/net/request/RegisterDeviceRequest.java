/*
 * Posts the given pnsHandle with device id, user id and client type to the registerDevice
 * endpoint. It uses the notification service URL rather than the main service URL, and parameters
 * that fail to add are printed and skipped.
 */
package app.net.request;

import org.json.JSONException;

import app.model.DataRepository;
import app.util.AppUtils;

public class RegisterDeviceRequest extends BaseRequest
{
	
	public String pnsHandle;

	public RegisterDeviceRequest(DataRepository repository, String pnsHandle)
	{
		super(repository);
		
		this.pnsHandle = pnsHandle;		
	}

	public void sendRegisterDevice()
	{
		try
	        {
	            params.put("pnsHandle", pnsHandle);
	            params.put("deviceId", AppUtils.getAndroidId());
	            params.put("userId", app.config.userId);
	            params.put("clientType", 2);
	        }
	        catch (JSONException e)
	        {
	            e.printStackTrace();
	        }
		
		post(app.getNotificationServiceUrl(), "registerDevice", 0);
	}
}
