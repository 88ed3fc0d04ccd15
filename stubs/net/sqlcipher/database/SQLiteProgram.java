/*
 * Each binding and close call goes straight to the wrapped android.database.sqlite statement.
 */
package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteProgram: a compiled statement of the
 * stand-in database, held as an android.database.sqlite.SQLiteStatement.
 */
public abstract class SQLiteProgram {
    final android.database.sqlite.SQLiteStatement program;

    SQLiteProgram(android.database.sqlite.SQLiteStatement program) {
        this.program = program;
    }

    public void bindNull(int index) {
        program.bindNull(index);
    }

    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    public void clearBindings() {
        program.clearBindings();
    }

    public void close() {
        program.close();
    }
}
