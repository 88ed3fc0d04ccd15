/*
 * Writes application log rows into a separate SQLCipher database file, Log.sqlite, through one
 * shared precompiled INSERT statement. The constructor opens or creates the database and table,
 * compiles the statement and builds a version string once, and getInstance hands out a lazily
 * created shared logger. writeLog fills fourteen columns from its arguments, the exception and the
 * repository config. It does this under a static lock so concurrent writers cannot interleave
 * bindings on the shared statement. logAsync runs the same write on background threads, and
 * deleteOlderThan prunes rows by their default timestamp.
 */
package app.logging;

import android.content.Context;
import android.database.Cursor;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.DataRepository;
import app.backup.database.OfflineDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DatabaseLogger {
    /**
     * Guards insertStatement, whose bindings are state shared by every caller.
     */
    public static final Object lock = new Object();
    public static DatabaseLogger instance;
    /**
     * Static so the connection outlives a single instance; openDatabase reuses it while it stays
     * open.
     */
    public static SQLiteDatabase database;
    public final Context context;
    public SQLiteStatement insertStatement;
    public String appInfo;

    public DatabaseLogger() {
        DataRepository repository = DataRepository.instance;
        // Prefers the repository's context and falls back to the application instance when no
        // repository exists.
        context = repository != null ?
                repository.context
                : DashfaceApplication.instance;

        openDatabase();

        // Left null if the database failed to open; writeLog then throws inside its try, and the
        // entry is dropped with a printed stack trace.
        insertStatement = database == null ? null : database.compileStatement(
                "INSERT INTO Logging (Level, Context, Description, Message, Stacktrace, " +
                        "Source, AppVersion, Connection, UserName, ServiceUrl, ServiceVersion, " +
                        "Client, Language, ConfigVersion) VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        );

        try {
            String appName = context.getString(R.string.app_name);
            // For example, versionName 2.1, versionCode 45 and app name X give "2.1 (45) /X".
            String version = String.format("%s (%s) /%s",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                    appName);

            appInfo = version;
        } catch (Exception e) {
            // Any lookup failure leaves an empty string rather than null, because column 7 is
            // bound with bindString.
            appInfo = "";
        }
    }

    public static DatabaseLogger getInstance() {
        if (instance == null) {
            instance = new DatabaseLogger();
        }

        return instance;
    }

    /**
     * Returns at once; the write runs on a new thread with no exception attached.
     */
    public void logAsync(final LogLevel level, final String logContext, final String description) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                writeLog(level, logContext, description, null);
                            }
                        }).start();
                    }
                }).start();
            }
        }).start();
    }

    public void writeLog(LogLevel level, String logContext, String description, Exception exception) {
        try {
            synchronized (DatabaseLogger.lock) {
                // Cleared first so that values left behind by an earlier write that failed midway
                // cannot leak into this row.
                insertStatement.clearBindings();
                insertStatement.bindString(1, level.toString());
                bindOrNull(2, logContext);
                // Description is never stored as NULL; a missing one becomes an empty string.
                insertStatement.bindString(3, description == null ? "" : description);

                if (exception != null) {
                    if (exception.getMessage() != null) {
                        insertStatement.bindString(4, exception.getMessage());
                    } else {
                        insertStatement.bindNull(4);
                    }
                    // Stores all stack frames as one text value, and exception.toString() (class
                    // name plus message) as Source.
                    insertStatement.bindString(5, ArrayUtils.toString(exception.getStackTrace()));
                    insertStatement.bindString(6, exception.toString());
                } else {
                    insertStatement.bindNull(4);
                    insertStatement.bindNull(5);
                    insertStatement.bindNull(6);
                }

                // Without a repository, a new one is built from the application so the config
                // fields can still be read.
                DataRepository app = DataRepository.instance != null
                        ? DataRepository.instance
                        : new DataRepository(DashfaceApplication.instance);

                insertStatement.bindString(7, appInfo);
                // Combines the connection type's text with the automatic-fetch flag, as "<type>,
                // online: false".
                insertStatement.bindString(8, String.format("%s, online: %s",
                                DashfaceApplication.instance.getSyncHelper().getConnectionType().toString(),
                                app.shouldFetchAutomatically()));
                bindOrNull(9, app.config.userName);
                bindOrNull(10, app.config.getServiceUrl());
                bindOrNull(11, app.config.serviceVersion);
                bindOrNull(12, app.config.clientName);
                insertStatement.bindString(13, Locale.getDefault().getLanguage());
                bindOrNull(14, app.config.configVersion);

                insertStatement.executeInsert();
                // Cleared again after the insert so bound values are not held until the next
                // write.
                insertStatement.clearBindings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindOrNull(int index, String value) {
        if (value == null) {
            insertStatement.bindNull(index);
        } else {
            insertStatement.bindString(index, value);
        }
    }

    public final void execSql(String statement) {
        if (database != null) database.execSQL(statement);
    }

    public final void openDatabase() {
        if (database == null || !database.isOpen()) {
            // The native SQLCipher libraries must be loaded before any open call.
            SQLiteDatabase.loadLibs(context);
            File databasePath = this.context.getDatabasePath("Log.sqlite");

            boolean dbInAppFolderExists = databasePath.exists();

            String path = databasePath.getPath();

            try {
                // Creates the databases directory on first run so that the open with
                // CREATE_IF_NECESSARY has a parent folder to write into.
                if (!dbInAppFolderExists) {
                    databasePath.getParentFile().mkdirs();
                }

                // Open failures are only printed and leave database null. execSql then does
                // nothing, and the constructor leaves insertStatement null.
                database = SQLiteDatabase.openDatabase(path, "", null,
                        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY,
                        OfflineDatabase.databaseHook);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These schema steps run on every call, even when the connection was already open, so each
        // one must be repeatable.
        execSql("PRAGMA auto_vacuum = 1");
        execSql("CREATE TABLE IF NOT EXISTS Logging (" +
                "LogDate DATETIME DEFAULT (datetime('now','localtime')), " +
                "Level TEXT, " +
                "Context TEXT, " +
                "Description TEXT, " +
                "Message TEXT, " +
                "Stacktrace TEXT, " +
                "Source TEXT, " +
                "AppVersion TEXT, " +
                "Connection TEXT, " +
                "UserName TEXT, " +
                "ServiceUrl TEXT, " +
                "ServiceVersion TEXT, " +
                "Client TEXT, " +
                "Language TEXT, " +
                "ConfigVersion TEXT);");

        // Adds ConfigVersion to an existing Logging table that lacks it, since CREATE TABLE IF NOT
        // EXISTS leaves an existing table's columns unchanged.
        ArrayList<String> columns = new ArrayList<String>();
        Cursor cursor = rawQuery("PRAGMA table_info(Logging);", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();

            // An empty column list means the table info returned nothing, so no ALTER is
            // attempted.
            if (columns.size() != 0) {
                if (!columns.contains("ConfigVersion")) {
                    execSql("ALTER TABLE Logging ADD COLUMN ConfigVersion TEXT");
                }
            }
        }

        // FULL makes SQLite sync to disk at each commit, so entries written just before a crash
        // are kept.
        execSql("PRAGMA synchronous=FULL");
    }

    /**
     * Returns null instead of throwing on any query error, including a null database.
     */
    public final net.sqlcipher.Cursor rawQuery(String sqlQuery, String[] whereArgs) {
        try {
            return database.rawQuery(sqlQuery, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Compares fractional day differences. With days 7, a row logged 7.5 days ago gives 7.5 > 7
     * and is deleted, while a row exactly 7 days old is kept.
     */
    public void deleteOlderThan(int days) {
        String format = "DELETE FROM Logging WHERE julianday('now') - julianday(LogDate) > %s";
        execSql(String.format(format, days));
    }
}
