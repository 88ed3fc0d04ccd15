package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.CursorWrapper: hands every call to the
 * android.database.Cursor that android.database.sqlite returned.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
