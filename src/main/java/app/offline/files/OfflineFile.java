package app.offline.files;

import java.util.Map;

/**
 * Meta data of an offline file: its name and its download URL.
 */
public class OfflineFile {
    /**
     * Representation for file meta, i.e. name, crc checksum and url.
     *
     * @param meta initializes all fields
     */
    public OfflineFile(Map<String, Object> meta) {
        if (meta == null) {
            return;
        }

        Object storedName = meta.get("Name");
        if (storedName != null) {
            name = (String) storedName;
        }
        Object sha = meta.get("CRC");
        if (sha != null) {
            String crc = (String) sha;
        }
        Object storedUrl = meta.get("URL");
        if (storedUrl != null) {
            url = (String) storedUrl;
        }
    }

    public String name;
    public String url;
}
