package app.backup.database;

import app.model.DataRepository;

import java.util.List;

/**
 * Holds batches of SQL statements for a database update
 */
public class UpdateBatch extends OfflineDatabase {

    public List<List<String>> statements;
    public static UpdateBatch instance;

    public UpdateBatch(DataRepository metaRegistry) {
        super(metaRegistry);
    }
}
