/*
 * Holds the success flag and message of a server reply, copied from the "Succeed" and "Message"
 * keys of a map when they are present.
 */
package app.model;

import java.util.Map;

public class BaseResult {
	public boolean succeeded;
	public String message;
	
	public BaseResult() {}
	@SuppressWarnings("unchecked")
	public BaseResult(Map<String, Object> saveResult) {
		if (saveResult == null) return;
		Object succeed = saveResult.get("Succeed");
		if (succeed != null) succeeded = (Boolean)succeed;
		succeed = saveResult.get("Message");
		if (succeed != null) message = (String)succeed;
	}
	
}
