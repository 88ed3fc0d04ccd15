package app.sync.tasks;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.net.request.LogonRequest;
import auth.config.HandshakeSettings;

/**
 * Asynchronous task that sends a logon request and reports its outcome
 * through a {@link ResultListener}.
 */
public class SendRequestTask extends AsyncTask<Void, Integer, Object> {
    public final LogonRequest request;
    public ResultListener listener;

    public SendRequestTask(DataRepository client, HandshakeSettings settings, boolean immediate, ResultListener callback) {
        this.listener = callback;
        this.request = new LogonRequest(client, settings, immediate);
        boolean loggingEnabled = DataRepository.instance.config.clientLoggingEnabled;
    }

    @Override
    public Object doInBackground(Void... params) {
        request.sendLogon();
        return request.result;
    }

    /**
     * Notifies the listener about the finished task.
     */
    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        boolean failed = result instanceof Exception;
        listener.onResult(request.success, !failed, request.errorMessage);
    }
}
