/*
 * Reads a CheckSyncResult reply into packet and change counts, and records each deleted entry's
 * primary key in pendingEntries, mapped to metaObjectId. The class never creates that map itself,
 * so the caller must assign pendingEntries before a reply is handled.
 */
package app.net.request;

import java.util.List;
import java.util.Map;

import app.model.DataRepository;

public class CheckSyncRequest extends BaseRequest {
    public Map<String, String> pendingEntries;
    public Map<String, String> values;
    public int unchanged;
    public int changed;
    public int newCount;

    public String metaObjectId;

    public int numPackets;

    public CheckSyncRequest(DataRepository repository) {
        super(repository);


    }

    @Override
    public boolean handleResponse(Map<String, Object> data) {
        Map<String, Object> values = (Map<String, Object>) data.get("CheckSyncResult");

        if (values != null) {
            List<Map> deleted = (List<Map>) values.get("DeletedEntries");

            numPackets = ((Number) values.get("NumPackets")).intValue();
            changed = ((Number) values.get("Changed")).intValue();
            unchanged = ((Number) values.get("Unchanged")).intValue();
            newCount = ((Number) values.get("New")).intValue();

            for (Map m : deleted) {

                String id = (String) m.get("PrimaryKey");

                pendingEntries.put(id, metaObjectId);
            }


        } else {

            // A reply without CheckSyncResult returns true; a parsed one returns false.
            return true;
        }

        return false;
    }
}
