/*
 * Asks the main service for one packet of a meta object's sync data, posting user, device, meta
 * object id, packet number and language with a fifteen-minute timeout.
 */
package app.net.request;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import app.model.DataRepository;
import app.util.AppUtils;

public class RequestSyncRequest extends BaseRequest
{
	
	public String metaObjectId;
	public int packet;
	
	public RequestSyncRequest(DataRepository repository, String metaObjectId, int packet)
	{
		super(repository);
		
		this.metaObjectId = metaObjectId;
		this.packet = packet;		
		
	}

	public void sendRequestSync()
	{
		  try
	        {
	            params.put("userId", app.config.userId);
	            params.put("deviceId", AppUtils.getAndroidId());
	            params.put("metaObjectId", metaObjectId);
	            params.put("packet", packet);
	            params.put("languageKey", AppUtils.getLocaleTag());
	        }
	        catch (JSONException e)
	        {
	            e.printStackTrace();
	        }
		 
		 // Fifteen minutes converted to milliseconds gives 900000, which fits easily in an int.
		 int timeout = (int) TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
		
		post(app.config.getServiceUrl(), "smartCRM/requestsync2", timeout);
	}
}
