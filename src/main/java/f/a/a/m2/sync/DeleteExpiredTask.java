/*
 * In the background, loads views and templates into the repository, then deletes push-notification
 * rows whose ExpirationDate is earlier than the database's current timestamp. Afterwards it calls
 * the listener on the UI thread.
 */
package f.a.a.m2.sync;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.push.NotificationStore;
import app.backup.database.OfflineDatabase;

public class DeleteExpiredTask extends AsyncTask<Void, Integer, Object> {

    public DataRepository store;
    public CompletionListener listener;

    public DeleteExpiredTask(DataRepository store, CompletionListener listener) {
        this.listener = listener;
        this.store = store;
    }

    @Override
    public Object doInBackground(Void... voids) {
        store.loadViews();
        store.loadTemplates();

        OfflineDatabase pushStore = new NotificationStore(store);
        String statement = String.format("DELETE FROM [%s] WHERE [ExpirationDate] < CURRENT_TIMESTAMP", "dashfacePushNotificationElement");
        Object[] args = {};

        // Any database error is swallowed, so onComplete is called whether or not the delete ran.
        try {
            pushStore.execute(statement, args);
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    public void onPostExecute(Object object) {
        super.onPostExecute(object);
        listener.onComplete();
    }

    public interface CompletionListener {
        void onComplete();
    }

}
