/*
 * Stand-in for the app's business server: the state behind StandInServer (users, clients, templates, views,
 * aggregations and turnover, records, binary files, notifications, per-device sync state), loaded from data.json,
 * and every operation the endpoints run on it. Written from the app's request classes; not the real server.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

@SuppressWarnings("unchecked")
public class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";
    /** ViewDefinition.ViewType and MetaField.FieldType in their declared order (the wire carries ordinals). */
    static final List<String> VIEW_TYPES = Arrays.asList("DETAIL", "LISTSEARCH", "LIST", "VIEWLIST", "DETAIL_WITH_LIST",
            "SELECTLIST", "LISTSEARCHEXT", "AGGREGATION", "CALENDAR", "SEARCHSELECT", "SELECTLISTMULTI", "SEARCHSELECTMULTI",
            "EXTSEARCHSELECT", "EXTSEARCHSELECTMULTI", "DOCUMENT", "METASEARCH", "METASEARCHCALENDAR", "FLEXIBLE_VIEW", "CHART",
            "TILE_COMMAND", "WEB_VIEW");
    static final List<String> FIELD_TYPES = Arrays.asList("STRING", "DATE", "BOOL", "SELECT", "TELEPHONE", "MAIL", "GUID",
            "NUMBER", "URL", "METAOPTION", "APPOINTMENT_START", "APPOINTMENT_END", "IMAGE", "TIME", "BINARY", "DOCUMENT",
            "DATETIME", "UNKNOWN");
    static final List<String> AUTH_METHODS = Arrays.asList("CLASSIC", "AD", "ADFS");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ROOT);
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ROOT);
    static final Pattern TODAY = Pattern.compile("@today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    /** A stored file: its name and content. */
    public static final class Binary {
        public final String fileName;
        public final byte[] data;
        Binary(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
        public String md5() { return hex(digest("MD5", data), false); }
    }

    static final class Upload {
        String metaObjectId, key, fieldData, fieldPath;
        long size;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    final String base;
    final Map<String, Object> settings;
    final List<Map<String, Object>> clients, users, templates, views, aggregations, turnover, notifications;
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    final Map<String, Binary> binaries = new LinkedHashMap<>();
    final Map<String, String> passwordHashes = new HashMap<>();
    final Map<String, Map<String, String>> deviceState = new HashMap<>();
    final Map<String, List<String>> pendingPackets = new HashMap<>();
    final Map<String, Binary> downloads = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Set<String>> delivered = new HashMap<>();
    final Map<String, String> deviceTokens = new LinkedHashMap<>();
    KeyPair rsa;

    Store(String json, String base) throws Exception {
        this.base = base;
        Map<String, Object> data = JSON.readValue(json.replace("{server}", base), Map.class);
        settings = map(data.get("settings"));
        clients = list(data.get("clients"));
        users = list(data.get("users"));
        templates = list(data.get("templates"));
        views = list(data.get("views"));
        aggregations = list(data.get("aggregations"));
        turnover = list(data.get("turnover"));
        notifications = list(data.get("notifications"));
        for (Map<String, Object> u : users) {
            passwordHashes.put(lower(u.get("userName")), sha1Upper(str(u.get("password"))));
        }
        for (Map<String, Object> t : templates) {
            for (Map<String, Object> f : list(t.get("FieldList"))) {
                f.put("FieldType", ordinal(f.get("FieldType"), FIELD_TYPES));
                if (!f.containsKey("MetaFieldOptions")) f.put("MetaFieldOptions", new ArrayList<Object>());
            }
            records.put(str(t.get("Id")), new ArrayList<Map<String, String>>());
        }
        for (Map<String, Object> v : views) {
            v.put("ViewType", ordinal(v.get("ViewType"), VIEW_TYPES));
            Object format = v.remove("DefinitionFormat");
            Object def = v.get("Definition");
            if (def != null && !(def instanceof String)) {
                String f = format != null ? str(format) : str(settings.get("definitionFormat"));
                v.put("Definition", "json".equalsIgnoreCase(f) ? JSON.writeValueAsString(def) : plist(def));
            }
            if (v.get("Script") != null && !(v.get("Script") instanceof String)) v.put("Script", JSON.writeValueAsString(v.get("Script")));
        }
        for (Map.Entry<String, Object> e : map(data.get("records")).entrySet()) {
            Map<String, Object> t = template(e.getKey());
            if (t == null) throw new IllegalArgumentException("records for unknown template " + e.getKey());
            for (Map<String, Object> r : list(e.getValue())) {
                Map<String, String> rec = new LinkedHashMap<>();
                for (Map.Entry<String, Object> f : r.entrySet()) rec.put(f.getKey(), value(f.getValue()));
                recordsOf(t).add(rec);
            }
        }
        for (Map<String, Object> b : list(data.get("binaries"))) {
            binaries.put(binKey(str(template(str(b.get("metaObject"))).get("Id")), str(b.get("key")), str(b.get("field"))),
                    new Binary(str(b.get("fileName")), content(b)));
        }
        for (Map<String, Object> f : list(data.get("files"))) files.put(str(f.get("name")), content(f));
        for (Map<String, Object> n : notifications) expiry(n);
    }

    /** Turns ExpiresInDays (from now) into the ISO-8601 ExpirationDate the app parses. */
    static Map<String, Object> expiry(Map<String, Object> n) {
        if (n.get("ExpiresInDays") != null) {
            n.put("ExpirationDate", ZonedDateTime.now(ZoneOffset.UTC).plusDays(((Number) n.remove("ExpiresInDays")).longValue())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)));
        }
        return n;
    }

    // ---- login

    /** Service discovery: the user's client and the service URL. */
    synchronized Object discovery(Map<String, Object> req) {
        Map<String, Object> user = user(str(req.get("username")));
        Map<String, Object> client = clientOf(user);
        List<Object> entries = new ArrayList<>();
        if (client != null) {
            entries.add(obj("ServiceUrl", base + "/app/Service.svc/", "Client", client.get("name"), "DisplayName", client.get("displayName")));
        }
        return obj("Succeed", client != null, "Message", client != null ? "" : "Unknown user", "Entries", entries);
    }

    /** The client's auth method, with an RSA public key (.NET XML) for AD and ADFS. */
    synchronized Object keyHandshake(Map<String, Object> req) throws Exception {
        int method = authMethod(client(str(req.get("clientName"))));
        Map<String, Object> result = obj("Succeed", true, "Message", "", "Version", settings.get("version"), "AuthMethod", method);
        if (method != 0) {
            RSAPublicKey key = (RSAPublicKey) keyPair().getPublic();
            result.put("PublicKey", "<RSAKeyValue><Modulus>" + b64(unsigned(key.getModulus().toByteArray())) + "</Modulus><Exponent>"
                    + b64(unsigned(key.getPublicExponent().toByteArray())) + "</Exponent></RSAKeyValue>");
        }
        return result;
    }

    /** Checks the user, the client and the password (SHA-1 hash, or RSA-encrypted for AD/ADFS clients). */
    synchronized Object logon(Map<String, Object> req) {
        Map<String, Object> user = user(str(req.get("username")));
        Map<String, Object> client = clientOf(user);
        String wanted = str(req.get("client"));
        String message = null;
        if (client == null) message = "Unknown user";
        else if (!wanted.isEmpty() && !wanted.equalsIgnoreCase(str(client.get("name")))) message = "User does not belong to client " + wanted;
        else {
            String hash = passwordHashes.get(lower(user.get("userName")));
            String sent = authMethod(client) == 0 ? str(req.get("pwHash")) : sha1Upper(decrypt(str(req.get("authentication"))));
            if (sent == null || !sent.equalsIgnoreCase(hash)) message = "Wrong user name or password";
        }
        if (message != null) return obj("Valid", false, "Message", message);
        Map<String, Object> result = obj("Valid", true, "Id", user.get("id"), "GroupId", user.get("groupId"), "ClientId", client.get("id"),
                "UserReferenceId", user.get("referenceId"), "GroupReferenceId", user.get("groupReferenceId"),
                "ClientReferenceId", client.get("referenceId"), "ConfigVersion", settings.get("configVersion"),
                "LicenseStatus", licenseStatus(user));
        result.putAll(map(client.get("logon")));
        if (user.get("logon") != null) result.putAll(map(user.get("logon"))); // a user may override the client's logon values
        return result;
    }

    /** Changes the password when the old hash matches. */
    synchronized Object changePassword(Map<String, Object> req) {
        String name = lower(req.get("username"));
        String hash = passwordHashes.get(name);
        if (hash == null || !hash.equalsIgnoreCase(str(req.get("oldHash")))) return obj("Succeed", false, "Message", "Old password wrong");
        if (str(req.get("newHash")).isEmpty()) return obj("Succeed", false, "Message", "New password missing");
        passwordHashes.put(name, str(req.get("newHash")).toUpperCase(Locale.ROOT));
        return obj("Succeed", true, "Message", "");
    }

    // ---- configuration

    synchronized Object templates() { return templates; }

    /** The views; a view with "Users" (user names) goes only to those users (the request's userId). */
    synchronized Object views(Map<String, Object> req) {
        Map<String, Object> user = userById(str(req.get("userId")));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> v : views) {
            if (v.get("Users") == null || user != null && items(v.get("Users")).contains(user.get("userName"))) result.add(v);
        }
        return result;
    }

    /**
     * The aggregations; InnerTreeNodeCount counts the inner nodes of the turnover tree below each one. With a
     * referenceId, the aggregations of that reference (their ReferenceId); without, those of no reference.
     */
    synchronized Object aggregates(Map<String, Object> req) {
        List<Object> result = new ArrayList<>();
        String referenceId = str(req.get("referenceId"));
        for (Map<String, Object> a : aggregations) {
            if (!referenceId.equals(str(a.get("ReferenceId")))) continue;
            Map<String, Object> out = new LinkedHashMap<>(a);
            out.put("InnerTreeNodeCount", innerNodes(str(a.get("Id"))));
            result.add(out);
        }
        return result;
    }

    /** The offline files whose SHA-512 the app does not already hold. */
    synchronized Object offlineFiles(Map<String, Object> req) {
        Map<String, String> held = kv(req.get("fileData"));
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String hash = hex(digest("SHA-512", f.getValue()), false);
            if (!hash.equalsIgnoreCase(held.get(f.getKey()))) {
                // the name is one path segment of the URL: its slashes are escaped
                result.add(obj("Name", f.getKey(), "CRC", hash, "URL", base + "/files/" + f.getKey().replace("%", "%25").replace("/", "%2F")));
            }
        }
        return result;
    }

    synchronized byte[] file(String name) { return files.get(name); }

    // ---- records

    /** Filters by the search criteria and returns the requested page. */
    synchronized Object search(Map<String, Object> req) {
        Map<String, String> criteria = kv(req.get("searchCriteria"));
        List<Map<String, Object>> targets = new ArrayList<>();
        String moId = str(req.get("metaObjectId"));
        Map<String, Object> view = find(views, "Id", str(req.get("metaViewId")));
        if (moId.isEmpty() && view != null) moId = str(view.get("MetaObjectId"));
        // a picker's filter names the record the choice is made for, not a restriction of the choices
        // (the app also sends it as the default criterion, where no search text replaces it)
        if (view != null && VIEW_TYPES.get(num(view.get("ViewType"))).contains("SELECT")) {
            String filter = criteria.remove("filter");
            if (filter != null && filter.equals(criteria.get(""))) criteria.remove("");
        }
        Set<String> ids = new LinkedHashSet<>();
        if (!moId.isEmpty()) {
            ids.add(moId);
        } else {
            for (Map<String, Object> v : views) {
                if (view != null && items(v.get("ParentIds")).contains(view.get("Id")) && !str(v.get("MetaObjectId")).isEmpty()) ids.add(str(v.get("MetaObjectId")));
            }
            if (ids.isEmpty()) for (Map<String, Object> t : templates) ids.add(str(t.get("Id")));
        }
        for (String id : ids) if (template(id) != null) targets.add(template(id));
        List<Object[]> hits = new ArrayList<>();
        for (Map<String, Object> t : targets) {
            for (Map<String, String> r : recordsOf(t)) if (matches(t, r, criteria)) hits.add(new Object[]{t, r});
        }
        sort(hits, criteria.get("SortOrder"));
        // a search over several templates has no page size of its own: the app counts such a view's pages by 25 rows
        int pageSize = moId.isEmpty() ? 25 : targets.isEmpty() ? 0 : num(targets.get(0).get("NumResults"));
        if (pageSize <= 0) pageSize = Math.max(1, hits.size());
        int page = Math.max(1, (int) parseLong(str(req.get("page"))));
        List<Object> rows = new ArrayList<>();
        for (Object[] hit : hits.subList(Math.min(hits.size(), (page - 1) * pageSize), Math.min(hits.size(), page * pageSize))) {
            Map<String, Object> row = row((Map<String, Object>) hit[0], (Map<String, String>) hit[1]);
            row.put("MetaObjectId", ((Map<String, Object>) hit[0]).get("Id"));
            rows.add(row);
        }
        int pages = Math.max(1, (hits.size() + pageSize - 1) / pageSize);
        String searchId = str(req.get("searchId")).isEmpty() ? UUID.randomUUID().toString() : str(req.get("searchId"));
        return obj("Page", page, "Total", pages, "SearchId", searchId, "TotalElems", hits.size(), "Result", rows);
    }

    /** Updates a record, or creates one for isNew (a GUID key field gets a new key, sent back as EntityId). */
    synchronized Object save(Map<String, Object> req) {
        Map<String, Object> t = template(str(req.get("metaObjectId")));
        if (t == null) return obj("Succeed", false, "Message", "Unknown template", "NeedsReload", false);
        Map<String, String> data = kv(req.get("data"));
        String keyName = keyField(t);
        String key = str(data.get(keyName));
        Map<String, String> rec = key.isEmpty() ? null : record(t, key);
        boolean isNew = rec == null && bool(req.get("isNew"));
        if (rec == null && !isNew) return obj("Succeed", false, "Message", "Record " + key + " not found", "NeedsReload", true);
        if (!bool(t.get(isNew ? "CanCreate" : "CanModify"))) return obj("Succeed", false, "Message", "Not allowed", "NeedsReload", false);
        for (Map<String, Object> f : fields(t)) {
            String name = str(f.get("Name"));
            boolean given = data.containsKey(name);
            if (bool(f.get("IsRequired")) && !name.equals(keyName) && (given ? data.get(name) : isNew ? "" : rec.get(name)).trim().isEmpty()) {
                return obj("Succeed", false, "Message", "Field " + name + " is required", "NeedsReload", false);
            }
        }
        String entityId = key;
        if (isNew) {
            if (key.isEmpty() || num(field(t, keyName).get("FieldType")) == FIELD_TYPES.indexOf("GUID")) {
                key = UUID.randomUUID().toString();
                entityId = key;
            } else {
                entityId = ZERO_GUID;
            }
            rec = new LinkedHashMap<>();
            for (Map<String, Object> f : fields(t)) rec.put(str(f.get("Name")), "");
            recordsOf(t).add(rec);
        }
        for (Map<String, Object> f : fields(t)) {
            String name = str(f.get("Name"));
            if (data.containsKey(name) && !name.equals(keyName)) rec.put(name, str(data.get(name)));
        }
        rec.put(keyName, key);
        return obj("Succeed", true, "Message", "", "EntityId", entityId, "NeedsReload", false);
    }

    /** Removes the record named by the key field in data, with its files. */
    synchronized Object delete(Map<String, Object> req) {
        Map<String, Object> t = template(str(req.get("metaObjectId")));
        if (t == null) return obj("Succeed", false, "Message", "Unknown template");
        String key = str(kv(req.get("data")).get(keyField(t)));
        Map<String, String> rec = record(t, key);
        if (rec == null) return obj("Succeed", false, "Message", "Record " + key + " not found");
        if (!bool(t.get("CanDelete"))) return obj("Succeed", false, "Message", "Not allowed");
        recordsOf(t).remove(rec);
        binaries.keySet().removeIf(k -> k.startsWith(binKey(str(t.get("Id")), key, "")));
        return obj("Succeed", true, "Message", "");
    }

    // ---- offline sync

    /** v1: compares the app's key -> CRC list with the records; New and Changed go into packets. */
    synchronized Object checkSync(Map<String, Object> req) {
        return compare(req, kv(req.get("deviceData")), false);
    }

    /**
     * v2: compares what this device was last sent with the records. resetClient forgets that state, so every
     * record counts as new. Deleted entries and unchanged records count as held from now on; New and Changed records
     * count as held once their packet has been sent. A user without a valid licence gets no data.
     */
    synchronized Object checkSync2(Map<String, Object> req) {
        int licence = licenseStatus(userById(str(req.get("userId"))));
        if (licence != 2 && licence != 4) {
            return obj("NumPackets", 0, "Changed", 0, "Unchanged", 0, "New", 0, "DeletedEntries", new ArrayList<Object>(),
                    "Succeed", false, "Message", "No valid licence", "LicenseStatus", licence);
        }
        String state = syncKey(req);
        if (bool(req.get("resetClient")) || !deviceState.containsKey(state)) deviceState.put(state, new HashMap<String, String>());
        Map<String, Object> result = compare(req, deviceState.get(state), true);
        result.put("Succeed", true);
        result.put("Message", "");
        result.put("LicenseStatus", licence);
        return result;
    }

    /** v1 and v2: one packet of the records found by the last check; the packet after the last one is empty. */
    synchronized Object requestSync(Map<String, Object> req, boolean v2) {
        Map<String, Object> t = template(str(req.get("metaObjectId")));
        String state = syncKey(req);
        List<String> pending = pendingPackets.get(state);
        Map<String, String> held = v2 ? deviceState.get(state) : null;
        List<Object> rows = new ArrayList<>();
        int size = packetSize(), packet = num(req.get("packet"));
        if (t != null && pending != null) {
            for (int i = packet * size; i >= 0 && i < pending.size() && i < (packet + 1) * size; i++) {
                Map<String, String> rec = record(t, pending.get(i));
                if (rec == null) continue;
                String crc = crc(t, rec);
                Map<String, Object> row = row(t, rec);
                row.put("CRC", crc);
                rows.add(row);
                if (held != null) held.put(pending.get(i), crc);
            }
        }
        return obj("Result", rows);
    }

    Map<String, Object> compare(Map<String, Object> req, Map<String, String> held, boolean commit) {
        Map<String, Object> t = template(str(req.get("metaObjectId")));
        List<Map<String, String>> recs = t != null ? recordsOf(t) : new ArrayList<Map<String, String>>();
        List<String> pending = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        int changed = 0, unchanged = 0, added = 0;
        String keyField = t != null ? keyField(t) : null;
        for (Map<String, String> rec : recs) {
            String key = str(rec.get(keyField)), crc = crc(t, rec);
            keys.add(key);
            if (!held.containsKey(key)) { added++; pending.add(key); }
            else if (!crc.equalsIgnoreCase(held.get(key))) { changed++; pending.add(key); }
            else unchanged++;
        }
        List<Object> deleted = new ArrayList<>();
        for (String key : new ArrayList<>(held.keySet())) {
            if (keys.contains(key)) continue;
            deleted.add(obj("PrimaryKey", key));
            if (commit) held.remove(key);
        }
        pendingPackets.put(syncKey(req), pending);
        return obj("NumPackets", (pending.size() + packetSize() - 1) / packetSize(), "Changed", changed, "Unchanged", unchanged,
                "New", added, "DeletedEntries", deleted);
    }

    // ---- binary files

    /** Checksum (MD5 hex) and size of a record's file; for a stream it also opens a download under the app's downloadId. */
    synchronized Object binaryInfo(Map<String, Object> req, boolean stream) {
        Binary b = binaries.get(binKey(req));
        if (b == null) return obj("Succeed", false, "Message", "No file", "Checksum", "", "Fieldname", req.get("fieldNameData"), "Filesize", 0);
        String serviceId = stream ? str(req.get("downloadId")) : binKey(req);
        if (stream) downloads.put(serviceId, b);
        return obj("Succeed", true, "Message", "", "Checksum", b.md5(), "Fieldname", req.get("fieldNameData"), "Filesize", b.data.length,
                "ServiceId", serviceId);
    }

    /** The whole file as Base64. */
    synchronized Object binary(Map<String, Object> req) {
        Binary b = binaries.get(binKey(req));
        return b == null ? obj("Succeed", false, "Message", "No file") : obj("Succeed", true, "Message", "", "Data", b64(b.data));
    }

    /** The bytes of an opened download from offset on, or null for an unknown download. */
    synchronized byte[] downloadStream(String downloadId, long offset) {
        Binary b = downloads.get(downloadId);
        if (b == null) return null;
        return Arrays.copyOfRange(b.data, (int) Math.min(Math.max(offset, 0), b.data.length), b.data.length);
    }

    /** Opens an upload, or resumes the one named by uploadId; Filesize is what the server already holds. */
    synchronized Object requestUploadStream(Map<String, Object> req) {
        String id = str(req.get("uploadId"));
        Upload u = uploads.get(id);
        if (u == null || !binKey(u.metaObjectId, u.key, u.fieldData).equals(binKey(req))) {
            u = new Upload();
            u.metaObjectId = templateId(str(req.get("metaObjectId")));
            u.key = str(req.get("metaObjectLoadId"));
            u.fieldData = str(req.get("fieldNameData"));
            u.fieldPath = str(req.get("fieldNamePath"));
            id = UUID.randomUUID().toString();
            uploads.put(id, u);
        }
        u.size = ((Number) req.get("size")).longValue();
        return obj("ServiceId", id, "Filesize", u.bytes.size(), "Succeed", true, "Message", "", "Checksum", "");
    }

    /** Writes the body at offset; returns the HTTP status. The file is stored once all bytes are in. */
    synchronized int uploadStream(String uploadId, long offset, byte[] body) {
        Upload u = uploads.get(uploadId);
        if (u == null) return 404;
        if (offset < 0 || offset > u.bytes.size()) return 409;
        byte[] kept = Arrays.copyOf(u.bytes.toByteArray(), (int) offset);
        u.bytes.reset();
        u.bytes.write(kept, 0, kept.length);
        u.bytes.write(body, 0, body.length);
        if (u.bytes.size() >= u.size) {
            storeBinary(u.metaObjectId, u.key, u.fieldData, u.fieldPath, u.bytes.toByteArray());
            uploads.remove(uploadId);
        }
        return 200;
    }

    /** The whole file as Base64 (with line breaks). */
    synchronized Object binarySave(Map<String, Object> req) {
        storeBinary(templateId(str(req.get("metaObjectId"))), str(req.get("metaObjectLoadId")), str(req.get("fieldNameData")),
                str(req.get("fieldNamePath")), Base64.getMimeDecoder().decode(str(req.get("data"))));
        return obj("Succeed", true, "Message", "");
    }

    void storeBinary(String moId, String key, String field, String pathField, byte[] data) {
        Binary old = binaries.get(binKey(moId, key, field));
        Map<String, Object> t = template(moId);
        Map<String, String> rec = t != null ? record(t, key) : null;
        String name = old != null ? old.fileName : rec != null && !str(rec.get(pathField)).isEmpty() ? rec.get(pathField) : field + ".bin";
        if (rec != null && !pathField.isEmpty() && str(rec.get(pathField)).isEmpty()) rec.put(pathField, name);
        binaries.put(binKey(moId, key, field), new Binary(name, data));
    }

    // ---- push notifications

    synchronized Object registerDevice(Map<String, Object> req) {
        deviceTokens.put(str(req.get("userId")) + "|" + str(req.get("deviceId")), str(req.get("pnsHandle")));
        return obj("Succeed", true, "Message", "");
    }

    /** The user's notifications that are not expired and not yet sent to this device. */
    synchronized Object undeliveredNotifications(Map<String, Object> req) {
        Map<String, Object> user = userById(str(req.get("userId")));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            boolean mine = n.get("UserName") == null || (user != null && lower(n.get("UserName")).equals(lower(user.get("userName"))));
            if (!mine || expired(n) || sentTo(n).contains(str(req.get("deviceId")))) continue;
            sentTo(n).add(str(req.get("deviceId")));
            result.add(wireNotification(n));
        }
        return result;
    }

    /** One notification by id (also an expired one: the app drops it), or null. */
    synchronized Object notification(Map<String, Object> req) {
        Map<String, Object> n = find(notifications, "Id", str(req.get("notificationId")));
        if (n == null) return null;
        sentTo(n).add(str(req.get("deviceId")));
        return wireNotification(n);
    }

    Set<String> sentTo(Map<String, Object> n) {
        return delivered.computeIfAbsent(str(n.get("Id")), id -> new HashSet<>());
    }

    static boolean expired(Map<String, Object> n) {
        return n.get("ExpirationDate") != null && ZonedDateTime.parse(str(n.get("ExpirationDate"))).isBefore(ZonedDateTime.now(ZoneOffset.UTC));
    }

    static Map<String, Object> wireNotification(Map<String, Object> n) {
        return obj("Id", n.get("Id"), "NotificationTitle", n.get("NotificationTitle"), "NotificationText", n.get("NotificationText"),
                "Type", num(n.get("Type")), "MetaObjectId", n.get("MetaObjectId"), "MetaViewId", n.get("MetaViewId"),
                "PrimaryKey", n.get("PrimaryKey"), "ExpirationDate", n.get("ExpirationDate"));
    }

    // ---- turnover

    /**
     * The category rootId and its children (maxDepth 1), each with monthly points (15th, 12:00 UTC) from the year of
     * the earlier of startDate/refDate to the year after the later one; an inner category sums its leaves.
     */
    synchronized Object dataNode(Map<String, Object> req) {
        String rootId = str(req.get("rootId"));
        long start = parseLong(str(req.get("startDate"))), ref = parseLong(str(req.get("refDate")));
        int fromYear = LocalDateTime.ofEpochSecond(Math.min(start, ref), 0, ZoneOffset.UTC).getYear();
        int toYear = LocalDateTime.ofEpochSecond(Math.max(start, ref), 0, ZoneOffset.UTC).getYear() + 1;
        List<Object> categories = new ArrayList<>();
        Map<String, Object> root = find(turnover, "Id", rootId);
        if (root != null) {
            List<Map<String, Object>> nodes = new ArrayList<>();
            nodes.add(root);
            nodes.addAll(children(rootId));
            for (Map<String, Object> c : nodes) {
                List<Object> points = new ArrayList<>();
                for (int y = fromYear; y <= toYear; y++) {
                    for (int m = 1; m <= 12; m++) {
                        BigDecimal v = monthValue(c, y, m);
                        if (v == null) continue;
                        points.add(obj("Date", (int) LocalDateTime.of(y, m, 15, 12, 0).toEpochSecond(ZoneOffset.UTC), "DataSetId", c.get("Id"),
                                "DataValue", v.stripTrailingZeros().toPlainString()));
                    }
                }
                categories.add(obj("Id", c.get("Id"), "ParentId", c == root ? root.get("ParentId") : rootId, "Name", c.get("Name"),
                        "Sequence", num(c.get("Sequence")), "IsLeaf", children(str(c.get("Id"))).isEmpty(), "ElementArray", points));
            }
        }
        return obj("Categories", categories);
    }

    boolean isNamedRoot(String rootId) { return find(aggregations, "Id", rootId) != null; }

    BigDecimal monthValue(Map<String, Object> c, int year, int month) {
        List<Map<String, Object>> kids = children(str(c.get("Id")));
        if (kids.isEmpty()) {
            List<Object> values = items(map(c.get("months")).get(String.valueOf(year - LocalDate.now().getYear())));
            return values.size() >= month ? new BigDecimal(value(values.get(month - 1))) : null;
        }
        BigDecimal sum = null;
        for (Map<String, Object> k : kids) {
            BigDecimal v = monthValue(k, year, month);
            if (v != null) sum = sum == null ? v : sum.add(v);
        }
        return sum;
    }

    List<Map<String, Object>> children(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> c : turnover) if (id.equals(c.get("ParentId"))) result.add(c);
        return result;
    }

    int innerNodes(String id) {
        List<Map<String, Object>> kids = children(id);
        if (kids.isEmpty()) return 0;
        int n = 1;
        for (Map<String, Object> k : kids) n += innerNodes(str(k.get("Id")));
        return n;
    }

    // ---- access for tests

    /** Copies of the records of a template (by Id or Name). */
    public synchronized List<Map<String, String>> records(String template) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : records.get(templateId(template))) result.add(new LinkedHashMap<>(r));
        return result;
    }

    /** A copy of one record, or null. */
    public synchronized Map<String, String> record(String template, String key) {
        Map<String, String> r = record(template(template), key);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** The stored file of a record's field, or null. */
    public synchronized Binary binary(String template, String key, String field) {
        return binaries.get(binKey(templateId(template), key, field));
    }

    /** The current password hash (upper-case SHA-1 hex) of a user. */
    public synchronized String passwordHash(String userName) { return passwordHashes.get(lower(userName)); }

    /** Push tokens by "userId|deviceId". */
    public synchronized Map<String, String> deviceTokens() { return new LinkedHashMap<>(deviceTokens); }

    /** Adds a notification in the data file's form (ExpirationDate as ISO-8601 UTC, or ExpiresInDays). */
    public synchronized void addNotification(Map<String, Object> n) {
        notifications.add(expiry(new LinkedHashMap<>(n)));
    }

    // ---- lookups

    Map<String, Object> template(String idOrName) {
        for (Map<String, Object> t : templates) {
            if (str(t.get("Id")).equalsIgnoreCase(idOrName) || str(t.get("Name")).equalsIgnoreCase(idOrName)) return t;
        }
        return null;
    }

    String templateId(String idOrName) {
        Map<String, Object> t = template(idOrName);
        return t != null ? str(t.get("Id")) : idOrName;
    }

    static List<Map<String, Object>> fields(Map<String, Object> t) { return list(t.get("FieldList")); }

    static Map<String, Object> field(Map<String, Object> t, String name) { return find(fields(t), "Name", name); }

    static String keyField(Map<String, Object> t) {
        for (Map<String, Object> f : fields(t)) if (bool(f.get("IsKeyField"))) return str(f.get("Name"));
        return str(fields(t).get(0).get("Name"));
    }

    List<Map<String, String>> recordsOf(Map<String, Object> t) { return records.get(str(t.get("Id"))); }

    Map<String, String> record(Map<String, Object> t, String key) {
        if (t == null) return null;
        String keyField = keyField(t);
        for (Map<String, String> r : recordsOf(t)) if (str(r.get(keyField)).equalsIgnoreCase(key)) return r;
        return null;
    }

    Map<String, Object> user(String name) { return find(users, "userName", name); }

    Map<String, Object> userById(String id) { return find(users, "id", id); }

    Map<String, Object> client(String name) { return find(clients, "name", name); }

    Map<String, Object> clientOf(Map<String, Object> user) { return user != null ? client(str(user.get("client"))) : null; }

    static int authMethod(Map<String, Object> client) {
        return client == null ? 0 : Math.max(0, AUTH_METHODS.indexOf(str(client.get("authMethod")).toUpperCase(Locale.ROOT)));
    }

    int licenseStatus(Map<String, Object> user) {
        if (user == null) return 0;
        if (user.get("licenseStatus") != null) return num(user.get("licenseStatus"));
        Map<String, Object> client = clientOf(user);
        return client != null && client.get("licenseStatus") != null ? num(client.get("licenseStatus")) : 2;
    }

    int packetSize() { return Math.max(1, settings.get("packetSize") != null ? num(settings.get("packetSize")) : 50); }

    static String syncKey(Map<String, Object> req) {
        return str(req.get("userId")) + "|" + str(req.get("deviceId")) + "|" + str(req.get("metaObjectId"));
    }

    String binKey(Map<String, Object> req) {
        return binKey(templateId(str(req.get("metaObjectId"))), str(req.get("metaObjectLoadId")), str(req.get("fieldNameData")));
    }

    static String binKey(String moId, String key, String field) { return moId + "|" + key.toLowerCase(Locale.ROOT) + "|" + field; }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> m : items) if (value != null && str(m.get(key)).equalsIgnoreCase(value)) return m;
        return null;
    }

    // ---- search filters

    /**
     * "" is a free text over all fields ('*' ignored), "filter" a parent key (matches a foreign key or the key field),
     * "interval" a from:to range in seconds for the appointment start/end; a field name compares that field (BOOL as
     * TRUE/FALSE or 1/0, dates as from:to seconds, a ':'-list as one-of, text as contains). Other keys are ignored.
     */
    boolean matches(Map<String, Object> t, Map<String, String> rec, Map<String, String> criteria) {
        for (Map.Entry<String, String> c : criteria.entrySet()) {
            String key = c.getKey(), v = str(c.getValue()).trim();
            if (v.isEmpty()) continue;
            if (key.isEmpty()) {
                String text = v.replace("*", "").toLowerCase(Locale.ROOT);
                boolean any = false;
                for (String value : rec.values()) any |= value != null && value.toLowerCase(Locale.ROOT).contains(text);
                if (!any) return false;
            } else if (key.equals("filter")) {
                boolean any = false;
                for (Map<String, Object> f : fields(t)) {
                    if (bool(f.get("IsForeignKey")) || bool(f.get("IsKeyField"))) any |= v.equalsIgnoreCase(rec.get(str(f.get("Name"))));
                }
                if (!any) return false;
            } else if (key.equals("interval")) {
                Long start = null, end = null;
                for (Map<String, Object> f : fields(t)) {
                    int type = num(f.get("FieldType"));
                    if (type == FIELD_TYPES.indexOf("APPOINTMENT_START")) start = seconds(rec.get(str(f.get("Name"))));
                    if (type == FIELD_TYPES.indexOf("APPOINTMENT_END")) end = seconds(rec.get(str(f.get("Name"))));
                }
                if (start == null || !overlaps(start, end == null ? start : end, v)) return false;
            } else if (field(t, key) != null) {
                String have = str(rec.get(key));
                int type = num(field(t, key).get("FieldType"));
                if (type == FIELD_TYPES.indexOf("BOOL")) {
                    if (truthy(v) != truthy(have)) return false;
                } else if (v.matches("-?\\d+:-?\\d+") && seconds(have) != null) {
                    if (!overlaps(seconds(have), seconds(have), v)) return false;
                } else if (v.contains(":") && type != FIELD_TYPES.indexOf("STRING")) {
                    if (!Arrays.asList(v.toLowerCase(Locale.ROOT).split(":")).contains(have.toLowerCase(Locale.ROOT))) return false;
                } else if (type == FIELD_TYPES.indexOf("STRING") || type == FIELD_TYPES.indexOf("MAIL") || type == FIELD_TYPES.indexOf("TELEPHONE")) {
                    if (!have.toLowerCase(Locale.ROOT).contains(v.replace("*", "").toLowerCase(Locale.ROOT))) return false;
                } else if (!have.equalsIgnoreCase(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean overlaps(long start, long end, String interval) {
        String[] p = interval.split(":");
        long from = parseLong(p[0]), to = p.length > 1 ? parseLong(p[1]) : 0;
        return end >= from && (to == 0 || start <= to);
    }

    static boolean truthy(String v) { return v.equalsIgnoreCase("true") || v.equals("1"); }

    /** Seconds of a "MM/dd/yyyy[ HH:mm:ss]" value read as UTC (the app sends local wall time as UTC seconds). */
    static Long seconds(String value) {
        try {
            if (value != null && value.length() == 19) return LocalDateTime.parse(value, DATE_TIME).toEpochSecond(ZoneOffset.UTC);
            if (value != null && value.length() == 10) return LocalDate.parse(value, DATE).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException ignored) {
            // not a date
        }
        return null;
    }

    static void sort(List<Object[]> hits, String order) {
        if (order == null || order.trim().isEmpty()) return;
        String[] p = order.trim().split("\\s+");
        final String name = p[0].replace("[", "").replace("]", "");
        final int sign = p.length > 1 && p[1].equalsIgnoreCase("DESC") ? -1 : 1;
        Collections.sort(hits, (a, b) -> sign * str(((Map<String, String>) a[1]).get(name)).compareToIgnoreCase(str(((Map<String, String>) b[1]).get(name))));
    }

    // ---- wire helpers

    Map<String, Object> row(Map<String, Object> t, Map<String, String> rec) {
        List<Object> dataFields = new ArrayList<>();
        for (Map<String, Object> f : fields(t)) dataFields.add(obj("Name", f.get("Name"), "Value", str(rec.get(str(f.get("Name"))))));
        return obj("DataFields", dataFields, "CanDelete", bool(t.get("CanDelete")), "CanModify", bool(t.get("CanModify")));
    }

    static String crc(Map<String, Object> t, Map<String, String> rec) {
        CRC32 crc = new CRC32();
        for (Map<String, Object> f : fields(t)) {
            crc.update((str(f.get("Name")) + "=" + str(rec.get(str(f.get("Name")))) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return String.format("%08X", crc.getValue());
    }

    static Map<String, String> kv(Object pairs) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map<String, Object> p : list(pairs)) result.put(str(p.get("Key")), value(p.get("Value")));
        return result;
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String plist(Object value) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">");
        plist(sb, value);
        return sb.append("</plist>").toString();
    }

    static void plist(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append("<dict>");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                sb.append("<key>").append(xml(e.getKey())).append("</key>");
                plist(sb, e.getValue());
            }
            sb.append("</dict>");
        } else if (o instanceof List) {
            sb.append("<array>");
            for (Object item : (List<Object>) o) plist(sb, item);
            sb.append("</array>");
        } else if (o instanceof Boolean) {
            sb.append((Boolean) o ? "<true/>" : "<false/>");
        } else if (o instanceof Integer || o instanceof Long) {
            sb.append("<integer>").append(o).append("</integer>");
        } else if (o instanceof Number) {
            sb.append("<real>").append(o).append("</real>");
        } else {
            sb.append("<string>").append(xml(str(o))).append("</string>");
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A data file value as the app's text: numbers plain, booleans 1/0, "@today..." as a date. */
    static String value(Object o) {
        if (o == null) return "";
        if (o instanceof Boolean) return (Boolean) o ? "1" : "0";
        if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue()).stripTrailingZeros().toPlainString();
        String s = o.toString();
        Matcher m = TODAY.matcher(s);
        if (!m.matches()) return s;
        LocalDate day = LocalDate.now().plusDays(m.group(1) != null ? Long.parseLong(m.group(1).replace("+", "")) : 0);
        if (m.group(2) == null) return day.format(DATE);
        return day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4) != null ? Integer.parseInt(m.group(4)) : 0).format(DATE_TIME);
    }

    static byte[] content(Map<String, Object> m) {
        return m.get("base64") != null ? Base64.getMimeDecoder().decode(str(m.get("base64"))) : str(m.get("text")).getBytes(StandardCharsets.UTF_8);
    }

    static int ordinal(Object value, List<String> names) {
        if (value instanceof Number) return ((Number) value).intValue();
        int i = names.indexOf(str(value).toUpperCase(Locale.ROOT));
        if (i < 0) throw new IllegalArgumentException("unknown type " + value);
        return i;
    }

    KeyPair keyPair() throws Exception {
        if (rsa == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
        }
        return rsa;
    }

    String decrypt(String base64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] unsigned(byte[] b) { return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b; }

    static String sha1Upper(String s) { return s == null ? null : hex(digest("SHA-1", s.getBytes(StandardCharsets.UTF_8)), true); }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b, boolean upper) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(upper ? "%02X" : "%02x", x & 0xff));
        return sb.toString();
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static String lower(Object o) { return str(o).toLowerCase(Locale.ROOT); }

    static boolean bool(Object o) { return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(str(o)); }

    static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : (int) parseLong(str(o)); }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>(); }

    static List<Object> items(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<Object>(); }

    static List<Map<String, Object>> list(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>(); }
}
