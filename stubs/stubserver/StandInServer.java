/*
 * Stand-in for the app's business server, which cannot be had here: one plain JDK HTTP server on a loopback port that
 * answers the service discovery, Service.svc, StreamService.svc and NotificationService.svc calls the app makes
 * (WCF-style JSON POSTs with {"<Op>Result": ...} wrappers, paths matched case-insensitively by their ending). The state
 * comes from data.json (users, clients, templates, views, aggregations, records, files, notifications) and lives in
 * Store, which computes every answer and takes every change. It records what it receives, for tests to read.
 *
 * Alone: java -cp <classes>:<jackson jars> stubserver.StandInServer [port] [data.json]
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    /** Classpath name of the default data file; stubs/stubserver/data.json is tried when it is not on the class path. */
    public static final String DEFAULT_DATA = "stubserver/data.json";

    /** POST endpoints by path ending (lower case), with the key that wraps their answer ("" = unwrapped). */
    static final String[][] ENDPOINTS = {
            {"/iphone/handshake", "HandshakeResult"}, {"/handshake", "HandshakeResult"}, {"/iphone/ping", "PingResult"},
            {"/iphone/logon", "LogonResult"}, {"/iphone/password", "ChangePasswordResult"}, {"/iphone/aggregates", "LoadAggregatesResult"},
            {"/iphone/datanode", null}, {"/smartcrm/files", "LoadFilesResult"}, {"/smartcrm/template", "LoadTemplatesResult"},
            {"/smartcrm/root", "LoadViewsResult"}, {"/smartcrm/search", "SearchResult"}, {"/smartcrm/save", "SaveResult"},
            {"/smartcrm/delete", "DeleteResult"}, {"/smartcrm/checksync", "CheckSyncResult"}, {"/smartcrm/requestsync", "RequestSyncResult"},
            {"/smartcrm/checksync2", "CheckSync2Result"}, {"/smartcrm/requestsync2", "RequestSync2Result"},
            {"/smartcrm/binaryrequest", "RequestBinaryResult"}, {"/smartcrm/binary", "LoadBinaryResult"},
            {"/smartcrm/binarysave", "BinarySaveResult"}, {"/requestdownloadstream", "RequestDownloadStreamResult"},
            {"/requestuploadstream", "RequestUploadStreamResult"}, {"/uploadstream", ""}, {"/registerdevice", "RegisterDeviceResult"},
            {"/getnotification", ""}, {"/getundeliverednotifications", ""}};

    /** One request as received. */
    public static final class Received {
        /**
         * The HTTP method as sent (for example GET or POST) and the decoded path only, without the
         * query string.
         */
        public final String method, path;
        /** Header names in lower case, first value each. */
        public final Map<String, String> headers;
        /**
         * The whole request body as read by handle; it is an empty array when the request has
         * none.
         */
        public final byte[] body;

        Received(String method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Always decodes as UTF-8, whatever charset the Content-Type header names.
         */
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The JSON body as a map, or null when it is none. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> json() {
            try {
                // An empty body, malformed JSON or JSON that is not an object makes Jackson throw,
                // and the catch turns each of these into null.
                return Store.JSON.readValue(body, Map.class);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * handle stores header names in lower case, so lowering the asked name here makes
         * header("LoadId") find a header sent as "loadid" or "LOADID".
         */
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    /**
     * Handler threads from the cached pool add to this list while tests read it, hence the
     * synchronized wrapper.
     */
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    /**
     * Lower-case path suffix to a queue of statuses still to be sent. It is guarded by
     * synchronized (failures) because the map itself is not thread-safe. Insertion order decides
     * which suffix wins when several match one path.
     */
    private final Map<String, Deque<Integer>> failures = new LinkedHashMap<>();
    /** Prints each request and its status (main sets it). */
    public volatile boolean verbose;

    private StandInServer(int port, String data) throws IOException {
        // Binds to the loopback address only. Port 0 makes the system pick a free port. The server
        // is created before the Store because getBaseUrl needs the bound port.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            store = new Store(readData(data), getBaseUrl());
        } catch (Exception e) {
            // Releases the already bound socket, so a start that fails on its data holds no port.
            http.stop(0);
            throw new IOException("cannot load stand-in server data " + (data != null ? data : DEFAULT_DATA) + ": " + e, e);
        }
        // Daemon threads do not keep the JVM alive. This is why main has to block on join.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // One context for "/" gets every path. Routing happens afterwards in get and post, by path
        // ending.
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0 = any free one) with the default data file. */
    public static StandInServer start(int port) throws IOException { return start(port, null); }

    /**
     * Starts on the port with the data file: a file path or a classpath name; null means DEFAULT_DATA.
     */
    public static StandInServer start(int port, String data) throws IOException {
        return new StandInServer(port, data);
    }

    /**
     * When the server was started with port 0, this gives the port that was actually bound.
     */
    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    /** The service URL for the app's setting (serviceUrl preference / login screen field). */
    public String getServiceUrl() { return getBaseUrl() + "/app/Service.svc/"; }

    /** What the string resource SystemKonfigurationHandshakeUri should say for this server. */
    public String getDiscoveryUrl() { return getBaseUrl() + "/discovery/"; }

    public void stop() {
        http.stop(0);
        // http.stop(0) does not wait for open exchanges. shutdownNow then interrupts any handler
        // that is still running.
        executor.shutdownNow();
    }

    /** The state: records, files, password hashes, push tokens as they are now. */
    public Store store() { return store; }

    /** Copies of a template's records (template by Id or Name). */
    public List<Map<String, String>> records(String template) { return store.records(template); }

    public List<Received> received() {
        synchronized (received) {
            // Returns a snapshot taken under the list's own lock, so callers can iterate over it
            // while handlers keep adding.
            return new ArrayList<>(received);
        }
    }

    /** The last request whose path ends with the suffix (case-insensitive), or null. */
    public Received last(String pathSuffix) {
        List<Received> all = received();
        // Walks the requests from newest to oldest. Both sides are lowered, so "/Logon" matches
        // "/iPhone/logon".
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.toLowerCase(Locale.ROOT).endsWith(pathSuffix.toLowerCase(Locale.ROOT))) return all.get(i);
        }
        return null;
    }

    /** Answers the next request whose path ends with the suffix with this status (e.g. 503) and an empty object. */
    public void failNext(String pathSuffix, int status) {
        synchronized (failures) {
            // Each call queues one status. Two calls for the same suffix answer the next two
            // matching requests, in the order the calls were made.
            failures.computeIfAbsent(pathSuffix.toLowerCase(Locale.ROOT), key -> new ArrayDeque<>()).add(status);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // Starts at 500, so the verbose line still reports 500 if sending the error answer throws
        // as well.
        int status = 500;
        try {
            // The body is read in full before anything else, for GET requests too.
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                // Only the first value of each header is kept, under its lower-cased name.
                if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            Received r = new Received(ex.getRequestMethod(), path, headers, body);
            // The request is recorded before failure injection and dispatch, so injected failures
            // and requests that throw still show up in received().
            received.add(r);
            String lower = path.toLowerCase(Locale.ROOT);
            // Injected failures are checked before the method, so they hit GET and POST alike. The
            // answer is an empty JSON object with the queued status.
            Integer failure = takeFailure(lower);
            if (failure != null) {
                status = send(ex, failure, json(new LinkedHashMap<String, Object>()));
            } else if (r.method.equals("GET")) {
                status = get(ex, path, lower);
            } else {
                status = post(ex, r, lower);
            }
        } catch (Exception e) {
            // Any exception becomes a 500 answer with {"Message": e.toString()}. This covers a
            // body that is not a JSON object and errors thrown by Store.
            status = send(ex, 500, json(Store.obj("Message", e.toString())));
        } finally {
            if (verbose) System.out.println(status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
            // Runs on every path through handle, so the exchange is ended even when send itself
            // threw.
            ex.close();
        }
    }

    /**
     * Polls the first entry, in insertion order, whose suffix matches the path and whose queue is
     * not empty. Emptied queues stay in the map but are skipped from then on.
     */
    private Integer takeFailure(String lowerPath) {
        synchronized (failures) {
            for (Map.Entry<String, Deque<Integer>> f : failures.entrySet()) {
                if (lowerPath.endsWith(f.getKey()) && !f.getValue().isEmpty()) return f.getValue().poll();
            }
            return null;
        }
    }

    /** GET downloadStream/{downloadId}/{offset} (stream service) and files/{name} (logo, icons, offline files). */
    private int get(HttpExchange ex, String path, String lower) throws IOException {
        // The index is found in the lowered path, but the substring is cut from the original path,
        // so ids keep their case. For example, "/s/downloadStream/AbC/4096" gives parts
        // ["AbC","4096"], which means offset 4096; without a second part the offset is 0.
        int at = lower.indexOf("/downloadstream/");
        if (at >= 0) {
            String[] parts = path.substring(at + "/downloadstream/".length()).split("/");
            byte[] bytes = store.downloadStream(parts[0], parts.length > 1 ? Store.parseLong(parts[1]) : 0);
            return bytes == null ? send(ex, 404, new byte[0]) : send(ex, 200, "application/octet-stream", bytes);
        }
        at = lower.indexOf("/files/");
        // A path without "/files/", or a name the store does not know, gives 404 with an empty
        // body.
        byte[] file = at >= 0 ? store.file(path.substring(at + "/files/".length())) : null;
        return file == null ? send(ex, 404, new byte[0]) : send(ex, 200, "application/octet-stream", file);
    }

    @SuppressWarnings("unchecked")
    private int post(HttpExchange ex, Received r, String lower) throws Exception {
        String endpoint = null, wrapper = null;
        // The first match in ENDPOINTS order wins. "/iphone/handshake" comes before its suffix
        // "/handshake", so "/app/iPhone/Handshake" goes to keyHandshake and not to discovery.
        for (String[] e : ENDPOINTS) {
            if (lower.endsWith(e[0])) {
                endpoint = e[0];
                wrapper = e[1];
                break;
            }
        }
        if (endpoint == null) return send(ex, 404, json(Store.obj("Message", "unknown endpoint " + r.path)));
        // Upload chunks are handled before any JSON parsing, because the body is raw bytes. The id
        // and the offset come from the LoadId and Offset headers, and Store's return value is the
        // HTTP status.
        if (endpoint.equals("/uploadstream")) {
            int status = store.uploadStream(Store.str(r.header("LoadId")), Store.parseLong(Store.str(r.header("Offset"))), r.body);
            return send(ex, status, json(new LinkedHashMap<String, Object>()));
        }
        // An empty body counts as an empty request object. A JSON array or invalid JSON throws
        // here, which handle answers with 500.
        Map<String, Object> req = r.body.length == 0 ? new LinkedHashMap<String, Object>() : Store.JSON.readValue(r.body, Map.class);
        Object result;
        switch (endpoint) {
            case "/iphone/handshake": result = store.keyHandshake(req); break;
            case "/handshake": result = store.discovery(req); break;
            case "/iphone/ping": result = true; break;
            case "/iphone/logon": result = store.logon(req); break;
            case "/iphone/password": result = store.changePassword(req); break;
            case "/iphone/aggregates": result = store.aggregates(req); break;
            case "/iphone/datanode":
                result = store.dataNode(req);
                // The ENDPOINTS entry for datanode has a null wrapper. The wrapper key is chosen
                // here instead, depending on whether rootId names a root in the store.
                wrapper = store.isNamedRoot(Store.str(req.get("rootId"))) ? "UpdateNamedRootNodeResult" : "UpdateDataNodeResult";
                break;
            case "/smartcrm/files": result = store.offlineFiles(req); break;
            case "/smartcrm/template": result = store.templates(); break;
            case "/smartcrm/root": result = store.views(req); break;
            case "/smartcrm/search": result = store.search(req); break;
            case "/smartcrm/save": result = store.save(req); break;
            case "/smartcrm/delete": result = store.delete(req); break;
            case "/smartcrm/checksync": result = store.checkSync(req); break;
            case "/smartcrm/requestsync": result = store.requestSync(req, false); break;
            case "/smartcrm/checksync2": result = store.checkSync2(req); break;
            case "/smartcrm/requestsync2": result = store.requestSync(req, true); break;
            case "/smartcrm/binaryrequest": result = store.binaryInfo(req, false); break;
            case "/smartcrm/binary": result = store.binary(req); break;
            case "/smartcrm/binarysave": result = store.binarySave(req); break;
            case "/requestdownloadstream": result = store.binaryInfo(req, true); break;
            case "/requestuploadstream": result = store.requestUploadStream(req); break;
            case "/registerdevice": result = store.registerDevice(req); break;
            case "/getnotification": result = store.notification(req); break;
            // Only "/getundeliverednotifications" reaches the default, because every other
            // endpoint in ENDPOINTS has its own case.
            default: result = store.undeliveredNotifications(req); break;
        }
        // A null result means the store found nothing, and the answer is 404 with {"Message":"not
        // found"}.
        if (result == null) return send(ex, 404, json(Store.obj("Message", "not found")));
        // A "" wrapper sends the result bare. Otherwise it is wrapped, so ping sends
        // {"PingResult":true}.
        return send(ex, 200, json(wrapper.isEmpty() ? result : Store.obj(wrapper, result)));
    }

    private static byte[] json(Object value) throws IOException { return Store.JSON.writeValueAsBytes(value); }

    private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", body);
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body at all. Any other value fixes the
        // Content-Length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            // Closing the response stream completes the response.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String readData(String data) throws IOException {
        String name = data != null ? data : DEFAULT_DATA;
        File file = new File(name);
        // An existing file path takes precedence over a classpath resource with the same name.
        if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name);
        // The source-tree fallback is tried only for the default data and is resolved against the
        // working directory.
        if (in == null && data == null) {
            File source = new File("stubs/" + DEFAULT_DATA);
            if (source.isFile()) return new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        }
        // A data name given explicitly and found nowhere fails here. The constructor wraps this
        // with the name it tried.
        if (in == null) throw new IOException("not found: " + name);
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Starts the server for trying the app by hand: [port (default 8080)] [data file]. */
    public static void main(String[] args) throws Exception {
        // Run by hand, the server defaults to port 8080, not to a free port.
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        server.verbose = true;
        System.out.println("Stand-in server running.");
        System.out.println("  service URL (login screen / serviceUrl): " + server.getServiceUrl());
        System.out.println("  discovery URL (SystemKonfigurationHandshakeUri): " + server.getDiscoveryUrl());
        // Prints each user's name and password as data.json holds them, for logging in by hand.
        for (Map<String, Object> u : server.store.users) {
            System.out.println("  user " + u.get("userName") + " / " + u.get("password") + " (client " + u.get("client") + ")");
        }
        // Blocks the main thread forever, because the daemon handler threads alone would let the
        // JVM exit.
        Thread.currentThread().join();
    }
}
