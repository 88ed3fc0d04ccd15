/*
 * Uploads one locally stored file that belongs to a record, choosing one of two protocols from a
 * feature flag in the constructor. With streaming, sendRequest asks the stream service for an
 * upload id. handleResponse then pushes the file bytes from the offset the server reports,
 * retrying with growing pauses. Without streaming, sendRequest reads the whole file into a Base64
 * string and posts it in one binarysave request. setError re-sends the first request up to five
 * times, and the outcome is written back to the DownloadItem as Completed/Cached or Broken.
 */
package app.net.request;

import android.util.Base64;
import android.util.Base64OutputStream;

import app.ui.progress.FeatureFlag;
import app.download.binary.DownloadItem;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.model.FileInfoResponse;
import app.upload.UploadManager;

import app.offline.sync.OfflineSyncManager;

import app.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

@SuppressWarnings("unchecked")
public class UploadRequest
    extends BaseRequest
{
    public UploadRequest(DataRepository app, DownloadItem file)
    {
        super(app);
        this.metaObjectId = file.metaObjectId;
        this.metaObjectLoadId = file.metaObjectLoadId;
        this.fieldNameData = file.fieldNameData;
        this.fieldNamePath = file.fieldNamePath;
        this.filePath = file.localPath;

        // This is fixed at construction, so setError, handleResponse and sendRequest all follow
        // the same protocol for the life of the request.
        this.useBinaryStreaming = OfflineSyncManager.isFeatureSupported(FeatureFlag.Binary_Streaming);

        this.offlineRecord = file;
    }

    public final String metaObjectId;
    public final String metaObjectLoadId;
    public final String fieldNameData;
    public final String fieldNamePath;
    public final String filePath;

    public final boolean useBinaryStreaming;

    /**
     * errorRetries counts re-sends after setError, and uploadRetries counts failed byte transfers.
     * Each stops at five, and neither is reset in this class.
     */
    public int errorRetries = 0;
    public int uploadRetries = 0;
    public final DownloadItem offlineRecord;

    @Override
    public void setError(Exception error)
    {
        result = error;
        errorMessage = error.getLocalizedMessage();

        // Allows up to five re-sends, each after a 5-second sleep on the calling thread. The sixth
        // error marks the record Broken, saves it and shows the file manager error.
        if(errorRetries < 5)
        {
            errorRetries++;

            try
            {
                Thread.sleep(5000L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            if(useBinaryStreaming) {
                try
                {
                    // The current downloadId is sent as uploadId, because handleResponse may have
                    // replaced it after the first request.
                    params.put("uploadId", offlineRecord.downloadId);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The retry passes an explicit timeout of five minutes here, and thirty minutes
                // for binarysave below.
                post(app.getStreamServiceUrl(), "requestUploadStream", (int)TimeUnit.MINUTES.toMillis(5));
            }
            else
            {
                post("smartCRM/binarysave", (int)TimeUnit.MINUTES.toMillis(30));
            }
        }
        else
        {

            offlineRecord.status = DownloadItem.Status.Broken;
            offlineRecord.save();
            UploadManager.showFileManagerError(context, offlineRecord);
        }
    }

    @Override
    public boolean handleResponse(Map<String, Object> results)
    {
        if(useBinaryStreaming)
        {
            Map requestUploadResponse = (Map)results.get("RequestUploadStreamResult");

            FileInfoResponse requestUploadInfo = new FileInfoResponse(requestUploadResponse);

            // When the server's id differs from the stored one, or none is stored, that id is
            // adopted and the offset reset to 0. When they match, sending resumes at the size the
            // server holds; e.g. 4096 stored bytes makes the transfer start at offset 4096.
            if(offlineRecord.downloadId == null || !offlineRecord.downloadId.equals(requestUploadInfo.serviceId))
            {
                offlineRecord.downloadId = requestUploadInfo.serviceId;
                offlineRecord.downloadedBytes = 0;
            }
            else
            {
                offlineRecord.downloadedBytes = requestUploadInfo.fileSize;
            }
            // Saved before sending, so the id and offset persist even if the transfer below is
            // interrupted.
            offlineRecord.save();

            String loadId = offlineRecord.downloadId;

            String path = String.format("%s%s", app.getStreamServiceUrl(), "uploadStream");

            request = new NetworkRequest2(NetworkRequest2.HttpMethod.POST, path, progress, (int)TimeUnit.MINUTES.toMillis(10));

            File file = new File(filePath);
            NetworkRequest2 fileRequest = request;
            long offset = offlineRecord.downloadedBytes;

            // upload resumes at the given offset of the file
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(fileRequest.url);
            requestBuilder.addHeader("LoadId", loadId);
            requestBuilder.addHeader("Offset", String.valueOf(offset));
            // FileRequestBody receives the same offset that goes into the Offset header.
            requestBuilder.method("POST", fileRequest.new FileRequestBody(file, NetworkRequest2.MARKDOWN_MEDIA_TYPE, fileRequest.progress, offset));
            okhttp3.Request httpRequest = requestBuilder.build();
            okhttp3.Call call = (fileRequest.call = fileRequest.client.newCall(httpRequest));

            boolean success = false;
            try
            {
                // The call runs synchronously on the current thread. Only a 2xx status counts as
                // success, and the response is closed without reading its body.
                okhttp3.Response response = call.execute();
                int code = response.code();
                response.close();
                if(code >= 200 && code < 300)
                    success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The failure is logged with URL, params and message, then passed to the request's
                // listener if one is set.
                StringBuilder message = new StringBuilder();
                if(fileRequest.url != null)
                    message.append(StringHelper.builder("URL: ").append(fileRequest.url).toString());
                if(fileRequest.params != null)
                    message.append(StringHelper.builder(" Params: ").append(fileRequest.params.toString()).toString());
                message.append(StringHelper.builder(" Exception: ").append(e.getLocalizedMessage()).toString());
                DatabaseLogger.getInstance().writeLog(LogLevel.Network, "NetworkException", message.toString(), null);
                if(fileRequest.listener != null)
                    fileRequest.listener.setError(e);
            }

            // Retries up to five times, pausing 5 s times the retry count (5, 10, 15, 20, 25 s).
            // Each retry calls sendRequest, which repeats the requestUploadStream step with the
            // current downloadId.
            if(!success && this.uploadRetries < 5)
            {
                this.uploadRetries++;

                int pause = 5000 * this.uploadRetries;

                try
                {
                    Thread.sleep(pause);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                sendRequest(); // retry upload...
                return true;
            }


            // Once the retries are used up, a failed record ends Broken and the error is shown.
            // Either way the final state is saved.
            if(success)
            {
                offlineRecord.status = DownloadItem.Status.Completed;
                offlineRecord.setState(DownloadItem.State.Cached);

            }
            else
            {
                offlineRecord.status = DownloadItem.Status.Broken;
                UploadManager.showFileManagerError(context, offlineRecord);
            }
            offlineRecord.save();

            return true;
        }

        // On the binarysave path, the record is marked Completed and Cached without reading
        // anything from results.
        offlineRecord.status = DownloadItem.Status.Completed;
        offlineRecord.setState(DownloadItem.State.Cached);
        offlineRecord.save();

        return false;
    }

    public void sendRequest()
    {
        if(useBinaryStreaming)
        {
            File file = new File(this.filePath);

	        try
            {
                params.put("userId", app.config.userId);
                // The stream request announces the file size and the current downloadId, which may
                // still be null; handleResponse then takes whatever id the server returns.
                params.put("size", file.length());
                params.put("metaObjectId", this.metaObjectId);
                params.put("isNew", false);
                params.put("fieldNameData", this.fieldNameData);
                params.put("fieldNamePath", this.fieldNamePath);
                params.put("metaObjectLoadId", this.metaObjectLoadId);
                params.put("uploadId", this.offlineRecord.downloadId);
            }
	        catch (Exception e)
            {
                e.printStackTrace();
            }

            post(app.getStreamServiceUrl(), "requestUploadStream", 0);
        }
        else
        {
            try
            {
                params.put("userId", app.config.userId);
                params.put("metaObjectId", this.metaObjectId);

                FileEncoder fileEncoder = new FileEncoder();

                String path = this.filePath;
                // encodeFile counts the latch down at its end whether or not encoding succeeded,
                // and run() has returned by then, so the await below does not block.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                // run() executes the encoding on the calling thread
                (new Thread(() -> fileEncoder.encodeFile(path, countDownLatch))).run();

                try
                {
                    countDownLatch.await();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }


                // An IOException during reading still sends the part encoded so far. Any other
                // exception marks the record Broken and sends nothing.
                if(fileEncoder.encodedContent == null)
                {
                    offlineRecord.status = DownloadItem.Status.Broken;
                    offlineRecord.save();
                    UploadManager.showFileManagerError(context, offlineRecord);
                    return;
                }
                // The whole file travels as one Base64 string inside the JSON body.
                params.put("data", fileEncoder.encodedContent);
                params.put("fieldNameData", this.fieldNameData);
                params.put("fieldNamePath", this.fieldNamePath);
                params.put("metaObjectLoadId", this.metaObjectLoadId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Posted with the overload that takes no timeout, unlike the thirty-minute retry in
            // setError.
            post("smartCRM/binarysave");
        }
    }

    /**
     * Reads a file in 8 KiB chunks through an Android Base64OutputStream into memory, so the
     * entire encoded file is held as one string.
     */
    public class FileEncoder
    {
        public String encodedContent;
        public void encodeFile(String fileToEncode, CountDownLatch countDownLatch)
        {
            try
            {
                InputStream inputStream = new FileInputStream(fileToEncode);
                final int BUFFER_SIZE = 1024*8;
                byte[] buffer = new byte[BUFFER_SIZE];
                ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                // Base64.DEFAULT wraps its output into lines, so encodedContent contains newlines.
                Base64OutputStream encoder = new Base64OutputStream(outputBuffer, Base64.DEFAULT);
                try
                {
                    int currentBytesRead = 0;
                    while ((currentBytesRead = inputStream.read(buffer)) != -1)
                    {
                        encoder.write(buffer, 0, currentBytesRead);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Closing the encoder flushes the last partial group and its padding, so it has to
                // happen before toString.
                encoder.close();
                encodedContent = outputBuffer.toString();
                outputBuffer.close();
                inputStream.close();
            }
            catch(Exception e)
            {
                // Failures outside the read loop, such as a missing file, leave encodedContent
                // null, which sendRequest treats as a Broken upload.
                e.printStackTrace();
                encodedContent = null;
            }

            // Reached after both the success and the failure path, so a thread waiting on the
            // latch is released.
            countDownLatch.countDown();
        }
    }
}
