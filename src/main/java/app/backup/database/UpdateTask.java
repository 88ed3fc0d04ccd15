/*
 * Runs an UpdateBatch's statement groups on a background thread, giving each group its own
 * transaction. It then rebuilds indexes for offline-capable meta objects and has SchemaManager
 * drop and recreate their triggers. Finally it clears UpdateBatch.instance and notifies the
 * listener. A group that throws SQLiteException is logged, and the groups after it still run.
 */
package app.backup.database;

import android.os.AsyncTask;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.model.MetaObject;

import java.util.List;

import net.sqlcipher.database.SQLiteException;

public class UpdateTask extends AsyncTask<Void, Integer, Object> {

    public Task listener;
    public final UpdateBatch batch;

    public UpdateTask(UpdateBatch batch, Task listener) {
        this.listener = listener;
        this.batch = batch;
    }

    @Override
    public Object doInBackground(Void... params) {

        // Run each batch of statements in its own transaction
        if (batch != null && batch.statements != null) {
            for (List<String> statements : batch.statements) {
                batch.getDatabase().beginTransaction();

                try {

                    for (String sql : statements) {
                        batch.execute(sql, (Object[]) null);
                    }

                    batch.getDatabase().setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "Database Update", "Fehler beim Datenbank-Update", ex);
                } finally {
                    // Commits only if setTransactionSuccessful was reached, so one failing
                    // statement rolls back its whole group.
                    batch.getDatabase().endTransaction();
                }
            }

            // Recreate the indexes and the triggers
            SchemaManager manager = new SchemaManager(batch.metaRegistry);
            DataRepository metaRegistry = manager.metaRegistry;
            metaRegistry.loadTemplates();

            for (MetaObject mo : metaRegistry.templates.values()) {
                // Only offline capable meta objects have tables
                if (mo.isOfflineCapable()) {
                    manager.createIndexes(mo);
                }
            }

            // Reloads the templates, then drops and recreates the three triggers of each
            // offline-capable meta object.
            manager.dropTriggers();
        }

        // Cleared even when the batch or its statements are null.
        UpdateBatch.instance=null;
        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        super.onPostExecute(o);
        // AsyncTask calls this on the main thread after doInBackground returns.
        listener.run();
    }
}
