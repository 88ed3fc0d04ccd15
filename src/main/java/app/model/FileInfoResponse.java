/*
 * Copies success flag, message, checksum, file size and service id from a file-info response map;
 * a null map leaves every field at its default.
 */
package app.model;

import java.util.Map;

public class FileInfoResponse extends BaseResult {

    public String checksum;
    public long fileSize;
    public String serviceId;

    public FileInfoResponse(Map<String,Object> json) {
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

        Object checksum = json.get("Checksum");
        if (checksum != null) {
            this.checksum = (String) json.get("Checksum");
        }

        Object fieldname = json.get("Fieldname");
        if (fieldname != null) {
            String fieldName = (String) json.get("Fieldname");
        }

        // Filesize must be present and an Integer, so sizes arrive within int range before being
        // widened to long.
        fileSize = ((Integer)json.get("Filesize")).intValue();
        serviceId = (String) json.get("ServiceId");

    }
}
