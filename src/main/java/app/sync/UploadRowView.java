/*
 * A LinearLayout row, inflated from download_center_upload_row, that shows one UploadRowModel with
 * a checkbox, a status icon, a progress bar and a detail line. As a ProgressListener it receives
 * progress and done calls, possibly from other threads, and posts them to the UI thread through
 * its context, so the view must be created with an Activity context. The other methods forward to
 * the widgets. The model getters need setUploadRowModel to have been called first.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.enums.DlcUpdateStatus;
import ui.callbacks.ToggleListener;
import ui.callbacks.ProgressListener;
import app.model.MetaObject;
import app.model.MetaObject2;

public class UploadRowView extends LinearLayout implements ProgressListener {

    public final TextView detailText;
    public final CheckBox checkBox;
    public final ProgressBar progressBar;
    public final ImageView icon;
    public UploadRowModel rowModel;

    public UploadRowView(Context context) {
        super(context);

        DlcUpdateStatus status = DlcUpdateStatus.DLC_Status_UP_Neutral;

        // The layout is inflated with the application instance and attached to this row, so the
        // child views are looked up inside it.
        View view = LayoutInflater.from(DashfaceApplication.instance).
                inflate(R.layout.download_center_upload_row, this, true);

        progressBar = view.findViewById(R.id.progressBar1);
        // A maximum of 100 matches percentages such as those from the object sync progress
        // broadcast.
        progressBar.setMax(100);
        icon = view.findViewById(android.R.id.icon2);
        // Starts with the grey icon, the same one setStatus shows for the neutral status.
        icon.setImageResource(R.drawable.bullet_ball_grey);
        detailText = view.findViewById(android.R.id.summary);
        checkBox = view.findViewById(R.id.checkBox);

    }

    public MetaObject2 getObjectModel() {
        return rowModel.objectModel;
    }

    public MetaObject getTemplateModel() {
        return rowModel.templateModel;
    }

    /**
     * The percentage is cut to an int, so 59.9 shows as 59; max and done are not used.
     */
    @Override
    public void onProgress(float val, long max, long done) {
        ((Activity) getContext()).runOnUiThread(() -> progressBar.setProgress((int) val));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Completion resets the bar to empty rather than leaving it full.
     */
    @Override
    public void onDone() {
        ((Activity) getContext()).runOnUiThread(() -> progressBar.setProgress(0));
    }

    public UploadRowModel getUploadRowModel() {
        return rowModel;
    }

    /**
     * Only blocks taps; setChecked can still change the checkbox state from code.
     */
    public void setCheckEnabled(boolean checkEnabled) {
        checkBox.setClickable(checkEnabled);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setDetailText(String title) {
        detailText.setText(title);
    }

    public void setOnCheckChangeListener(ToggleListener listener) {
        // The listener receives this row rather than the checkbox, so it can reach the row's
        // model.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> listener.onToggle(this, isChecked));
    }

    public void setStatus(DlcUpdateStatus status) {
        // Maps each upload status to an icon colour: neutral grey, success green, in progress
        // blue, failed red.
        switch (status) {
            case DLC_Status_UP_Neutral:
                icon.setImageResource(R.drawable.bullet_ball_grey);
                break;
            case DLC_Status_UP_Success:
                icon.setImageResource(R.drawable.bullet_ball_green);
                break;
            case DLC_Status_UP_InProgress:
                icon.setImageResource(R.drawable.bullet_ball_blue);
                break;
            case DLC_Status_UP_Failed:
                icon.setImageResource(R.drawable.bullet_ball_red);
                break;
        }
    }

    public void setText(String text) {
        checkBox.setText(text);
    }

    public void setUploadRowModel(UploadRowModel model) {
        rowModel = model;
    }
}
