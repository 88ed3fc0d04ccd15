/*
 * Fetches handshake settings from the configured service URL on a background thread. It posts the
 * client name to the handshake endpoint, builds HandshakeSettings from the response's
 * HandshakeResult map, and saves it. A missing or non-map response yields null, and save then
 * removes any stored handshake. The result is handed to the listener on the UI thread, with
 * success meaning non-null.
 */
package auth.config;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.net.request.BaseRequest;
import app.net.request.ReadRequest;

import java.util.Map;

import org.json.JSONException;

/**
 * Task to query the handshake settings from the server.
 *
 */
public class PublicKeyHandshakeTask extends AsyncTask {

	public final DataRepository repository;
	public final PublicKeyHandshakeListener listener;

    public PublicKeyHandshakeTask(DataRepository repository, PublicKeyHandshakeListener listener) {
        this.repository = repository;
        this.listener = listener;
    }

    @Override
	public Object doInBackground(Object[] arg0) {
		
		BaseRequest request = new ReadRequest(repository);
    	
        try {
            // An empty string stands in for a missing client name, so the parameter is always
            // sent.
            request.params.put("clientName", request.app.config.clientName != null ? request.app.config.clientName : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// post request
        String prefix = request.app.config.getServiceUrl();
        request.post(prefix, "iphone/handshake", 90000);

		HandshakeSettings settings = null;
		// If request.result is not a Map, settings stays null and the save below clears stored
		// values.
		if (request.result instanceof Map) {
            Map<String, Object> sys = (Map<String, Object>) ((Map<String, Object>)request.result).get("HandshakeResult");
            settings = new HandshakeSettings(sys);
		}

		HandshakeSettings.save(settings);

		return settings;
	}

	@Override
	public void onPostExecute(Object result) {
        HandshakeSettings res = (HandshakeSettings)result;
		// The listener is optional; success is true exactly when settings were parsed.
		if (listener != null) listener.onResult(res != null, res);
	}
}
