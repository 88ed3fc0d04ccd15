/*
 * Asks the system configuration server for the list of available services on a background thread.
 * It posts the configured user name to the handshake endpoint, whose base URL comes from a string
 * resource. The response's HandshakeResult map becomes a ServiceListResult. Nothing is persisted;
 * the listener receives success when a result was parsed.
 */
package login;

import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.DataRepository;
import app.net.request.BaseRequest;
import app.net.request.StatusRequest;

import java.util.Map;

import org.json.JSONException;

/**
 * Task to query the list of services from the server.
 *
 */
public class HandshakeTask extends AsyncTask {

	public final DataRepository repository;
	public final HandshakeListener listener;

    public HandshakeTask(DataRepository repository, HandshakeListener listener) {
        this.repository = repository;
        this.listener = listener;
    }

    @Override
	public Object doInBackground(Object[] arg0) {
		
		BaseRequest request = new StatusRequest(repository);
    	
        try {
            // An empty string replaces a missing user name, so the parameter is always present.
            request.params.put("username", request.app.config.userName != null ? request.app.config.userName : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// post request
        request.post(
                DashfaceApplication.instance.getSyncHelper().context.getResources().getString(R.string.SystemKonfigurationHandshakeUri),
                "handshake", 90000);

		ServiceListResult result = null;
		// A non-map response leaves result null, which the listener sees as failure.
		if (request.result instanceof Map) {
            Map<String, Object> sys = (Map<String, Object>) ((Map<String, Object>)request.result).get("HandshakeResult");
            result = new ServiceListResult(sys);
		}
		return result;
	}

	@Override
	public void onPostExecute(Object result) {
        ServiceListResult res = (ServiceListResult)result;
		// The listener is optional.
		if (listener != null) listener.onResult(res != null, res);
	}
}
