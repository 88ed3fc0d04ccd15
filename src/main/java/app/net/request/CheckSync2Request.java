/*
 * Asks the service which records of one meta object changed, and reads back counts, a message, a
 * license state and the keys of deleted entries. sendCheckSync2 fills the parameters, resets
 * pendingEntries and posts with a ten-minute timeout. handleResponse then adds each deleted key to
 * pendingEntries, mapped to metaObjectId, so metaObjectId must be set before sending. It returns
 * true when the reply lacks CheckSync2Result and false otherwise.
 */
package app.net.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import app.model.DataRepository;
import app.model.enums.LicenseState;
import app.util.AppUtils;

public class CheckSync2Request extends BaseRequest {
    /**
     * Maps a deleted record's primary key to the meta object id that was checked.
     */
    public Map<String, String> pendingEntries;
    public int unchanged;
    public int changed;
    public int newCount;

    public boolean resetClient;
    public String message;

    public String metaObjectId;

    public int numPackets;
    public LicenseState licenseStatus;

    public CheckSync2Request(DataRepository repository) {
        super(repository);
    }

    @Override
    public void setError(Exception exception) {
        this.result = exception;
        this.errorMessage = exception.getLocalizedMessage();
    }

    @Override
    public boolean handleResponse(Map<String, Object> data) {
        Map<String, Object> values = (Map<String, Object>) data.get("CheckSync2Result");

        if (values != null) {
            List<Map> deleted = (List<Map>) values.get("DeletedEntries");

            numPackets = ((Number) values.get("NumPackets")).intValue();
            changed = ((Number) values.get("Changed")).intValue();
            unchanged = ((Number) values.get("Unchanged")).intValue();
            newCount = ((Number) values.get("New")).intValue();
            ((Boolean) values.get("Succeed")).booleanValue();
            message = (String) values.get("Message");

            if (values.containsKey("LicenseStatus")) {
                // The number is used as an index into LicenseState.values(), so its order must
                // match the server's numbering; an index past the last constant throws.
                licenseStatus = LicenseState.values()[((Number) values.get("LicenseStatus")).intValue()];
            } else {
                licenseStatus = LicenseState.LicenseValid;
            }

            for (Map m : deleted) {

                String id = (String) m.get("PrimaryKey");

                pendingEntries.put(id, metaObjectId);
            }

        } else {

            return true;
        }

        return false;
    }

    public void sendCheckSync2() {
        try {
            params.put("userId", app.config.userId);
            params.put("deviceId", AppUtils.getAndroidId());
            params.put("metaObjectId", metaObjectId);
            params.put("resetClient", resetClient);
            params.put("languageKey", AppUtils.getLocaleTag());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new map is created on each send, so entries from an earlier run are dropped before the
        // reply fills it.
        pendingEntries = new HashMap<>();

        // Ten minutes converted to milliseconds gives 600000.
        int timeout = (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

        post(app.config.getServiceUrl(), "smartCRM/checksync2", timeout);
    }
}
