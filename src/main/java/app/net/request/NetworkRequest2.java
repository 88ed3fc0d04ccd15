/*
 * Runs one HTTP call synchronously with a client derived from the shared CLIENT, adding timeouts,
 * an NTLM authenticator, TLS 1.2 on old Android versions and an optional progress interceptor.
 * executeWithRetry stores the caller as listener. A GET only fills body. A POST sends params as
 * JSON, retries on 503 and parses a 2xx body by responseType into the listener. Every failure goes
 * through reportError, which logs it and calls the listener's deliverResult(null) with success
 * cleared.
 */
package app.net.request;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.core.type.TypeReference;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import ui.callbacks.ProgressListener;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import security.pins.PinStore;
import app.model.CredentialStore;
import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;
import app.util.Tls12SocketFactory;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.lang3.time.StopWatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public class NetworkRequest2 {

    public enum HttpMethod {GET, POST}

    public enum ResponseType {JSON, MAP, BOOLEAN, LIST}

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MARKDOWN_MEDIA_TYPE = MediaType.parse("text/x-markdown; charset=utf-8");

    public final String url;
    public final NetworkRequest2.HttpMethod method;
    public byte[] body;
    public JSONObject params;

    /**
     * 0 selects the default timeouts in configureTimeouts; it has to be set before that runs,
     * which only the four-argument constructor does.
     */
    public int timeoutMillis = 0;
    public ProgressListener progress = null;
    /**
     * The progress denominator. The interceptor reads this field when a response arrives, not at
     * construction, so callers can still assign it after creating the request.
     */
    public long expectedLength;
    /**
     * The starting count for CountingSource, so bytes already on disk are included in the reported
     * progress.
     */
    public long resumeOffset = 0;
    public ResponseType responseType = ResponseType.MAP;
    /**
     * Kept so BaseRequest.cancel can cancel a call that is still running; it is replaced on each
     * attempt.
     */
    public Call call;

    public OkHttpClient client;
    /**
     * The shared base; newBuilder copies its settings and shares its connection pool and
     * dispatcher with every derived client.
     */
    public static final OkHttpClient CLIENT;
    public PinStore pinning = PinStore.getInstance();

    /**
     * Set only by executeWithRetry; while it is null, reportError does nothing.
     */
    public BaseRequest listener;

    static {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.retryOnConnectionFailure(true);
        CLIENT = clientBuilder.build();
    }

    /**
     * timeoutMillis is still 0 here, so this client always gets the default timeouts and never a
     * progress interceptor.
     */
    public NetworkRequest2(NetworkRequest2.HttpMethod method, String url) {
        this.params = new JSONObject();
        this.method = method;
        this.url = url;

        OkHttpClient.Builder builder = CLIENT.newBuilder();
        configureTimeouts(builder);
        configureAuthenticator(builder);
        enableTls12(builder);
        this.client = builder.build();
    }

    public NetworkRequest2(NetworkRequest2.HttpMethod method, String url, ProgressListener listener, int timeout) {
        this.params = new JSONObject();
        this.method = method;
        this.url = url;
        // Must be assigned before configureTimeouts reads it, or the caller's timeout would be
        // ignored in favour of the defaults.
        this.timeoutMillis = timeout;

        OkHttpClient.Builder builder = CLIENT.newBuilder();
        configureTimeouts(builder);
        configureAuthenticator(builder);

        if (listener != null) {
            this.progress = listener;
            // A network interceptor wraps every response body so that reading it reports progress
            // through the listener.
            builder.addNetworkInterceptor((Interceptor) chain -> {
                Request requestWithUserAgent = chain.request();
                Response originalResponse = chain.proceed(requestWithUserAgent);

                Response.Builder responseBuilder = originalResponse.newBuilder();
                responseBuilder.body(new ProgressResponseBody(originalResponse.body(), progress, expectedLength));
                return responseBuilder.build();
            });
        }

        enableTls12(builder);
        this.client = builder.build();


    }

    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder clientBuilder) {
        // Force TLS 1.2 on API levels below 22
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                clientBuilder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // MODERN_TLS is limited to TLS 1.2, with COMPATIBLE_TLS and CLEARTEXT kept as
                // fallbacks so older servers and plain http URLs still connect; any exception is
                // only logged.
                ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                specBuilder.tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2});
                ConnectionSpec cs = specBuilder.build();

                ArrayList<ConnectionSpec> connectionSpecs = new ArrayList<>();
                connectionSpecs.add(cs);
                connectionSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
                connectionSpecs.add(ConnectionSpec.CLEARTEXT);

                clientBuilder.connectionSpecs(connectionSpecs);

            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }
        return clientBuilder;
    }

    public final void configureAuthenticator(OkHttpClient.Builder clientBuilder) {
        // OkHttp calls this after an authentication challenge; returning null gives up, and the
        // challenge response then reaches executeWithRetry as a non-2xx status.
        Authenticator authenticator = (Route route, Response response) -> {
            // See, if we need to handle NTLM auth
            final List<String> authHeaders = response.headers("WWW-Authenticate");

            boolean ntlmHeaderFound = false;

            for(final String currentHeader : authHeaders) {
                if(currentHeader.startsWith("NTLM")) {
                    ntlmHeaderFound = true;
                    break;
                }
            }

            // If there was no NTLM header, we don't know how to handle the response, so we return null
            if(!ntlmHeaderFound) return null;

            String authString = null;

            try {
                // Do we have only a simple NTLM header? Then it's NTLM sign up. Otherwise, we try sign in
                if (authHeaders.contains("NTLM")) {
                    NtlmAuth.Type1Message t1 = new NtlmAuth.Type1Message(null, null);
                    authString = "NTLM " + t1.toBase64();
                }
                else {
                    CredentialStore store = DashfaceApplication.instance.getDataStore().config;

                    String netLoginName = store.userName;

                    String netPassword = store.getNetworkAuthPassword();

                    // Strips the five-character "NTLM " prefix, so "NTLM abc" leaves "abc"; the
                    // first WWW-Authenticate header is taken as the challenge.
                    String ntlmString = authHeaders.get(0).substring(5);
                    NtlmAuth.Type2Message t2 = new NtlmAuth.Type2Message(ntlmString);

                    NtlmAuth.Type3Message t3 = new NtlmAuth.Type3Message("", "android-device", netLoginName, netPassword, t2.challenge, t2.flags, t2.targetName, t2.targetInformation);

                    authString = "NTLM " + t3.toBase64();
                }

            } catch(Exception exc) {
                // On failure no Authorization value can be built, so authentication is given up.
                exc.printStackTrace();
                return null;
            }

            // Repeats the original request with the Authorization header added; OkHttp sends it
            // and the authenticator runs again on the next challenge.
            Request.Builder requestBuilder = response.request().newBuilder();
            requestBuilder.header("Authorization", authString);
            return requestBuilder.build();
        };

        clientBuilder.authenticator(authenticator);
    }

    /**
     * With a timeout of 600000 ms: connect 30000 ms, read and write 600000 ms. With 5000 ms: all
     * three are 5000 ms. With 0 or less: connect 10000 ms, read and write one minute.
     */
    public final void configureTimeouts(OkHttpClient.Builder clientBuilder) {
        long connectTimeout;
        long readTimeout;
        long writeTimeout;

        if (timeoutMillis > 0) {
            connectTimeout = Math.min(30000, timeoutMillis);
            readTimeout = timeoutMillis;
            writeTimeout = timeoutMillis;
        } else {
            connectTimeout = 10000;
            readTimeout = TimeUnit.MINUTES.toMillis(1);
            writeTimeout = TimeUnit.MINUTES.toMillis(1);
        }

        clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Wraps the response so reads go through CountingSource. The reported length is the server's;
     * progress is measured against the caller's expectedLength.
     */
    public class ProgressResponseBody extends ResponseBody {

        public final ResponseBody original;
        public final ProgressListener progressListener;
        public final long totalLength;
        /**
         * Created once on the first call to source, so every reader shares one counting stream and
         * no bytes go uncounted.
         */
        public BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody original, ProgressListener progressListener, long expectedLength) {
            this.original = original;
            this.progressListener = progressListener;
            this.totalLength = expectedLength;
        }

        // content type
        @Override
        public MediaType contentType() {
            return original.contentType();
        }

        // content length
        @Override
        public long contentLength() {
            return original.contentLength();
        }

        // source wrapped for progress reporting
        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new CountingSource(original.source()));
            }
            return bufferedSource;
        }

        public class CountingSource extends ForwardingSource {

            public final StopWatch timer;
            /**
             * Starts at resumeOffset: with an offset of 400, a total of 1000 and 100 bytes read,
             * progress is reported as 50%.
             */
            public long bytesRead = resumeOffset;
            public boolean started;

            public CountingSource(Source source) {
                super(source);
                timer = new StopWatch();
            }

            // reads from the wrapped source and reports the progress
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                if (!started) {
                    started = true;
                    timer.start();
                }

                long bytesRead = super.read(sink, byteCount);
                // The -1 returned at end of stream is not added, so the count stays equal to the
                // bytes actually received.
                this.bytesRead += bytesRead != -1 ? bytesRead : 0;

                // Reports at most once per 400 ms of elapsed time; bytes read after the last
                // report are not announced here, which is why callers also call onDone.
                if (timer.getTime() > 400) {
                    progressListener.onProgress(((float) this.bytesRead / totalLength) * 100, this.bytesRead, totalLength);
                    timer.reset();
                    timer.start();
                }

                return bytesRead;
            }

            @Override
            public void close() throws IOException {
                // The timer runs only once the body has been read.
                if (started)
                    timer.stop();
                super.close();
            }
        }
    }

    /**
     * Uploads a file from a byte offset on, reading it in 2 KiB steps, flushing each step to the
     * sink and reporting progress against the full file length.
     */
    public class FileRequestBody extends RequestBody {

        public final File file;
        public final MediaType contentType;
        public final ProgressListener progress;
        public final long offset;

        public FileRequestBody(File file, MediaType contentType, ProgressListener uploadProgressListener, long offset) {
            this.file = file;
            this.contentType = contentType;
            this.progress = uploadProgressListener;
            this.offset = offset;
        }

        // writes the file from the offset on into the sink
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            // Counting starts at the offset so the percentage covers the whole file, including the
            // part sent earlier.
            long bytesWritten = offset;
            try {
                FileInputStream inputStream = new FileInputStream(this.file);

                if (offset > 0) {
                    inputStream.skip(offset);
                }

                source = Okio.source(inputStream);
                long bytesRead;
                long byteCount = 2 * 1024;
                StopWatch timer = new StopWatch();
                timer.start();

                // Each read fills the sink's buffer directly, and the flush pushes it out at once
                // so progress follows the bytes actually written.
                while ((bytesRead = source.read(sink.buffer(), byteCount)) != -1) {
                    bytesWritten += bytesRead;
                    sink.flush();

                    if (timer.getTime() > 400) {
                        float percent = (float) bytesWritten / this.file.length() * 100f;
                        progress.onProgress(percent, bytesWritten, this.file.length());
                        timer.reset();
                        timer.start();
                    }
                }

                timer.stop();

            } finally {
                // Runs on success and on failure, so the listener always gets a final report with
                // the bytes written so far.
                float percent = (float) bytesWritten / this.file.length() * 100f;
                progress.onProgress(percent, bytesWritten, this.file.length());
                Util.closeQuietly(source);
            }
        }


        // content type
        @Override
        public MediaType contentType() {
            return contentType;
        }

        // content length
        @Override
        public long contentLength() {
            // Only the bytes after the offset are sent: a 10000-byte file with offset 4000
            // declares 6000.
            return this.file.length() - offset;
        }


    }

    /**
     * Logs the URL, the params and the message to the database log, then marks the listener failed
     * and calls deliverResult(null), which BaseRequest turns into an Exception via setError.
     */
    public final void reportError(Exception e) {
        if (listener != null) {

            StringBuilder detailedLogInfo = new StringBuilder();

            if (this.url != null){
                detailedLogInfo.append("URL: " + this.url);
            }

            if (this.params != null){
                detailedLogInfo.append(" Params: " + this.params.toString());
            }

            detailedLogInfo.append(" Exception: " + e.getLocalizedMessage());

            DatabaseLogger.getInstance().writeLog(LogLevel.Network, "NetworkException", detailedLogInfo.toString(), null);

            BaseRequest listener = this.listener;
            listener.success = false;
            listener.errorMessage = e.getLocalizedMessage();
            this.listener.deliverResult(null);
        }
    }

    public void executeWithRetry(BaseRequest fromListener, int attempts) {
        // An empty URL or one starting with "[[" is skipped silently: no call is made and no
        // result or error is delivered.
        if (url != null && !(url.equals("")) && !(url.startsWith("[["))) {
            this.listener = fromListener;

            Response rs = null;

            // GET only fills body, on a 2xx status. On success it neither sets success nor calls
            // deliverResult, so callers read body directly.
            if (method == NetworkRequest2.HttpMethod.GET) {
                Call response;
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);

                    Request request = requestBuilder.build();
                    call = client.newCall(request);
                    response = call;
                    // Blocks the calling thread until the response headers arrive.
                    rs = response.execute();
                    // An error page is no body: the failure is reported as for a POST.
                    if (!rs.isSuccessful()) {
                        rs.close();
                        throw new Exception("request not successful");
                    }
                } catch (Exception e) {
                    reportError(e);
                    e.printStackTrace();
                    return;
                }

                try {
                    // Reads the whole body into memory; a failure here is reported like a failed
                    // request, but body stays null.
                    this.body = rs.body().bytes();
                } catch (Exception e) {
                    reportError(e);
                    e.printStackTrace();
                }
            } else {
                try {
                    RequestBody postBody;
                    Call response;
                    MediaType mediaType = JSON_MEDIA_TYPE;

                    // The whole params object is sent as a JSON string; a GET ignores it.
                    postBody = RequestBody.create(mediaType, this.params.toString());

                    Request.Builder requestBuilder = new Request.Builder();

                    requestBuilder.url(url);

                    // FORCE_NETWORK asks for the request to bypass any cache; the header is
                    // removed only if its text is empty.
                    String cacheControlValue = CacheControl.FORCE_NETWORK.toString();
                    if (cacheControlValue.isEmpty()) {
                        requestBuilder.removeHeader("Cache-Control");
                    } else {
                        requestBuilder.header("Cache-Control", cacheControlValue);
                    }

                    requestBuilder.method("POST", postBody);

                    Request request = requestBuilder.build();
                    call = client.newCall(request);
                    response = call;

                    rs = response.execute();


                    // On a 2xx status onDone runs, the listener is marked successful and the body
                    // is parsed by responseType. Only MAP goes through deliverResult and
                    // handleResponse; BOOLEAN, LIST and JSON write listener.result directly.
                    if (rs.code() >= 200 && rs.code() < 300) {
                        if (progress != null) {
                            progress.onDone();
                        }

                        listener.success = true;
                        listener.errorMessage = "download successful";

                        if (responseType == ResponseType.MAP) {
                            Map result = AppUtils.createSerializer()
                                    .readValue(rs.body().byteStream(),
                                            new TypeReference<Map<String, Object>>() {
                                            });
                            rs.body().close();
                            listener.deliverResult(result);
                        } else if (responseType == ResponseType.BOOLEAN) {
                            boolean result = AppUtils.createSerializer()
                                    .readValue(rs.body().byteStream(),
                                            new TypeReference<Boolean>() {
                                            });
                            rs.body().close();
                            listener.result = result;

                        } else if (responseType == ResponseType.LIST) {
                            List result = AppUtils.createSerializer()
                                    .readValue(rs.body().byteStream(),
                                            new TypeReference<List<Map<String, Object>>>() {
                                            });
                            rs.body().close();
                            listener.result = result;
                        } else {
                            JSONObject jsonObject = new JSONObject(rs.body().string());
                            listener.result = jsonObject;
                        }
                    } else if (rs.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        // A 503 is retried after the configured delay, and the recursive call
                        // builds a new call. With 3 attempts allowed, attempts 0, 1 and 2 each
                        // retry, so up to four requests are made before giving up.
                        if (attempts < DataRepository.instance.config.connectionAttempts) {
                            try {
                                rs.body().close();
                                Thread.sleep(DataRepository.instance.config.connectionAttemptDelay);
                            } catch (Exception ignored) {
                                // retry regardless
                            }
                            executeWithRetry(fromListener, ++attempts);
                        } else 	{

                            // Once the retries are used up, the server-busy notification is raised
                            // before the failure is reported.
                            OfflineSyncManager.setServerBusyNotification(true, DataRepository.instance.context);
                            rs.close();

                            Exception e = new Exception("request not successful");
                            reportError(e);
                        }
                    } else {

                        if (rs.body() != null)
                            rs.close();

                        Exception e = new Exception("request not successful");
                        reportError(e);
                    }
                } catch (SSLPeerUnverifiedException e) {

                    // A pinning failure sets PinStore.initialized and posts a notification with a
                    // fixed id, so repeated failures update that one notification instead of
                    // stacking new ones.
                    PinStore.initialized = true;

                    Context context = DataRepository.instance.context;

                    Notification notification = new NotificationCompat.Builder(context, "dashface_channel_01")
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.public_key_pinning_failed))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(context.getString(R.string.public_key_pinning_failed_usernote)))
                            .setSmallIcon(R.drawable.indicator_input_error)
                            .build();


                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(64314572, notification);

                    if (rs != null && rs.body() != null)
                        rs.close();

                    reportError(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, including a parse error on a 2xx body, closes the
                    // response if one exists and reports through the listener.
                    if (rs != null && rs.body() != null)
                        rs.close();

                    reportError(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the 503 retry count at 0; it is equivalent to calling executeWithRetry directly with
     * 0.
     */
    public void execute(BaseRequest fromListener) {
        executeWithRetry(fromListener, 0);
    }
}
