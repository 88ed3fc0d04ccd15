/*
 * A `FileProvider` whose query result always includes a "_data" column. The provider's cursor is
 * copied row by row into a `MatrixCursor`, and "_data" is appended when missing.
 */
package de.bralevel.dashface.helper;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.util.Arrays;

public class WorkaroundFileProvider extends FileProvider {

    /**
     * Returns the provider's cursor with an additional "_data" column if it does not have one yet.
     */
    @Override
    public Cursor query(final Uri uri, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String[] columnNames = cursor.getColumnNames();
        String[] columns = null;
        boolean found = false;

        // If "_data" is already among the columns, the original column list is reused unchanged.
        for (int i = 0, mColumnsLength = columnNames.length; i < mColumnsLength; ++i) {
            if ("_data".equals(columnNames[i])) {
                columns = columnNames;
                found = true;
                break;
            }
        }

        if (!found) {
            columns = Arrays.copyOf(columnNames, columnNames.length + 1);
            columns[columns.length - 1] = "_data";
        }

        // The copy is sized to the original row count. Each value is copied as a string.
        final MatrixCursor cursor2 = new MatrixCursor(columns, cursor.getCount());
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            final MatrixCursor.RowBuilder builder = cursor2.newRow();

            // Only the original columns are copied, so an appended "_data" column gets no value
            // from this loop.
            for (int i = 0; i < columnNames.length; ++i) {
                builder.add(cursor.getString(i));
            }
        }

        // The source cursor is closed here, and the caller receives only the copy.
        cursor.close();
        return cursor2;
    }
}
