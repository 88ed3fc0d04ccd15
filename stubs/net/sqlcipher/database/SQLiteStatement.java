package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: runs the compiled
 * android.database.sqlite.SQLiteStatement, with SQLCipher's exception types.
 */
public class SQLiteStatement extends SQLiteProgram {
    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        super(statement);
    }

    public void execute() {
        try {
            program.execute();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    public long executeInsert() {
        try {
            return program.executeInsert();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }

    /**
     * A query with no row gives a plain SQLiteException here, where SQLCipher throws
     * SQLiteDoneException.
     */
    public long simpleQueryForLong() {
        try {
            return program.simpleQueryForLong();
        } catch (RuntimeException e) {
            throw SQLiteException.from(e);
        }
    }
}
