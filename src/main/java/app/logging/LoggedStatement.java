/*
 * Wraps a compiled SQLCipher statement so that, in test mode or with a debugger attached, each
 * execution is also written to the log database. In test mode the SQL text and each bound value
 * are recorded in order. The bind methods forward to the statement, and execute, executeInsert and
 * queryLong log before they run. Call reset between reuses so the recorded arguments match the
 * current bindings.
 */
package app.logging;

import android.os.Debug;
import android.util.Log;

import app.util.AppUtils;
import app.model.DataRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class LoggedStatement {
    public final DataRepository app;
    public final SQLiteStatement statement;
    public String sql;
    public List<Object> boundArgs;
    public boolean closed = false;

    public LoggedStatement(DataRepository app, SQLiteDatabase database, String sql) {
        this.app = app;
        this.statement = database.compileStatement(sql);

        // sql and boundArgs stay null outside test mode, so logStatement writes nothing then, even
        // when a debugger is attached.
        if (this.app.isTestMode()) {
            this.sql = sql;
            this.boundArgs = new ArrayList<Object>();
        }
    }

    public void reset() {
        statement.clearBindings();

        // boundArgs is null outside test mode, hence the check.
        if (boundArgs != null) {
            boundArgs.clear();
        }
    }

    public void bindDouble(int index, double value) {
        if (app.isTestMode()) boundArgs.add(value);

        statement.bindDouble(index, value);
    }

    public void bindLong(int index, long value) {
        if (app.isTestMode()) boundArgs.add(value);

        statement.bindLong(index, value);
    }

    public void bindObject(int index, Object value) {
        // Nulls are recorded as the text "(NULL)" so that they show up in the logged argument
        // list.
        if (app.isTestMode()) boundArgs.add(value != null ? value : "(NULL)");

        if (value == null) {
            statement.bindNull(index);
            return;
        } else if (value instanceof String) {
            statement.bindString(index, (String) value);
            return;
        } else if (value instanceof Integer) {
            statement.bindLong(index, (Integer) value);
            return;
        } else if (value instanceof Long) {
            statement.bindLong(index, (Long) value);
            return;
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0.
            statement.bindLong(index, ((Boolean) value) ? 1 : 0);
            return;
        } else if (value instanceof Double) {
            statement.bindDouble(index, (Double) value);
        }  else if (value instanceof DateTime){
            // Dates are stored as text in yyyy-MM-dd HH:mm:ss form.
            String formattedValue = AppUtils.formatDateTimeValue((DateTime) value, "yyyy-MM-dd HH:mm:ss");
            statement.bindString(index, formattedValue);
        }
    }

    public void bindString(int index, String value) {
        if (app.isTestMode()) boundArgs.add(value != null ? value : "(NULL)");

        statement.bindString(index, value);
    }

    public void execute() {
        // Logging happens before execution, so a statement that fails still appears in the log.
        if (app.isTestMode() || Debug.isDebuggerConnected()) {
            logStatement();
        }

        statement.execute();
    }

    public long executeInsert() {
        if (app.isTestMode() || Debug.isDebuggerConnected()) {
            logStatement();
        }

        return statement.executeInsert();
    }

    public long queryLong() {
        if (app.isTestMode() || Debug.isDebuggerConnected()) {
            logStatement();
        }

        return statement.simpleQueryForLong();
    }

    /**
     * Logs only when the SQL was recorded and the statement is not marked closed. For example,
     * "UPDATE t SET a = ?" with one null argument becomes "UPDATE t SET a = ?, args: (NULL)".
     */
    public final void logStatement() {
        if (sql != null && !closed) {
            DatabaseLogger.getInstance().writeLog(LogLevel.SQLite, "Statement",
                    String.format("%s, args: %s", sql, boundArgs != null ? StringUtils.join(boundArgs, ", ") : ""),
                    null);

            // Also echoes the same text to logcat while a debugger is attached.
            if (Debug.isDebuggerConnected()) {
                Log.v("DB", String.format("%s, args: %s", sql, boundArgs != null ? StringUtils.join(boundArgs, ", ") : ""));
            }
        }
    }
}
