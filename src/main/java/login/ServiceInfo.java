/*
 * Holds one service entry's URL and client name read from a JSON map; a null map or missing keys
 * leave the fields null.
 */
package login;

import java.util.Map;

public class ServiceInfo {

	public String serviceUrl;
	public String client;
	
	
	public ServiceInfo(Map<String, Object> jsonObj){
		if(jsonObj == null) return;
		
		Object value = jsonObj.get("ServiceUrl");
		if (value != null) serviceUrl =(String) value;
		
		value = jsonObj.get("Client");
		if (value != null) client = (String) value;
		
		value = jsonObj.get("DisplayName");
		if (value != null) {
			String displayName = (String) value;
		}
	}
}
