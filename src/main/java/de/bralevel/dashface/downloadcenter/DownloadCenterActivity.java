/*
 * Shows two lists and drives both directions of offline sync. The download list has one row for
 * each template in `items` plus one for each offline aggregate. The sync button schedules a
 * background download job, whose progress and end arrive as broadcasts and update those rows. The
 * upload list is built by `LoadUploadsTask` from locally stored changes and sent one row at a time
 * by `syncNextUpload`, which chains through its own request callbacks. `refreshSyncStatus` reloads
 * the upload list and may run a status check over `items` by index: `syncItemAt` starts one
 * template, and `onSyncResult` counts the answer and starts the next. That check ends by writing
 * each template's progress to an archive file. The selection lists, the row maps, `syncing`,
 * `pendingCount` and `progressDialog` are shared by the handlers, receivers and tasks.
 */
package de.bralevel.dashface.downloadcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.ui.OfflineSettings;
import app.sync.ModelLoadTask;
import app.sync.DownloadCancelListener;
import app.sync.DownloadRow;
import app.sync.SyncResultListener;
import app.sync.RequestTask;
import app.sync.UploadRowView;
import app.sync.UploadRowModel;
import app.transfer.sync.ObjectMapType;
import app.model.enums.DlcStatus;
import app.model.enums.DlcUpdateStatus;
import app.download.binary.DownloadItem;
import app.download.binary.TransferDatabase;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.fragment.base.SectionFragment;
import app.aggregation.SublistFragment;
import app.aggregation.MetaViewDetailFragment;
import ui.callbacks.ToggleListener;
import app.model.DataRepository;
import app.model.SyncState;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.model.SaveResult;
import app.turnover.AggregateNode;
import app.net.request.DeleteRequest;
import app.net.request.SaveRequest;
import app.net.request.BaseRequest;
import app.backup.database.OfflineDatabase;
import app.backup.database.OfflineObjectWriter;
import app.upload.UploadManager;
import app.util.ClearDataTask;
import app.ui.dialog.TextInputDialog;
import app.offline.sync.OfflineSyncManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import net.sqlcipher.Cursor;

import org.json.JSONArray;

/**
 * Acts as the check listener for both row types, so one `onToggle` overload keeps each selection
 * list. It is also the `SyncResultListener` handed to each template's `startDownload` during a
 * status check.
 */
public class DownloadCenterActivity extends AppCompatActivity implements ToggleListener, SyncResultListener {

    /**
     * Taken from the application's data store at the start of `onCreate`, before any other member
     * uses it.
     */
    public DataRepository repository;

    /**
     * Holds the fragment built by the upload dialog's open action, assigned just before
     * `DetailActivity` is started. It is static, so it outlives this activity instance.
     */
    public static SectionFragment pendingDetailFragment;

    /**
     * The downloaded templates. Only `MetaObject` entries get rows, yet the status check indexes
     * this whole list and finishes when `pendingCount` reaches its size.
     */
    public List<SyncState> items;
    /**
     * Filled by `onToggle` and by mark-all. The sync button walks it to collect template ids and
     * aggregates.
     */
    public List<SyncState> selectedItems;

    public List<MetaObject2> selectedUploads;

    /**
     * Stays null until the first `LoadUploadsTask` finishes, and is replaced by a new list on each
     * load. The mark-all-up handler tests it for null.
     */
    public List<MetaObject2> uploadObjects;

    /**
     * Read from the archive in `onCreate` and never null afterwards. A non-empty map stops
     * `refreshSyncStatus` from starting a status check.
     */
    public Map<String, String> uploadErrors;
    /**
     * Keyed by `metaObjectId` for templates and by `node.id` for aggregates. Broadcasts, sync
     * results and the sync button all find rows through this key.
     */
    public Map<String, DownloadRow> downloadRows;
    /**
     * Kept in display order. `syncNextUpload`, delete and the dialog actions walk it and act on
     * rows whose box is checked.
     */
    public List<UploadRowView> uploadRows;

    public LinearLayout uploadLayout;

    /**
     * Non-null only while a status check runs. It is set to null by `cancelAllDownloads` and when
     * the check completes, and `onResume` shows it again if it is still set.
     */
    public ProgressDialog progressDialog;

    public Button syncButton;

    /**
     * Set when the sync button locks the UI, or in `onCreate` when a job is already running.
     * `syncFinishedReceiver` clears it. While true, the refresh and delete menu items are
     * disabled.
     */
    public boolean syncing;

    /**
     * Maps a primary key held before a successful save to the key the model holds afterwards. It
     * is only filled when the two differ. A failed save passes it to `updateDataFields` of the
     * remaining rows.
     */
    public final Map<String, String> renamedKeys = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before `super.onCreate` and `setContentView`, so the inflated views
        // pick it up.
        setTheme(R.style.DashfaceTheme_Dark);
        repository = DashfaceApplication.instance.getDataStore();
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Window window = getWindow();
        // Keeps the display on while this screen is visible, so long downloads are not cut short
        // by the screen timing out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.download_center_activity_layout);

        items = repository.getDownloadedTemplates();
        selectedItems = new ArrayList<>();
        selectedUploads = new ArrayList<>();
        downloadRows = new HashMap<>();
        uploadRows = new ArrayList<>();

        // The three nulls let Jackson fall back to its default factory, serializer provider and
        // deserialization context.
        ObjectMapper store = new ObjectMapper(null, null, null);

        Map<String, String> _canceledSyncs;
        try {
            // The path is the app files directory, the separator, then the archive name.
            String filePath = String.format("%s%s%s", getFilesDir(), File.separator, "UploadErrorDictionary.archive");

            // A missing file throws `IOException` and lands in the catch below. Parse and mapping
            // errors do the same. A null result is also replaced, so `uploadErrors` always ends up
            // as a usable map.
            _canceledSyncs = store.readValue(new File(filePath), new ObjectMapType());
            if (_canceledSyncs == null) {
                _canceledSyncs = new HashMap<>();
            }
        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
            _canceledSyncs = new HashMap<>();
        } catch (IOException e) {
            e.printStackTrace();
            _canceledSyncs = new HashMap<>();
        }

        uploadErrors = _canceledSyncs;

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.downloadScrollViewLinearLayout);
        // Both containers are emptied before rows are added, so only rows built here are shown.
        linearLayout.removeAllViews();
        uploadLayout = (LinearLayout) findViewById(R.id.uploadScrollViewLinearLayout);
        uploadLayout.removeAllViews();

        final Button markAllButton = (Button) findViewById(R.id.btnMarkAll);
        // Toggles by count alone. With 3 items and 3 selected, the handler clears the selection
        // and unchecks every row. With 2 of 3 selected, it selects all 3 and checks every row,
        // aggregate rows included.
        markAllButton.setOnClickListener((View v) -> {
            if (selectedItems.size() == items.size()) {
                selectedItems.clear();
                for (DownloadRow row : downloadRows.values())
                    row.setChecked(false);
            } else {
                selectedItems.clear();
                selectedItems.addAll(items);
                for (DownloadRow row : downloadRows.values())
                    row.setChecked(true);
            }
        });
        syncButton = (Button) findViewById(R.id.btnSync);
        syncButton.setOnClickListener((View v) -> {

            // Pressing sync does nothing unless the repository says to fetch online.
            if (repository.shouldFetchOnline()) {

                // A first sync is one where no offline objects are stored yet. The offline indexes
                // are dropped only then, and only when something is selected.
                boolean firstSync = OfflineSyncManager.countOfflineObjects() == 0;

                // Only a non-empty selection locks the UI. The job below is scheduled either way;
                // with nothing selected, its id list is "[]".
                if (selectedItems.size() > 0) {
                    if (firstSync) {
                        OfflineSyncManager.dropOfflineIndexes();
                    }
                    syncing = true;
                    // The application-wide `ready` flag keeps the delayed refresh in `onResume`
                    // from starting a status check while the job is active.
                    DashfaceApplication.instance.ready = true;

                    // Makes `onPrepareOptionsMenu` run again, which disables refresh and delete
                    // now that `syncing` is true.
                    invalidateOptionsMenu();
                    syncButton.setEnabled(false);
                }
                final List<String> metaIds = new ArrayList<>();
                // Templates only add their id to the job. Aggregates are not sent in the job:
                // their stored turnover is deleted and `node.show` is called directly. Every
                // selected entry is expected to have a row in `downloadRows`.
                for (SyncState state : selectedItems) {
                    if (state instanceof MetaObject) {
                        MetaObject metaObject = (MetaObject) state;
                        metaIds.add(metaObject.metaObjectId);

                        downloadRows.get(metaObject.metaObjectId).setStatus(DlcStatus.DLC_Status_InProgress);
                    }
                    if (state instanceof AggregateNode) {
                        AggregateNode node = (AggregateNode) state;
                        downloadRows.get(node.id).setStatus(DlcStatus.DLC_Status_InProgress);

                        node.status = DlcStatus.DLC_Status_InProgress;
                        OfflineSyncManager.deleteTurnoverById(node.id);
                        node.show(this, repository, node);
                    }
                }
                // Serializes the ids as a JSON array string, for example `["a","b"]`, which is the
                // form the job receives.
                JSONArray array = new JSONArray(metaIds);
                String text = array.toString();
                OfflineSettings syncHelper = DashfaceApplication.instance.getSyncHelper();
                // The assignment reads the shared preference, defaulting to false. It stores the
                // value on the sync helper and also passes that same value to the scheduled job.
                OfflineSyncManager.scheduleDownloadJob(this, text,
                        syncHelper.offlineObjectsChecked = PreferenceManager.getDefaultSharedPreferences(syncHelper.context)
                                .getBoolean("offlineObjectsChecked", false));

            }
        });

        // Entries of `items` that are not `MetaObject` get no row.
        for (SyncState state : items) {
            if (!(state instanceof MetaObject))
                continue;
            MetaObject metaObject = (MetaObject) state;

            DownloadRow row = new DownloadRow(this);
            row.setDownloadModel(metaObject);
            row.setText(metaObject.name);
            // The box starts in the template's `active` state. The status is applied only when
            // non-null, so a row with no status keeps its own default.
            row.setChecked(metaObject.active);
            row.setDetailText(metaObject.message);
            row.setOnCheckChangeListener(this);

            if (metaObject.status != null) {
                row.setStatus(metaObject.status);
            }

            linearLayout.addView(row);

            downloadRows.put(metaObject.metaObjectId, row);
        }

        // Aggregate rows are not added to `items`, so the status check and mark-all's count
        // comparison consider only templates.
        List<AggregateNode> aggregates = repository.getAggregations();
        for (AggregateNode node : aggregates) {
            if (node.offlineAggregate) {
                DownloadRow row = new DownloadRow(this);

                // A missing title shows as "undefined" rather than leaving the row empty.
                String title = (String) node.properties.get("title");
                if (title == null) {
                    title = "undefined";
                }
                row.setText(title);
                row.setDownloadModel(node);
                downloadRows.put(node.id, row);
                row.setChecked(node.active);
                row.setDetailText(node.message);
                row.setStatus(node.status);
                row.setOnCheckChangeListener(this);
                row.setAggregateRow(true);

                // The node's listener list is created on demand, and the row is added only if not
                // already present. This is what lets the node report sync progress to this row.
                if (node.syncListeners == null) {
                    node.syncListeners = new ArrayList<>();
                }
                if (!node.syncListeners.contains(row)) {
                    node.syncListeners.add(row);
                }

                linearLayout.addView(row);
            }
        }


        final Button markAllUpButton = (Button) findViewById(R.id.btnUpMarkAll);
        markAllUpButton.setOnClickListener((View v) -> {
            // Does nothing before the first upload load has set `uploadObjects`.
            if (selectedUploads == null || uploadObjects == null) return;

            // Uses the same count rule as download mark-all. When every upload is selected, all
            // are cleared; otherwise all are selected.
            if (selectedUploads.size() == uploadObjects.size()) {
                selectedUploads.clear();
                for (UploadRowView row : uploadRows)
                    row.setChecked(false);
            } else {
                selectedUploads.clear();
                selectedUploads.addAll(uploadObjects);
                for (UploadRowView row : uploadRows)
                    row.setChecked(true);
            }
        });

        final Button syncUpButton = (Button) findViewById(R.id.btnUpSync);
        syncUpButton.setOnClickListener((View v) -> {
            // Both upload buttons stay disabled while the choice dialog is open. The dialog's
            // cancel button and back-cancel re-enable them through `resetUploadButtons`.
            markAllUpButton.setEnabled(false);
            syncUpButton.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence array[];
            // The debug entry at index 3 is offered only while the application reports a
            // connection.
            if (DashfaceApplication.instance.connected) {
                array = new CharSequence[]{getString(R.string.open2), getString(R.string.sync), getString(R.string.delete), "Debug-Information"};
            } else {
                array = new CharSequence[]{getString(R.string.open2), getString(R.string.sync), getString(R.string.delete)};
            }
            // The -1 means no entry is preselected. The tapped index picks the switch case
            // directly, without a confirm button.
            builder.setSingleChoiceItems(array, -1, (android.content.DialogInterface dialog, int which) -> {

                switch (which) {
                    case 0: //open
                        // Opens only the first checked row that passes every check; the `break`
                        // inside the loop leaves it after one start. Rows with no model, no views,
                        // no `parentId` or no matching view definition are skipped silently.
                        for (UploadRowView row : uploadRows) {
                            if (!row.isChecked()) {
                                continue;
                            }
                            MetaObject2 objectModel = row.getObjectModel();
                            if (objectModel == null) continue;

                            DataRepository repo = this.repository;
                            if (repo == null) continue;
                            repo.loadViews();
                            if (repo.views == null || objectModel.parentId == null) continue;

                            repository.loadViews();
                            ViewDefinition viewDefinition = repository.views.get(objectModel.parentId);
                            if (viewDefinition == null) continue;

                            repository.loadTemplates();
                            MetaObject meta = this.repository.templates.get(objectModel.metaObjectId);

                            objectModel.loadDataFields(repository, meta);

                            // A view of type DETAIL gets a detail fragment, and any other type
                            // gets a `SublistFragment`. `SublistFragment` is assignable here
                            // because it is a `MetaViewDetailFragment`.
                            MetaViewDetailFragment sectionFragment = (viewDefinition.viewType == ViewDefinition.ViewType.DETAIL) ? new MetaViewDetailFragment() : new SublistFragment();
                            sectionFragment.setConfig(viewDefinition);
                            sectionFragment.selection = objectModel;
                            pendingDetailFragment = sectionFragment;

                            Intent detailIntent = new Intent(this, DetailActivity.class);
                            startActivity(detailIntent);
                            break;
                        }
                        // Runs after the loop whether or not a detail screen was started.
                        resetUploadButtons();
                        break;
                    case 1: //sync
                        // Row boxes are locked for the whole chain. `syncNextUpload` unlocks them
                        // through `resetUploadButtons` when it stops.
                        for (UploadRowView row : uploadRows)
                            row.setCheckEnabled(false);
                        syncNextUpload();
                        break;
                    case 2: //delete
                        String password = "";
                        // A password is asked for when the service URL starts with one fixed
                        // prefix or the application reports a connection. Otherwise the checked
                        // rows are reverted at once.
                        boolean requiresPassword = repository.config.getServiceUrl().startsWith("https://portal.example/") || DashfaceApplication.instance.connected;
                        if (!requiresPassword) {
                            deleteUploadData();
                            break;
                        }
                        TextInputDialog dialog2 = new TextInputDialog(this, (input, value) -> {
                            // The entry must equal a fixed string exactly. Any mismatch shows the
                            // toast, re-enables the buttons and deletes nothing.
                            if (!input.getText().toString().equals("DELETE_PASSWORD_PLACEHOLDER")) {
                                Toast.makeText(this, "Passwort stimmt nicht mit der Vorgabe überein. Löschen wird abgebrochen.", Toast.LENGTH_LONG).show();
                                resetUploadButtons();
                            } else {
                                deleteUploadData();
                            }
                        }, "Passwortschutz", password, false, false, true, 0, true);
                        dialog2.setMessage("Zum Löschen der Daten aus dem Uploadbereich wird ein Passwort benötigt.\nBitte wenden Sie sich gegebenenfalls an Ihren Administrator.\nPasswort:");
                        dialog2.setOnCancelListener(new DownloadCancelListener(this));
                        dialog2.show();
                        break;
                    case 3:
                        // Shows debug text for the first checked row only. The `return` skips
                        // `dialog.dismiss()` below, so the choice dialog stays open, and the
                        // upload buttons stay disabled until it is cancelled.
                        for (UploadRowView row : uploadRows) {
                            if (!row.isChecked()) {
                                continue;
                            }
                            MetaObject2 objectModel = row.getObjectModel();
                            if (objectModel == null) continue;

                            repository.loadTemplates();
                            MetaObject meta = this.repository.templates.get(objectModel.metaObjectId);
                            objectModel.loadDataFields(repository, meta);

                            // The debug text is the row's description followed by the model's JSON
                            // and its view id, primary key, object id and save-cache row id.
                            String msg = row.getUploadRowModel().buildDescription(this, uploadErrors, objectModel.fetchDataFields(repository, meta));
                            msg += "\n" + objectModel.toJson()
                                    + "\nLastSaveMetaViewId: " + objectModel.parentId
                                    + "\nPrimaryKey: " + objectModel.primaryKey
                                    + "\nOfflineObjectId: " + objectModel.objectId
                                    + "\nSaveCacheId: " + objectModel.rowId + "\n";
                            new TextInputDialog(this, null, "Upload-Debug-Info", msg, false, false, false, -1, false).show();
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // Reached only by cases 0 to 2, which `break` out of the switch instead of
                // returning.
                dialog.dismiss();
            });
            builder.setNegativeButton(android.R.string.cancel, (android.content.DialogInterface d, int w) -> {
                resetUploadButtons();
            });
            builder.setOnCancelListener((dialog) -> resetUploadButtons());
            AlertDialog alert = builder.create();
            alert.show();
        });

        // A job started earlier may still be running, so the UI is locked the same way the sync
        // button locks it.
        if (OfflineSyncManager.isSyncRunning(this)) {
            syncing = true;
            DashfaceApplication.instance.ready = true;

            invalidateOptionsMenu();
            syncButton.setEnabled(false);
        }
    }

    /**
     * Checked by `syncItemAt` so that a cancelled status check starts no further templates. It is
     * set back to false when a new check begins.
     */
    public boolean cancelled = false;

    /**
     * Called from both the dialog's cancel listener and its cancel button. It drops the dialog
     * reference and resets the model of every download row.
     */
    public final void cancelAllDownloads() {
        cancelled = true;
        progressDialog = null;

        for (DownloadRow row : downloadRows.values()) {
            row.downloadModel.reset();
        }
    }

    /**
     * The buttons are looked up by id on each call, so this works from any callback without
     * holding references.
     */
    public final void resetUploadButtons() {
        for (UploadRowView row : uploadRows) {
            row.setCheckEnabled(true);
        }
        final Button markAllUpButton = (Button) findViewById(R.id.btnUpMarkAll);
        markAllUpButton.setEnabled(true);
        final Button syncUpButton = (Button) findViewById(R.id.btnUpSync);
        syncUpButton.setEnabled(true);
    }

    /**
     * Static entry point that forwards to the instance method.
     */
    public static void resetUploadButtonsOf(DownloadCenterActivity activity) {
        activity.resetUploadButtons();
    }

    /**
     * Reverts every checked upload row locally without contacting the server, then removes those
     * models and reloads the upload list in the background.
     */
    public final void deleteUploadData() {
        List<MetaObject2> uploadRowsToDelete = new ArrayList<>();
        for (UploadRowView row : uploadRows) {
            if (!row.isChecked()) {
                continue;
            }
            MetaObject2 objModel = row.getObjectModel();
            repository.loadTemplates();
            // Expects a template to exist for every listed object.
            MetaObject meta = this.repository.templates.get(objModel.metaObjectId);

            // Offline-capable templates keep a backup table named after the template. The backup
            // row, if there is one, replaces the current object; with no backup row, the object is
            // deleted.
            if (meta.isOfflineCapable()) {
                // restore the backed-up row, or drop the object if there is no backup
                OfflineObjectWriter writer = new OfflineObjectWriter(repository);
                String primaryKey = objModel.primaryKey;
                // The object's sequence entries are removed before its row is restored or deleted.
                writer.deleteSequenceEntries(meta, objModel.primaryKey, false);
                // The three placeholders are filled with the column list, the template name and
                // the key column name.
                String select = "SELECT %s FROM [%s_Backup] WHERE [%s] = ?";
                List<String> formatArgs = new ArrayList();
                String sourceAlias = meta.name;

                // Writer meta columns come first, then the template fields, each aliased to its
                // plain name. For a template named Order with key `id`, the query reads `SELECT
                // [Order_Backup].[x] as [x], … FROM [Order_Backup] WHERE [id] = ?`.
                for (String key : writer.metaColumns.keySet()) {
                    formatArgs.add(String.format("[%s_Backup].[%s] as [%s]", sourceAlias, key, key));
                }
                for (String key : meta.fields.keySet()) {
                    formatArgs.add(String.format("[%s_Backup].[%s] as [%s]", sourceAlias, key, key));
                }

                select = String.format(select, StringUtils.join(formatArgs, ", "), meta.name, meta.getKeyField().name);

                // The primary key is bound as a parameter instead of being formatted into the SQL.
                Cursor cursor = writer.queryCursor(select, new String[]{primaryKey});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        MetaObject2 object = writer.readUpdate(meta, cursor, true, false);
                        // The delete and the re-save share one transaction. If an
                        // `SQLiteException` skips `setTransactionSuccessful`, `endTransaction`
                        // rolls both back and the current row stays as it was.
                        writer.getDatabase().beginTransaction();
                        try {
                            writer.deleteObject(meta, primaryKey);
                            List<MetaObject2> updates = new ArrayList<>();
                            updates.add(object);
                            writer.saveObjects(updates, meta, false);
                            writer.getDatabase().setTransactionSuccessful();
                        } catch (net.sqlcipher.database.SQLiteException e) {
                            e.printStackTrace();
                        } finally {
                            writer.getDatabase().endTransaction();
                        }
                    } else {
                        writer.deleteObject(meta, primaryKey);
                    }
                    cursor.close();
                }
            } else {
                // Other templates drop their save-cache entry and clear the flags of the
                // `offlineObject` row for this template and key. Objects marked new are deleted
                // outright.
                OfflineSyncManager.deleteSaveCache(objModel.rowId);
                if (objModel.isDeleted) {
                    // Formats to `UPDATE offlineObject SET wasDeleted=0 WHERE metaObjectId= ? AND
                    // primaryKey= ?`, with both values bound as parameters.
                    String sql = String.format("UPDATE %s SET %s=0 WHERE %s= ? AND %s= ?", "offlineObject", "wasDeleted", "metaObjectId", "primaryKey");
                    OfflineSyncManager.execSql(sql, objModel.metaObjectId, objModel.primaryKey);
                }
                if (objModel.isDirty) {
                    String sql = String.format("UPDATE %s SET %s=0 WHERE %s= ? AND %s= ?", "offlineObject", "hasChanged", "metaObjectId", "primaryKey");
                    OfflineSyncManager.execSql(sql, objModel.metaObjectId, objModel.primaryKey);
                }
                if (objModel.isNew) {
                    OfflineSyncManager.deleteOfflineObject(objModel.metaObjectId, objModel.primaryKey);
                }
            }
            uploadRowsToDelete.add(objModel);
        }
        // The reload task finishes later, so the emptiness check below uses this pruned list.
        uploadObjects.removeAll(uploadRowsToDelete);
        resetUploadButtons();
        new LoadUploadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // `LoadUploadsTask` disables the download button while uploads are pending. It is
        // re-enabled here once none remain.
        if (uploadObjects.size() == 0) {
            syncButton.setEnabled(true);
        }
    }

    /**
     * Uploads run one at a time. Only the first checked row is sent, and then the method returns.
     * A successful save calls this method again after removing its row, so the next call reaches
     * the next checked row. A successful delete also removes its row and calls this method again. A
     * failed save or delete stops the chain.
     */
    public final void syncNextUpload() {
        // When offline, nothing is sent and the rows are unlocked.
        if (!repository.shouldFetchOnline()) {
            resetUploadButtons();
            return;
        }
        for (final UploadRowView rowView : uploadRows) {
            if (!rowView.isChecked()) {
                continue;
            }

            MetaObject2 objectModel = rowView.getObjectModel();
            // Captured before the request, because a successful save can change the model's
            // primary key. The callbacks compare against this value.
            final String originalKey = objectModel.primaryKey;

            repository.loadTemplates();
            MetaObject templateModel = this.repository.templates.get(objectModel.metaObjectId);
            objectModel.loadDataFields(repository, templateModel);

            // For offline-capable templates, entries are marked for deletion after sync. A new
            // object is left unmarked while `uploadObjects` also holds a non-new entry with the
            // same key and template.
            if (templateModel.isOfflineCapable()) {
                // a new object keeps its entries while a non-new entry for the same key is still pending
                boolean needsCleanup = true;
                if (objectModel.isNew) {
                    for (MetaObject2 other : uploadObjects) {
                        if (!other.isNew && other.primaryKey.equals(objectModel.primaryKey) && other.metaObjectId.equals(objectModel.metaObjectId)) {
                            needsCleanup = false;
                            break;
                        }
                    }
                }
                if (needsCleanup) {
                    new OfflineObjectWriter(repository).setDeleteAfterSync(templateModel, objectModel.primaryKey, 1);
                }
            }

            // Only objects that are deleted and not new go through the delete request. A new
            // object that is also deleted goes through the save branch with `isNew` set.
            if (objectModel.isDeleted && !objectModel.isNew) {
                new ModelLoadTask(repository, objectModel.dataFields, objectModel.metaObjectId, (DeleteRequest request, SaveResult saveResult) -> {

                    repository.loadTemplates();
                    MetaObject templateModel1 = this.repository.templates.get(request.metaObjectId);
                    String primaryKeyColumn = templateModel1.getKeyField().name;
                    String modelKey = request.data.get(primaryKeyColumn);

                    // The row may have been removed from the list, for example by a reload, before
                    // the answer arrives. In that case the buttons are only unlocked.
                    if (uploadRows.contains(rowView)) {
                        DlcUpdateStatus status;
                        if (saveResult.succeeded) {
                            rowView.setDetailText(getString(R.string.syncronized));
                            status = DlcUpdateStatus.DLC_Status_UP_Success;
                        } else {
                            rowView.setDetailText(String.format(getString(R.string.sync_save_failed), saveResult.message));
                            status = DlcUpdateStatus.DLC_Status_UP_Failed;
                        }

                        rowView.setStatus(status);

                        if (saveResult.succeeded) {
                            // After a successful delete, offline-capable templates drop the object
                            // and its sequence entries from the offline database. Others drop the
                            // offline object and the save-cache entry.
                            if (templateModel1.isOfflineCapable() && rowView.getObjectModel().isDeleted) {
                                OfflineObjectWriter writer = new OfflineObjectWriter(repository);
                                writer.deleteSequenceEntries(templateModel1, rowView.getObjectModel().primaryKey, false);
                                writer.deleteObject(templateModel1, rowView.getObjectModel().primaryKey);
                            } else {
                                OfflineSyncManager.deleteOfflineObject(templateModel1.metaObjectId, rowView.getObjectModel().primaryKey);
                                OfflineSyncManager.deleteSaveCache(rowView.getObjectModel().rowId);
                            }
                            // The row is removed before recursing, so the next call reaches the
                            // next checked row.
                            removeUploadRow(rowView);
                            syncNextUpload();
                        } else {
                            resetUploadButtons();
                        }
                    } else {
                        resetUploadButtons();
                    }
                }).execute();
            } else {
                new RequestTask(repository, objectModel.dataFields, objectModel.metaObjectId, objectModel.parentId, objectModel.isNew, objectModel, templateModel.getKeyField().name, (SaveRequest request, SaveResult saveResult) -> {

                    repository.loadTemplates();
                    MetaObject templateModel1 = this.repository.templates.get(request.metaObjectId);
                    DlcUpdateStatus status;
                    if (saveResult.succeeded) {
                        rowView.setDetailText(getString(R.string.syncronized));
                        status = DlcUpdateStatus.DLC_Status_UP_Success;
                    } else {
                        rowView.setDetailText(String.format(getString(R.string.sync_save_failed), saveResult.message));
                        status = DlcUpdateStatus.DLC_Status_UP_Failed;
                    }

                    rowView.setStatus(status);

                    if (saveResult.succeeded) {
                        // Successful saves record any key change, then push pending binary uploads
                        // stored under the original key.
                        if (!rowView.getObjectModel().isDeleted) {
                            if (!originalKey.equals(rowView.getObjectModel().primaryKey)) {
                                renamedKeys.put(originalKey, rowView.getObjectModel().primaryKey);
                            }

                            TransferDatabase db = new TransferDatabase(this.repository);
                            // Only items in the `Uploading` state are sent. Their load id is moved
                            // to the new key when the key changed. Each upload blocks until done,
                            // so the next row starts only afterwards.
                            for (DownloadItem item : db.queryByMetaObject(rowView.getObjectModel().metaObjectId, originalKey)) {
                                if (item.state != DownloadItem.State.Uploading) {
                                    continue;
                                }
                                if (!originalKey.equals(rowView.getObjectModel().primaryKey)) {
                                    item.metaObjectLoadId = rowView.getObjectModel().primaryKey;
                                }

                                UploadManager dbMgr = new UploadManager(this, item, true);
                                dbMgr.startUploadBlocking();
                            }
                        }

                        // Offline-capable templates keep their save cache here; their entries were
                        // marked by `setDeleteAfterSync` before the request.
                        if (!templateModel1.isOfflineCapable()) {
                            OfflineSyncManager.deleteSaveCache(rowView.getObjectModel().rowId);
                        }

                        removeUploadRow(rowView);
                        syncNextUpload();

                    } else {
                        // On failure, the renames recorded so far are applied to this row and then
                        // to every listed row. Their `dataFields` are cleared so the next attempt
                        // calls `loadDataFields` again. For example, if an earlier row saved as
                        // "tmp-1" and came back as "42", the map `{tmp-1: 42}` is passed to each.
                        if (renamedKeys.size() > 0) {
                            rowView.getObjectModel().updateDataFields(renamedKeys);
                        }

                        // Replaces the formatted failure text set above with the raw server
                        // message.
                        rowView.setDetailText(saveResult.message);
                        rowView.getObjectModel().dataFields = null;

                        if (renamedKeys.size() > 0) {
                            for (UploadRowView view : uploadRows) {
                                MetaObject2 model = view.getObjectModel();
                                model.updateDataFields(renamedKeys);
                                model.dataFields = null;
                                MetaObject2.releaseAll(model);
                            }
                        }

                        resetUploadButtons();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Marked in progress once the request is launched; its callback later sets success or
            // failure.
            rowView.setStatus(DlcUpdateStatus.DLC_Status_UP_InProgress);
            // Returning here keeps exactly one request in flight per call.
            return;
        }

        // No checked row is left, so the chain is over.
        resetUploadButtons();

        // Download is re-enabled only when online and the upload list is empty.
        if (repository.shouldFetchOnline() && uploadRows.size() == 0) {
            syncButton.setEnabled(true);
        }
    }

    /**
     * Removes the row from both the row list and the layout, releases its model, and drops that
     * model from `uploadObjects`.
     */
    public final void removeUploadRow(UploadRowView row) {
        uploadRows.remove(row);
        MetaObject2.releaseAll(row.getObjectModel());
        uploadObjects.remove(row.getObjectModel());
        uploadLayout.removeView(row);
    }

    /**
     * `doInBackground` collects every pending change off the UI thread. `onPostExecute` rebuilds
     * the upload rows and `uploadObjects` on the UI thread.
     */
    public class LoadUploadsTask extends AsyncTask<Object, Void, Object> {
        @Override
        public Object doInBackground(final Object... params) {
            final List<MetaObject2> loadedObjects = OfflineSyncManager.getOfflineObjects(false);

            // Row ids of the offline objects are passed as exclusions and checked again below. A
            // save cache sharing a row id with an offline object is therefore not listed twice.
            ArrayList<Integer> excludeFromSaveCache = new ArrayList();
            for (MetaObject2 object : loadedObjects) {
                excludeFromSaveCache.add(object.rowId);
            }

            List<MetaObject2> saveCaches = OfflineSyncManager.loadSaveCaches(excludeFromSaveCache, repository, false);

            for (MetaObject2 object : saveCaches) {
                if (excludeFromSaveCache.contains(object.rowId)) {
                    continue;
                }
                loadedObjects.add(object);
            }

            OfflineDatabase db = new OfflineDatabase(repository);
            // Pending updates of offline-capable templates are appended after offline objects and
            // save caches.
            List<MetaObject2> sequenceOps = db.getPendingUpdates(false);
            loadedObjects.addAll(sequenceOps);

            List<UploadRowModel> uploadRowModels = new ArrayList<>();
            for (MetaObject2 object : loadedObjects) {
                UploadRowModel uploadRowModel = new UploadRowModel();
                uploadRowModels.add(uploadRowModel);

                uploadRowModel.objectModel = object;
                repository.loadTemplates();
                MetaObject templateModel = uploadRowModel.templateModel = repository.templates.get(object.metaObjectId);

                // A missing primary key gets a random UUID, so the key comparisons in
                // `syncNextUpload` and the delete paths always have a value to compare.
                if (object.primaryKey == null) {
                    object.primaryKey = UUID.randomUUID().toString();
                }

                // The description is built here in the background; `onPostExecute` reads `text`
                // and `detail` from the model.
                uploadRowModel.buildDescription(DownloadCenterActivity.this, uploadErrors, object.fetchDataFields(repository, templateModel));

            }
            return uploadRowModels;
        }

        @Override
        public void onPostExecute(Object models) {
            // The previous rows and selection are discarded, and the old models are released
            // before `uploadObjects` is replaced.
            uploadRows.clear();
            selectedUploads.clear();
            MetaObject2.releaseAll(uploadObjects);
            uploadObjects = new ArrayList<>();
            for (UploadRowModel model : (List<UploadRowModel>) models) {
                uploadObjects.add(model.objectModel);
            }

            // Download stays disabled while there are pending uploads online. `deleteUploadData`
            // and `syncNextUpload` re-enable it once the list is empty.
            if (repository.shouldFetchOnline() && uploadObjects.size() > 0) {
                syncButton.setEnabled(false);
            }

            uploadLayout.removeAllViews();
            for (UploadRowModel model : (List<UploadRowModel>) models) {
                UploadRowView uploadRowView = new UploadRowView(DownloadCenterActivity.this);

                uploadRowView.setUploadRowModel(model);

                uploadRowView.setOnCheckChangeListener(DownloadCenterActivity.this);

                uploadRowView.setText(model.text);
                uploadRowView.setDetailText(model.detail);

                uploadRows.add(uploadRowView);
                uploadLayout.addView(uploadRowView);
            }
        }
    }



    /**
     * The contains checks keep the list free of duplicates. The upload actions themselves read
     * each row's `isChecked()`, not this list.
     */
    @Override
    public void onToggle(UploadRowView uploadRowView, boolean checked) {
        if (checked && !selectedUploads.contains(uploadRowView.getObjectModel()))
            selectedUploads.add(uploadRowView.getObjectModel());
        if (!checked && selectedUploads.contains(uploadRowView.getObjectModel()))
            selectedUploads.remove(uploadRowView.getObjectModel());
    }

    @Override
    public void onToggle(DownloadRow downloadRow, boolean checked) {
        if (checked && !selectedItems.contains(downloadRow.getDownloadModel()))
            selectedItems.add(downloadRow.getDownloadModel());
        if (!checked && selectedItems.contains(downloadRow.getDownloadModel()))
            selectedItems.remove(downloadRow.getDownloadModel());
    }

    /**
     * `state` carries the id of the template that answered. Only answers with a known row advance
     * `pendingCount`, and the row update is posted to the UI thread.
     */
    @Override
    public void onSyncResult(BaseRequest request, String state, boolean success) {
        if (downloadRows.containsKey(state)) {
            final DownloadRow downloadRow = downloadRows.get(state);
            final MetaObject metaObject = (MetaObject) downloadRow.getDownloadModel();
            runOnUiThread(() -> {
                downloadRow.setDetailText(metaObject.message);
                downloadRow.setStatus(metaObject.status);
                downloadRow.setIndeterminate(false);
                downloadRow.invalidate();
                downloadRow.postInvalidate();
            });
            pendingCount++;
        }
        // With 3 items, the first answer leads to `syncItemAt(1)` and the second to
        // `syncItemAt(2)`. At the third, `pendingCount` reaches 3, so the check finishes: the
        // dialog is closed, objects are marked checked, progress is saved and the rows are
        // refreshed.
        if (pendingCount >= items.size()) {
            pendingCount = 0;
            if (progressDialog != null)
                progressDialog.cancel();
            progressDialog = null;
            DashfaceApplication.instance.getSyncHelper().setOfflineObjectsChecked(true);

            // persist the download progress of every template
            DataRepository repo = repository;
            // For each template, the archive stores its id, current packet, current save and the
            // packet count found by this check. `syncData` is then cleared.
            List<Map<String, Object>> syncStates = new ArrayList<>();
            for (MetaObject template : repo.templates.values()) {
                Map<String, Object> syncState = new HashMap<>();
                syncState.put("metaObjectId", template.metaObjectId);
                syncState.put("dlcCurrentPacket", template.dlcCurrentPacket);
                syncState.put("dlcCurrentSave", template.dlcCurrentSave);
                // the packet count of the check just made (pageCount), for a download job that skips the check
                syncState.put("dlcNumPackets", template.pageCount);
                syncStates.add(syncState);
                template.syncData = null;
            }
            ObjectMapper archive = new ObjectMapper(null, null, null);
            try {
                // Written to an archive in the repository context's files directory. Write errors
                // are only printed, so the check still finishes.
                String filePath = String.format("%s%s%s", repo.context.getFilesDir(), File.separator, "dataTemplateSyncstate.archive");
                archive.writeValue(new File(filePath), syncStates);
            } catch (JsonGenerationException | JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Every template row takes the message and status its model ended with.
            for (SyncState item : items) {
                if (!(item instanceof MetaObject))
                    continue;
                final MetaObject metaObject = (MetaObject) item;
                if (downloadRows.containsKey(metaObject.metaObjectId)) {

                    final DownloadRow downloadRow = downloadRows.get(metaObject.metaObjectId);
                    downloadRow.setDetailText(metaObject.message);
                    downloadRow.setStatus(metaObject.status);

                }
            }
        } else
            syncItemAt(pendingCount);
    }

    /**
     * Once `cancelled` is set, no further template starts. Only `MetaObject` entries start a
     * check, passing this activity so that `onSyncResult` receives the answer.
     */
    public final void syncItemAt(int i) {
        if (cancelled)
            return;

        SyncState syncModel = items.get(i);

        if (syncModel instanceof MetaObject) {
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.check_sync_current_object, ((MetaObject) syncModel).name));
                // The bar's maximum is the item count, so the index shows how far the check has
                // got.
                progressDialog.setProgress(i);
            }

            ((MetaObject) syncModel).startDownload(repository,this, false);
        }
    }

    /**
     * Counts the answers received in the current check. It is also the index of the next template
     * to start, and it is reset when a check begins or ends.
     */
    public int pendingCount = 0;

    /**
     * Always reloads the upload list. When online with no recorded upload errors, it starts a
     * status check unless there are no items or an item is already in progress. With
     * `alertUploadErrors` set, pending uploads also block the check; `uploadObjects` still holds
     * the previous load at that point, because the task above has not finished.
     */
    public final void refreshSyncStatus(boolean alertUploadErrors) {
        //Populate upload list

        new LoadUploadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (repository.shouldFetchOnline()) {
            if (uploadErrors == null || uploadErrors.size() <= 0) {
                if (items.size() == 0)
                    return;

                for (SyncState item : items) {
                    if (item.status == DlcStatus.DLC_Status_InProgress)
                        return;
                }

                if (alertUploadErrors) {
                    if (uploadObjects != null && uploadObjects.size() > 0) {
                        return;
                    }
                }

                cancelled = false;
                pendingCount = 0;

                progressDialog = new ProgressDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling by back or by the button both call `cancelAllDownloads`, while
                // touches outside the dialog are ignored.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener((DialogInterface dialog) -> cancelAllDownloads());
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DashfaceApplication.instance.getString(android.R.string.cancel), (DialogInterface dialog, int which) -> cancelAllDownloads());
                progressDialog.setTitle(DashfaceApplication.instance.getText(R.string.refresh_sync_status));
                progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.refresh_sync_status));
                progressDialog.setMax(items.size());
                progressDialog.setIndeterminate(false);
                // If showing the dialog throws, the check is not started.
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    System.out.print(e.getMessage());
                    return;
                }

                syncItemAt(0);
            } else {
                // With recorded upload errors, no check runs. Each template row shows how many
                // objects are stored locally instead.
                for (DownloadRow row : downloadRows.values()) {
                    if (!(row.getDownloadModel() instanceof MetaObject))
                        continue;
                    MetaObject metaObject = (MetaObject) row.getDownloadModel();

                    // Offline-capable templates count rows in the offline database, and others
                    // count offline objects. With a count of 5, the message is the localized text
                    // formatted with 5, and the status becomes Unchanged only for counts above 0.
                    int saveCacheCount;
                    if (metaObject.isOfflineCapable()) {
                        OfflineDatabase db = new OfflineDatabase(repository);
                        saveCacheCount = db.countRows(metaObject);
                    } else {
                        saveCacheCount = OfflineSyncManager.countObjectsForMetaObject(metaObject.metaObjectId);
                    }

                    metaObject.message = String.format(Locale.getDefault(), DashfaceApplication.instance.getString(R.string.synchronized_x_objects), saveCacheCount);

                    row.setDetailText(metaObject.message);

                    if (saveCacheCount > 0) {
                        metaObject.status = DlcStatus.DLC_Status_Unchanged;
                        row.setStatus(metaObject.status);
                    }
                }
            }
        } else {
            // Offline, the same local counts are shown as in the upload-error case above.
            for (DownloadRow row : downloadRows.values()) {
                if (!(row.getDownloadModel() instanceof MetaObject))
                    continue;
                MetaObject metaObject = (MetaObject) row.getDownloadModel();

                int saveCacheCount;
                if (metaObject.isOfflineCapable()) {
                    OfflineDatabase db = new OfflineDatabase(repository);
                    saveCacheCount = db.countRows(metaObject);
                } else {
                    saveCacheCount = OfflineSyncManager.countObjectsForMetaObject(metaObject.metaObjectId);
                }

                metaObject.message = String.format(Locale.getDefault(), DashfaceApplication.instance.getString(R.string.synchronized_x_objects), saveCacheCount);

                row.setDetailText(metaObject.message);

                if (saveCacheCount > 0) {
                    metaObject.status = DlcStatus.DLC_Status_Unchanged;
                    row.setStatus(metaObject.status);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.download_center_activity_menu, menu);
        return true;
    }

    /**
     * The dialog is cancelled and the upload models are released before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        MetaObject2.releaseAll(uploadObjects);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.delete_local_data) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.delete_local_data));
            builder.setMessage(getString(R.string.delete_local_data_message));
            builder.setNegativeButton(getString(android.R.string.cancel), (DialogInterface dialog, int which) -> {
                dialog.cancel();
            });
            // Writes a log entry and opens the clear-data task's confirm dialog. Every download
            // row is reset to New with an empty message right after that dialog is shown.
            builder.setPositiveButton(getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
                dialog.cancel();
                DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines 'Lokale Daten löschen' vom Benutzer gelöscht", null);
                new ClearDataTask(this, repository, null, true).showConfirmDialog();

                for (DownloadRow row : downloadRows.values()) {
                    row.getDownloadModel().message = "";
                    row.setDetailText("");
                    row.setStatus(DlcStatus.DLC_Status_New);
                    row.getDownloadModel().status = DlcStatus.DLC_Status_New;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (itemId == R.id.refresh) {
            // Passing false means pending uploads do not block the status check.
            refreshSyncStatus(false);
        }

        // Returns false even for the items handled here.
        return false;
    }

    @Override
    public void onPause() {
        // `hide` keeps the dialog object, so `onResume` can show it again. Both receivers are
        // unregistered here to pair with their registration in `onResume`.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        unregisterReceiver(syncFinishedReceiver);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh and delete stay disabled while a download job is marked as syncing.
        menu.findItem(R.id.refresh).setEnabled(!syncing);
        menu.findItem(R.id.delete_local_data).setEnabled(!syncing);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress arrives as a local broadcast, while the end of the sync arrives as a regular
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("SYNC_PROGRESS_CHANGED"));

        registerReceiver(syncFinishedReceiver, new IntentFilter("SYNC_FINISHED"));
        // With no check in progress, waits one second. If no job is marked ready or running by
        // then, it cancels the sync notification by its id and refreshes with pending uploads
        // blocking the check.
        if (progressDialog == null) {
            Handler h = new Handler();
            h.postDelayed(() -> {
                if (!DashfaceApplication.instance.ready && !OfflineSyncManager.isSyncRunning(this)) {
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // dismiss the sync notification
                    mNotifyMgr.cancel(65613862);
                    refreshSyncStatus(true);
                }
            }, 1000);
        } else {
            // A check dialog that survived a pause is shown again.
            progressDialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Reapplies the configured locale after a configuration change.
        DashfaceApplication.instance.getDataStore().config.applyLocale();
    }

    /**
     * Maps each progress type to a row action. Type 1 finishes the row, 4 makes it indeterminate,
     * 2 sets the percentage on the UI thread, 0 shows bytes and percentage, and 3 refreshes the
     * row on the UI thread. Any other type is ignored.
     */
    public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Returns when the row map has not been built yet.
            if (downloadRows == null)
                return;

            // The extras bundle is expected to be present. Missing byte counts and a missing
            // percentage read as 0.
            int type = intent.getExtras().getInt("type");
            String metaObjectId = intent.getExtras().getString("metaObjectId");
            long down = intent.getExtras().getLong("down", 0);
            long total = intent.getExtras().getLong("contentLength", 0);
            float percentage = intent.getExtras().getFloat("percentage", 0f);

            final DownloadRow row;
            // Broadcasts for ids that have no row are dropped.
            if ((row = downloadRows.get(metaObjectId)) == null)
                return;

            switch (type) {

                case 1:
                    row.onDone();
                    break;
                case 4:
                    row.setStatus(DlcStatus.DLC_Status_InProgress);
                    row.setIndeterminate(true);
                    break;
                case 2:
                    ((Activity) row.getContext()).runOnUiThread(() -> row.setProgress(percentage));
                    break;
                case 0:
                    row.setStatus(DlcStatus.DLC_Status_InProgress);
                    row.onProgress(percentage, down, total);
                    break;
                case 3:
                    ((Activity) row.getContext()).runOnUiThread(() -> row.refreshRow());
                default:
                    break;
            }
        }
    };


    /**
     * Undoes the lock set by the sync button: clears both flags, refreshes the menu and re-enables
     * the sync button.
     */
    public final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            syncing = false;
            DashfaceApplication.instance.ready = false;

            invalidateOptionsMenu();
            syncButton.setEnabled(true);
        }
    };

}
