/*
 * Cancel handler tied to one DownloadCenterActivity. When the dialog is cancelled, it resets that
 * activity's upload buttons through the activity's static helper.
 */
package app.sync;

import android.content.DialogInterface;

import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;

public class DownloadCancelListener implements DialogInterface.OnCancelListener {
    public final DownloadCenterActivity activity;

    public DownloadCancelListener(DownloadCenterActivity downloadCenterActivity)
    {
        this.activity = downloadCenterActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DownloadCenterActivity.resetUploadButtonsOf(activity);
    }
}
