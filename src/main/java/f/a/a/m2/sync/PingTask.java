/*
 * Checks that the service answers by posting to the ping path and treating only a Map response as
 * reachable. The outcome is stored in store.defaultEnabled. When caching is enabled and the ping
 * is not forced, no request is sent and the result is false. onPostExecute records the result,
 * notifies listener, then calls the overridable onResult hook.
 */
package f.a.a.m2.sync;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.net.request.BaseRequest;
import app.net.request.VoidRequest;

import java.util.Map;

public class PingTask extends AsyncTask {
    public final DataRepository store;
    public boolean forced;
    public boolean result;
    public BooleanCallback listener;

    public PingTask(DataRepository store) {
        this.store = store;
    }

    public PingTask(DataRepository store, boolean forced) {
        this.store = store;
        this.forced = forced;
    }

    @FunctionalInterface
    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public void onResult(boolean result) {}

    public Boolean ping() {
        boolean result = false;

        DataRepository store = this.store;
        if (store != null) {
            if (forced || !store.isCacheSettingEnabled()) {
                BaseRequest request = new VoidRequest(store);

                request.post(request.app.config.getServiceUrl(), "iphone/ping", 90000);

                Object reqResult = request.result;

                if (reqResult == null || reqResult instanceof Exception) {
                    result = false;
                } else {
                    result = reqResult instanceof Map;
                }

                store.defaultEnabled = result;
            } else {
                store.defaultEnabled = false;
            }

            result = store.defaultEnabled;

        } else {
            // A null store returns false without any request.
            return false;
        }

        return result;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        return ping();
    }

    public void onPostExecute(Boolean result) {
        this.result = result;

        if (listener != null) {
            listener.onResult(result);
        }

        onResult(result.booleanValue());
    }

    /**
     * The framework calls this raw-typed override, which forwards to the Boolean overload, since
     * that one overrides nothing.
     */
    @Override
    public void onPostExecute(Object result) {
        onPostExecute((Boolean) result);
    }
}
