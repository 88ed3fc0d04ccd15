/*
 * Holds one binary file's transfer record and persists it in the BinaryFile table through
 * TransferDatabase, opening a new TransferDatabase on each call. save() inserts the record the
 * first time and updates it by rowId afterwards; checkCache() locates the row, loads it into this
 * object and confirms the local file's MD5 matches contentHash. State tracks where the file is,
 * Status the outcome, and setState keeps downloadedBytes in step. setPreview and toString serve
 * display.
 */
package app.download.binary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.aggregation2.BinaryDetailRow;
import app.logging.LoggedStatement;
import app.model.DataRepository;
import app.model.MetaObject2;
import app.offline.sync.OfflineSyncManager;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadItem {
    /**
     * -1 means not yet stored; save() replaces it with the inserted or found row id.
     */
    public long rowId = -1;
    public String localPath;
    public String downloadId;
    /**
     * Server checksum, compared with the local file's MD5 in checkCache.
     */
    public String contentHash;
    public String metaObjectLoadId;
    public long contentLength;
    public long downloadedBytes;

    public String metaObjectId;
    public String fileName;
    public String fieldNameData;
    public String fieldNamePath;
    public Status status;
    public State state;

    /**
     * Looks the row up first with the fields as set; failing that, it rewrites fileName into the
     * stored form and looks again, so fileName stays rewritten even when this returns false.
     */
    public boolean checkCache() {
        TransferDatabase database = new TransferDatabase(DataRepository.instance);
        long id = database.findRowId(this);
        if (id == -1) {
            if (metaObjectId == null) return false;
            if (metaObjectLoadId == null) return false;
            if (fileName == null) return false;
            fileName = buildFileName(metaObjectId, metaObjectLoadId, fileName);
            id = database.findRowId(this);
            if (id == -1) return false;
        }

        // Overwrites this object's fields with the stored row, including the localPath and
        // contentHash used below.
        database.loadRow(id, this);

        if (localPath ==  null || localPath.equals("") || !new File(localPath).exists()) return false;

        // Any read or hash error is printed and treated as not cached.
        try {
            String localHash = OfflineSyncManager.computeFileMd5(new File(localPath));
            if (contentHash.equalsIgnoreCase(localHash)) {
                // Cached also sets downloadedBytes to contentLength; status is not changed here.
                setState(State.Cached);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void deleteLocalFile() {
        if (localPath ==  null || localPath.equals("")) return;
        // Only files inside the app's own storage are removed
        if (!localPath.contains(DashfaceApplication.instance.getFilesDir().getPath())) return;
        File file = new File(localPath);
        if (file.exists()) file.delete();
    }

    /**
     * Deletes by rowId but leaves rowId set, so a later save() takes the UPDATE branch.
     */
    public void deleteRecord() {
        TransferDatabase database = new TransferDatabase(DataRepository.instance);
        if (database.database == null) return;
        database.database.delete("BinaryFile", "rowid = ?", new String[] { String.valueOf(rowId) });
    }

    public void save() {
        TransferDatabase database = new TransferDatabase(DataRepository.instance);
        if (database.database == null) return;

        // Reuses an existing row for the same item so a first save does not insert a duplicate.
        if (rowId == -1) {
            long id = database.findRowId(this);
            if (id > -1) rowId = id;
        }

        String format = "INSERT INTO %s (%s) VALUES (%s)";
        LoggedStatement statement;
        // The INSERT lists each column except Created and Changed, with one placeholder apiece;
        // for example 14 columns give 12 names and 12 question marks.
        if (rowId == -1) {
            format = String.format(format
                    , "BinaryFile"
                    , StringUtils.join(new ArrayList<String>() {{
                        for (String key : database.columns.keySet()) {
                            if (key.equals("Created") || key.equals("Changed")) continue;
                            add(key);
                        }
                    }}, ", ")
                    , StringUtils.join(new ArrayList<String>() {{
                        // Subtracting 2 relies on both Created and Changed being in the column
                        // map; otherwise the placeholder count would not match the names.
                        int count = database.columns.size() - 2;
                        for (int i = 0; i < count; i++) {
                            add("?");
                        }
                    }}, ", ")
            );
            statement = new LoggedStatement(database.config, database.database, format);
            database.bindValues(statement, this);
            // Stores the new row id, so the next save() updates instead of inserting.
            rowId = statement.executeInsert();
            statement.statement.close();
            return;
        }

        format = "Update \"%s\" SET %s WHERE rowid = ?";
        format = String.format(format
                , "BinaryFile"
                , StringUtils.join(new ArrayList<String>() {{
                    for (String key : database.columns.keySet()) {
                        if (key.equals("Created") || key.equals("Changed")) continue;
                        add(String.format("%s = ?", key));
                    }
                }}, ", ")
        );

        // Unlike the insert branch, an update is skipped when there is no config.
        if (database.config == null) return;
        statement = new LoggedStatement(database.config, database.database, format);
        statement.closed = true;
        // Index 13 relies on exactly twelve non-timestamp columns being bound at positions 1 to
        // 12.
        database.bindValues(statement, this);
        // The rowid placeholder follows the bound column values
        statement.bindObject(13, rowId);
        statement.execute();
        statement.statement.close();;
    }

    /**
     * Takes the load id from the object's primary key and strips braces from the source field
     * names, so "{Data}" becomes "Data"; metaObjectId is not set here.
     */
    public void init(BinaryDetailRow detailRow, MetaObject2 objectInfo) {
        this.metaObjectLoadId = objectInfo.primaryKey;
        this.fileName = detailRow.getFileName();
        this.fieldNameData = detailRow.getSourceField().replace("{", "").replace("}", "");
        this.fieldNamePath = detailRow.getSourcePathField().replace("{", "").replace("}", "");
    }

    /**
     * Marking Cached forces downloadedBytes to equal contentLength so progress reads as complete.
     */
    public void setState(State state) {
        this.state = state;
        if (state == State.Cached) {
            downloadedBytes = contentLength;
        }
    }

    public enum State {
        Downloading,
        Uploading,
        Cached,
    }

    /**
     * Cached JPEG or PNG files get a 128 by 128 thumbnail decoded from localPath; anything else
     * gets an icon by extension, and an extension without an icon leaves the view unchanged.
     */
    public void setPreview(ImageView imageView) {
        final String type = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.getDefault());

        if (state == State.Cached && (type.equals("jpg") || type.equals("jpeg") || type.equals("png"))) {
            final Bitmap image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(localPath), 128, 128);
            imageView.setImageBitmap(image);
            return;
        }

        int drawable = -1;
        switch (MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.getDefault())) {
            case "jpg":
                drawable = R.drawable.icon_jpg;
                break;
            case "zip":
                drawable = R.drawable.icon_zip;
                break;
            case "docx":
                drawable = R.drawable.icon_docx;
                break;
            case "xlsx":
                drawable = R.drawable.icon_xlsx;
                break;
            case "pptx":
                drawable = R.drawable.icon_pptx;
                break;
            case "pdf":
                drawable = R.drawable.icon_pdf;
                break;
            case "txt":
                drawable = R.drawable.icon_txt;
                break;
            case "mp4":
                drawable = R.drawable.icon_mp4;
                break;
        }

        if (drawable > -1) {
            imageView.setImageResource(drawable);
        }
    }

    public static enum Status {
        Completed,
        Waiting,
        Broken,
        Working,
    }

    /**
     * Characters other than letters, digits, dot and hyphen become underscores; for example "M1",
     * "42" and "my report.pdf" give "M1_42_my_report.pdf".
     */
    public String buildFileName(String metaObjectId, String metaObjectLoadId, String fileName) {
        return String.format("%s_%s_%s", metaObjectId, metaObjectLoadId, fileName).replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    @NonNull
    @Override
    public String toString() {
        // The text form is the file name alone.
        return fileName;
    }
}
