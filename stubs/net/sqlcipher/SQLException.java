package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.SQLException; the stand-in database throws it in place of
 * android.database.SQLException.
 */
public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
