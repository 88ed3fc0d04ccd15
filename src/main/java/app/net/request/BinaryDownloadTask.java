/*
 * Downloads one binary item in one of two modes, chosen once by a feature flag. In streaming mode
 * a GET resumes into a file in the app's files directory, starting from that file's current
 * length. In the other mode a POST to the binary service returns JSON that is wrapped in a
 * DataResponse. Both modes retry up to five more times with a five-second pause: streaming inside
 * download, the POST mode through setError when delivery fails. Everything blocks the calling
 * thread.
 */
package app.net.request;

import android.util.Log;

import app.ui.progress.FeatureFlag;
import app.download.binary.DownloadItem;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.model.DataResponse;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class BinaryDownloadTask extends BaseRequest {

	public DataResponse binaryResult;
	public final DownloadItem request2;
	public final boolean streaming;
	/**
	 * Shared by both retry paths; retries happen while it is below 5, so an item gets at most six
	 * attempts.
	 */
	public int retryCount = 0;

	public BinaryDownloadTask(DownloadItem request) {
		super(DataRepository.instance);
		this.request2 = request;

		// Fixed for the lifetime of the task, so retries never switch modes.
		streaming = OfflineSyncManager.isFeatureSupported(FeatureFlag.Binary_Streaming);
	}

	@Override
	public boolean handleResponse(Map<String, Object> response) {
		// Expects a "LoadBinaryResult" map in the response; returning false means the whole
		// response map is also stored in result.
		Map dataResponse = (Map) response.get("LoadBinaryResult");
		this.binaryResult = new DataResponse(dataResponse);
		return false;
	}

	public void download() {
		if (streaming) {
			boolean success = false;
			String url;

			// The same path is used on every retry, so bytes from earlier attempts stay and later
			// attempts continue after them.
			File outputFile = new File(context.getFilesDir() + File.separator + request2.fileName);
			outputFile.setWritable(true, false);
			outputFile.setReadable(true, false);
			long offset = 0;

			if (outputFile.exists()) {
				// The existing length becomes the resume point: with 3000 bytes already on disk
				// the URL ends in "/3000" and the new bytes are appended.
				offset = outputFile.length();
			}

			// Produces the stream base plus "downloadStream/<downloadId>/<offset>"; the base has
			// to end with a separator.
			url = String.format("%s%s/%s/%s", app.getStreamServiceUrl(), "downloadStream", request2.downloadId, offset);

			// Ten minutes becomes 600000 ms, so configureTimeouts caps the connect timeout at
			// 30000 ms and uses 600000 ms for read and write.
			request = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, url, progress, (int) TimeUnit.MINUTES.toMillis(10));
			request.expectedLength = request2.contentLength;
			// Progress counting starts at the offset and is measured against the full content
			// length, so percentages cover the whole file.
			request.resumeOffset = offset;

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(request.url);
			Request httpRequest = requestBuilder.build();
			// Stored in request.call so BaseRequest.cancel can abort the blocking execute below.
			Call call = (request.call = request.client.newCall(httpRequest));

			Response response = null;
			BufferedSink bufferedSink = null;
			try {
				response = call.execute();
				if (!response.isSuccessful()) {
					// A non-2xx response throws before the file is opened, so an error page is
					// never appended to the partial data.
					throw new IllegalStateException("HTTP " + response.code());
				}
				// appending: the URL asks for the bytes from offset on, so they go after the partial file
				Sink fileSink = Okio.appendingSink(outputFile);
				bufferedSink = Okio.buffer(fileSink);
				Source source = response.body().source();
				if (source == null) {
					throw new IllegalArgumentException("source == null");
				}
				// copy the response body into the file segment by segment
				while (source.read(bufferedSink.buffer(), 8192) != -1) {
					bufferedSink.emitCompleteSegments();
				}
				// Closing here flushes the last buffered bytes before onDone is reported and
				// success is set.
				bufferedSink.close();

				if (request.progress != null) {
					request.progress.onDone();
				}
				success = true;
			} catch (Exception e) {
				StringBuilder detailedLogInfo = new StringBuilder();

				if (request.url != null) {
					detailedLogInfo.append("URL: " + request.url);
				}

				if (request.params != null) {
					detailedLogInfo.append(" Params: " + request.params.toString());
				}

				detailedLogInfo.append(" Exception: " + e.getLocalizedMessage());

				DatabaseLogger.getInstance().writeLog(LogLevel.Network, "NetworkException", detailedLogInfo.toString(), null);

				// Each failed attempt marks the item Broken and persists it, along with the log
				// entry.
				request2.status = DownloadItem.Status.Broken;
				request2.save();
			} finally {
				if (bufferedSink != null) {
					try {
						bufferedSink.close();
					} catch (Exception closeException) {
						closeException.printStackTrace();
					}
				}
				if (response != null) {
					response.close();
				}
			}

			// In this mode result holds a Boolean and not a response map.
			result = success;

			// The retry calls download recursively and resumes from the now longer file; with
			// retryCount at 0 through 4 it retries, and at 5 it stops.
			if (!success && retryCount < 5) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				retryCount++;
				download();
			}


		} else {

			try {
				// On a retry the same keys are put again, which overwrites the earlier values
				// instead of adding to them.
				params.put("userId", app.config.userId);
				params.put("metaObjectId", request2.metaObjectId);
				params.put("fieldNameData", request2.fieldNameData);
				params.put("fieldNamePath", request2.fieldNamePath);
				params.put("metaObjectLoadId", request2.metaObjectLoadId);
				params.put("languageKey", AppUtils.getLocaleTag());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			post(app.config.getServiceUrl(), "smartCRM/binary", 0);
		}
	}

	/**
	 * Reached from deliverResult on a failed POST or when handleResponse throws. Only the POST
	 * mode retries here, by calling download again; streaming failures are only logged, since
	 * their retries happen inside download.
	 */
	@Override
	public void setError(Exception e) {
		DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "BinaryDownload", "Download fehlgeschlagen", e);
		Log.v("dashface", "Binary Download fehlgeschlagen. Versuch: " + retryCount);

		if (!streaming && retryCount < 5) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}

			retryCount++;
			download();
		}
	}

}
