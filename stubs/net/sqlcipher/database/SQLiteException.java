package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException; the stand-in database throws it
 * in place of android.database.sqlite.SQLiteException.
 */
public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Gives the SQLCipher exception type for an exception of android.database. */
    static RuntimeException from(RuntimeException e) {
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        if (e instanceof android.database.SQLException) {
            return new SQLException(e.getMessage(), e);
        }
        return e;
    }
}
