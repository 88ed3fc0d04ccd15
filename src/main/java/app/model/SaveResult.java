/*
 * Adds the saved entity id and a reload flag to a server reply. The map constructor fills the
 * inherited fields itself from "Succeed" and "Message" instead of calling the BaseResult map
 * constructor, and absent keys keep their defaults.
 */
package app.model;

import java.util.Map;

public class SaveResult extends BaseResult {
	public String entityId;
	public boolean needsReload;
	
	@SuppressWarnings("unchecked")
	public SaveResult(Map<String, Object> saveResult) {
		if (saveResult == null) return;
		Object succeed = saveResult.get("Succeed");
		if (succeed != null) succeeded = (Boolean)succeed;
		
		succeed = saveResult.get("NeedsReload");
		if (succeed != null) needsReload = (Boolean)succeed;
		
		succeed = saveResult.get("Message");
		if (succeed != null) message = (String)succeed;
		
		succeed = saveResult.get("EntityId");
		if (succeed != null) entityId = (String)succeed;
	}
}
