/*
 * Base for server calls: a subclass fills params, then calls post, which builds a NetworkRequest2
 * and runs it on the calling thread. NetworkRequest2 sets success and errorMessage on this object
 * and calls deliverResult. That method sends the response to handleResponse or turns the failure
 * into an Exception via setError. cancel aborts the running call and delivers a timeout error the
 * same way.
 */
package app.net.request;

import android.content.Context;
import android.util.Log;

import ui.callbacks.ProgressListener;
import app.model.DataRepository;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.util.Map;

import org.json.JSONObject;

public class BaseRequest {

	public Object result;
	public String errorMessage;
	public boolean success;

	public final JSONObject params;
	public final DataRepository app;
	public final Context context;
	public ProgressListener progress;
	public NetworkRequest2 request;
	/**
	 * Left null, the NetworkRequest2 default of MAP applies; set it only to parse the body as
	 * BOOLEAN, LIST or JSON.
	 */
	public NetworkRequest2.ResponseType responseType = null;

	public BaseRequest(DataRepository app) {
		this.app = app;
		this.context = app.context;
		this.params = new JSONObject();
	}

	/**
	 * Default hook: returning false makes deliverResult store the raw response map in result. A
	 * subclass returns true once it has stored its own result; anything it throws becomes the
	 * error.
	 */
	public boolean handleResponse(Map<String, Object> response) {
		return false;
	}

	public void setError(Exception exception) {
		this.result = exception;
		this.errorMessage = exception.getLocalizedMessage();
	}

	/**
	 * Relies on success and errorMessage being set beforehand; on failure the map is ignored and
	 * result ends up holding an Exception.
	 */
	public void deliverResult(Map<String, Object> result) {
		if (success) {

			try {
				if (!handleResponse(result)) {
					// response was not handled by subclass => set it plainly
					this.result = result;
				}
			} catch (Exception ex) {
				setError(ex);
				return;
			}

		} else {
			// Wraps the text in an Exception so that on failure result always holds an Exception
			// and errorMessage keeps the text.
			Exception ex = new Exception(errorMessage);
			setError(ex);
		}
	}

	public void post(String uri) {
		post(app.config.getServiceUrl(), uri, 0);
	}

	public void post(String uri, int timeout) {
		post(app.config.getServiceUrl(), uri, timeout);
	}

	public void post(String host, String uri, int timeout) {
		// Host and uri are joined with no separator, so a host ending in "/" plus
		// "iphone/aggregates" gives a valid path, while a host without the trailing slash would
		// run the two together.
		final String url = String.format("%s%s", host, uri);

		request = new NetworkRequest2(NetworkRequest2.HttpMethod.POST, url, progress, timeout);
		request.params = params;

		if(responseType != null) {
			request.responseType = responseType;
		}
		// Starts the 503 retry count at 0; the call blocks until the response has been delivered.
		request.executeWithRetry(this, 0);
	}

	public void cancel() {
		Log.d("Cancel1!","cancelNetworkTask()");

		// Copies the field into a local so the null check and the uses below see the same object.
		NetworkRequest2 request = this.request;
		if(request != null){
			okhttp3.Call call = request.call;
			if (call != null) {
				call.cancel();
			}

			BaseRequest listener = request.listener;
			if (listener != null) {
				// A cancellation is reported as a network timeout: success is cleared and
				// deliverResult(null) routes the text through setError.
				String text = (String) DashfaceApplication.instance.getText(R.string.network_timeout);
				listener.success = false;
				listener.errorMessage = text;
				request.listener.deliverResult(null);
			}
		}
	}
}
