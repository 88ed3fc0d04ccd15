/*
 * Copies the success flag, message and data string from a service response map, leaving a field at
 * its default when its key is absent or the map is null.
 */
package app.model;

import java.util.Map;

public class DataResponse extends BaseResult {

	public String data;

	public DataResponse(Map<String,Object> json) {
        if (json == null) {
            return;
        }

        Object suc = json.get("Succeed");
        if (suc != null) {
			succeeded = ((Boolean) json.get("Succeed"));
		}

        Object mess = json.get("Message");
        if (mess != null) {
			message = (String) json.get("Message");
		}

        Object dat = json.get("Data");
        if (dat != null) {
            data = (String) json.get("Data");
        }
    }



}
