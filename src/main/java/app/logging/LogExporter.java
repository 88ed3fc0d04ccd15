/*
 * Exports the log database for sharing. SaveCopyTask copies the logger's database file into
 * app-private storage in the background and, when the copy succeeds, hands that copy to
 * AppUtils.shareFile.
 */
package app.logging;

import android.app.Activity;
import android.content.Context;

import com.google.common.io.Files;

import de.infonova.ifas.R;

import app.ui.progress.ProgressTask;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class LogExporter extends ProgressTask {
    public LogExporter(Activity context) {
        super(context);

        // Turns on the progress display, whose text comes from getMessageResId.
        showProgress = true;
    }

    @Override
    public int getMessageResId() {
        return R.string.preparing_export;
    }

    public class SaveCopyTask extends ProgressAsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            try {
                // MODE_PRIVATE overwrites any earlier copy of the same name.
                OutputStream strm = context.openFileOutput("Log.sqlite", Context.MODE_PRIVATE);
                try {
                    Files.copy(new File(DatabaseLogger.getInstance().database.getPath()), strm);
                } finally {
                    // Closed in finally so the stream is released even when the copy throws.
                    strm.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Reports true only when the copy succeeded, so onPostExecute shares a complete
            // file.
            return true;
        }


        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((Boolean) o);

            if (Boolean.TRUE.equals(o)) {
                // Rebuilds the path that openFileOutput wrote to: the files directory plus
                // Log.sqlite.
                File file = new File(context.getFilesDir(), "Log.sqlite");
                AppUtils.shareFile(context, file);
            }
        }
    }
}
