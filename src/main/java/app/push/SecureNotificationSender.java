/*
 * Sends a RegisterDeviceRequest for the given id on a background thread, using the shared
 * DataRepository instance. Any exception is logged under the MainActivity tag and returned as the
 * task result; otherwise the result is null.
 */
package app.push;

import android.os.AsyncTask;
import android.util.Log;

import app.model.DataRepository;
import app.net.request.RegisterDeviceRequest;

public class SecureNotificationSender extends AsyncTask<Object, Object, Object> {

    public String notificationId;

    @Override
    public Object doInBackground(Object... params) {
        try {
			new RegisterDeviceRequest(DataRepository.instance, notificationId).sendRegisterDevice();
        }
        catch (Exception e)
        {
            Log.e("MainActivity", "Failed to retrieve secure notification - " + e.getMessage());
            return e;
        }
		return null;
    }

    public SecureNotificationSender(String notificationId) {
        this.notificationId = notificationId;
    }
}
