/*
 * A download-center row that displays one SyncState: a labelled check box, a status bullet, a
 * detail text, a progress bar and a cancel button. Progress arrives through the ProgressListener
 * callbacks, which post their view changes to the UI thread through the hosting Activity.
 * refreshRow recounts the stored objects and redraws the row from the model. setDownloadModel must
 * be called before the cancel button, the check box listener or any progress callback fires,
 * because each of them reads downloadModel. The row's context must be an Activity.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.enums.DlcStatus;
import ui.callbacks.ToggleListener;
import ui.callbacks.ProgressListener;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.SyncState;
import app.backup.database.OfflineDatabase;
import app.offline.sync.OfflineSyncManager;

public class DownloadRow extends LinearLayout implements ProgressListener {
    public final CheckBox checkBox;
    public final ImageButton cancelButton;
    public final ImageView statusIcon;
    public final TextView detailText;
    public SyncState downloadModel;
    public final ProgressBar progressBar;

    public boolean aggregateRow;

    public DownloadRow(Context context) {
        super(context);
        // Because the layout is inflated with this row as root and attached, findViewById on
        // either view or this finds the same widgets.
        View view = LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.download_center_download_row, this, true);
        progressBar = view.findViewById(R.id.progressBar1);
        progressBar.setMax(100);

        statusIcon = view.findViewById(android.R.id.icon2);
        statusIcon.setImageResource(R.drawable.bullet_ball_grey);

        detailText = view.findViewById(android.R.id.summary);
        checkBox = view.findViewById(R.id.checkBox);

        cancelButton = findViewById(R.id.imageButtonCancel);
        // The button starts hidden, and setStatus hides it again. A tap resets whichever model the
        // row holds at that moment.
        cancelButton.setOnClickListener(v -> downloadModel.reset());
        cancelButton.setVisibility(View.INVISIBLE);
    }

    public void refreshRow(){
        // The cast means refreshRow only works for rows whose model is a MetaObject.
        MetaObject model = (MetaObject) getDownloadModel();

        // Offline-capable models are counted in their own table. All other models are counted in
        // the shared offline object store by meta object id.
        int count;
        if(model.isOfflineCapable()){
            OfflineDatabase dataManager = new OfflineDatabase(DataRepository.instance);
            count = dataManager.countRows(model);
        }else{
            count = OfflineSyncManager.countObjectsForMetaObject(model.metaObjectId);
        }

        // The model receives the fresh count before its message and status are read for display.
        model.onSyncCount(count, model.metaObjectId);
        setDetailText(model.message);
        setStatus(model.status);

        // Clears the selection and the secondary progress so the row is ready for a new run.
        setChecked(false);
        progressBar.setIndeterminate(false);
        progressBar.setSecondaryProgress(0);
    }

    @Override
    public void onProgress(float percentage, long accumulated, long count) {
        ((Activity) getContext()).runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            // The percentage is truncated onto the 0–100 bar set in the constructor. For example,
            // 42.9 is shown as 42.
            progressBar.setProgress((int) percentage);

            // Only aggregate rows mirror the model's message while progress runs.
            if(aggregateRow){
                setDetailText(downloadModel.message);
            }
        });
    }

    @Override
    public void onDone(){
        ((Activity) getContext()).runOnUiThread(() -> {
            progressBar.setProgress(0);

            if(aggregateRow){
                setDetailText(downloadModel.message);
                setStatus(downloadModel.status);
                setChecked(false);
            }
        });
    }

    public void setProgress(float percentage) {
        progressBar.setIndeterminate(false);
        // This method drives the secondary progress, which is separate from the primary progress
        // set by onProgress. Unlike the callbacks, it does not switch threads, so the caller must
        // already be on the UI thread.
        progressBar.setSecondaryProgress((int) percentage);
    }

    public SyncState getDownloadModel() {
        return downloadModel;
    }

    public void setAggregateRow(boolean aggregateRow) {
        this.aggregateRow = aggregateRow;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setDetailText(String text) {
        detailText.setText(text);
    }

    public void setDownloadModel(SyncState downloadModel) {
        this.downloadModel = downloadModel;
    }

    public void setIndeterminate(boolean indeterminate) {
        ((Activity) getContext()).runOnUiThread(() -> progressBar.setIndeterminate(indeterminate));
    }

    public void setOnCheckChangeListener(ToggleListener listener) {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The model's active flag is updated before the listener is told, so the listener sees
            // the new state.
            downloadModel.active = isChecked;
            listener.onToggle(DownloadRow.this, isChecked);
        });
    }

    public void setStatus(DlcStatus status) {
        // A null status leaves both the icon and the cancel button unchanged.
        if (status == null) {
            return;
        }

        cancelButton.setVisibility(View.INVISIBLE);

        switch (status) {
            case DLC_Status_Unknown:
                statusIcon.setImageResource(R.drawable.bullet_ball_grey);
                break;
            case DLC_Status_New:
                statusIcon.setImageResource(R.drawable.bullet_ball_red);
                break;
            case DLC_Status_Changed:
                statusIcon.setImageResource(R.drawable.bullet_ball_yellow);
                break;
            case DLC_Status_Unchanged:
                statusIcon.setImageResource(R.drawable.bullet_ball_green);
                break;
            // All three working states share the blue bullet. Any status not listed keeps the
            // previous icon.
            case DLC_Status_InProgress:
            case DLC_Status_Check:
            case DLC_Status_Binary:
                statusIcon.setImageResource(R.drawable.bullet_ball_blue);
                break;
        }
    }

    public void setText(String text) {
        checkBox.setText(text);
    }
}
