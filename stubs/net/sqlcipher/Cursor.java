package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher), whose
 * native libraries never load on a JVM. The cursor type of the stand-in database: a plain
 * android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
