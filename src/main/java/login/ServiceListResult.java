/*
 * Wraps a handshake result, turning each map in its Entries list into a ServiceInfo in list order;
 * a null source map leaves entries as an empty list.
 */
package login;

import app.model.BaseResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data model class for a service list
 *
 */
public class ServiceListResult extends BaseResult{
	
	public List<ServiceInfo> entries = new ArrayList<ServiceInfo>();
	
	public ServiceListResult(Map<String, Object> jsonObj) {
		super(jsonObj);
		
		if(jsonObj == null) return;
		
		List<Map<String, Object>> services = (List<Map<String, Object>>) jsonObj.get("Entries");
		for(int i=0;i<services.size();i++){
			entries.add(new ServiceInfo(services.get(i)));
		}
	}
}
