/*
 * Uploads one DownloadItem and reports on it through a progress notification and local broadcasts.
 * startUpload runs an UploadTask on the AsyncTask thread pool, while startUploadBlocking runs the
 * same doUpload on the calling thread; both first mark the item Working, save it and register
 * cancelReceiver, which doUpload unregisters once the request returns. The request drives
 * onProgress, which updates the notification, persists the byte count and broadcasts CHANGED. The
 * item's rowId tags every broadcast and selects which upload a cancel broadcast stops.
 */
package app.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FileManagerActivity;
import de.infonova.ifas.R;

import app.download.binary.DownloadItem;
import app.net.request.UploadRequest;
import ui.callbacks.ProgressListener;

public class UploadManager {
    public final DownloadItem uploadState;
    public final Context context;
    /**
     * When true, the upload notification is removed at the end instead of being retitled as
     * finished.
     */
    public final boolean hideNotification;
    /**
     * Set by both start methods; while null, cancelReceiver ignores cancel requests.
     */
    public UploadTask uploadTask;


    /**
     * Posts an error notification naming the item's file, with an action that opens
     * FileManagerActivity. The fixed ID makes a later error replace an earlier one, and differs
     * from ID 1 used for upload progress.
     */
    public static void showFileManagerError(Context context, DownloadItem uploadState){
        String contentTitle = context.getString(R.string.app_name);
        NotificationManager mNotifyMgr;
        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        int notifyID = 55623863;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "dashface_channel_01")
                .setContentTitle(contentTitle)
                .setContentText(context.getString(R.string.file_upload_error, uploadState.fileName))
                .setSmallIcon(R.drawable.indicator_input_error);
        Intent intent = new Intent(context, FileManagerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_menu_archive, context.getString(R.string.open_file_manager), pendingIntent);
        mBuilder.addAction(actionBuilder.build());
        notification = mBuilder.build();
        mNotifyMgr.notify(notifyID , notification);
    }

    /**
     * Working is saved before the task starts, so the item shows as busy before the STARTED
     * broadcast; THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queuing on the
     * serial default.
     */
    public void startUpload() {
        uploadState.status = DownloadItem.Status.Working;
        uploadState.save();
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver,
                new IntentFilter("UploadService.BINARY_UPLOAD_CANCEL"));
        uploadTask = new UploadTask();
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean startUploadBlocking() {
        uploadState.status = DownloadItem.Status.Working;
        uploadState.save();
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver,
                new IntentFilter("UploadService.BINARY_UPLOAD_CANCEL"));
        uploadTask = new UploadTask();
        return uploadTask.doUpload();
    }

    public UploadManager(Context context, DownloadItem uploadState, boolean hideNotification){
        this.uploadState=uploadState;
        this.context=context;
        this.hideNotification=hideNotification;
    }

    public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which only matches an item whose rowId is -1.
            long id = intent.getLongExtra("id", -1);
            if (uploadState.rowId == id&&uploadTask!=null) {
                // cancel(true) marks the task cancelled and interrupts its thread if running; the
                // task's onCancelled forwards the cancel to the request.
                uploadTask.cancel(true);
            }
        }
    };

    public class UploadTask extends AsyncTask<Void, Float, Boolean> implements ProgressListener{
        public UploadRequest uploader;

        /**
         * Runs the whole upload synchronously: posts notification 1, broadcasts STARTED, sends the
         * request with this task as progress listener, then unregisters the cancel receiver,
         * broadcasts FINISHED and removes or retitles the notification.
         */
        public Boolean doUpload(){
            final NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            Uri uri = Uri.parse(uploadState.localPath);
            int notifyID = 1;
            Intent i = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "dashface_channel_01")
                    .setContentTitle(context.getString(R.string.file_is_uploading))
                    .setContentText(uri.getLastPathSegment())
                    .setSmallIcon(R.drawable.ic_stat_av_upload);

            mBuilder.setContentIntent(pendingIntent);
            // A max of 0 shows no bar until the first onProgress call sets a max of 100.
            mBuilder.setProgress(0, 0, false);
            notification = mBuilder.build();
            mNotifyMgr.notify(notifyID , notification);
            Log.i("FOO", "Notification started");

            Intent intent = new Intent("UploadService.BINARY_UPLOAD_STARTED");
            intent.putExtra("id", uploadState.rowId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            uploader = new UploadRequest(DashfaceApplication.instance.getDataStore(), uploadState);
            // Attached before sendRequest, so progress reported during the request reaches
            // onProgress.
            uploader.progress=this;
            uploader.sendRequest();
            Object res = uploader.result;

            // Pairs with the registration in each start method; cancel broadcasts after this point
            // no longer reach the task.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelReceiver);
            Log.i("FOO", "Upload Finished");

            Intent intent2 = new Intent("UploadService.BINARY_UPLOAD_FINISHED");
            intent2.putExtra("id", uploadState.rowId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            // Both branches use ID 1, the same notification that onProgress updates.
            if(hideNotification){
                mNotifyMgr.cancel(1);
            } else{
                mBuilder.setContentTitle(context.getString(R.string.upload_finished)).setProgress(0, 0, false);
                mNotifyMgr.notify(1, mBuilder.build());
            }
            // Reports whether the request completed the upload.
            return uploadState.status == DownloadItem.Status.Completed;
        }

        @Override
        public Boolean doInBackground(Void... args) {
            return doUpload();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            if(uploader!=null) {
                uploader.cancel();
            }
        }

        /**
         * Holds the truncated percent of the last accepted update; it starts at 0, so a first
         * report of 0 is skipped.
         */
        public int lastPercent = 0;
        @Override
        public void onProgress(final float percentin, final long bytesRead, final long bytesWritten) {
            // Skips reports at or below the last truncated value: after 10.0 a repeated 10.0 is
            // skipped, but 10.4 passes because lastPercent stays 10.
            if (percentin>lastPercent) {
                lastPercent=(int) percentin;

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fresh builder each time, titled with the app name, replaces doUpload's
                // notification under the same ID 1.
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "dashface_channel_01")
                        .setContentTitle(context.getText(R.string.app_name))
                        .setContentText(context.getString(R.string.file_is_uploading))
                        .setSmallIcon(R.drawable.ic_stat_av_upload);

                // Each update runs on the uploading thread, in order and before the upload ends: the
                // notification, saving downloadedBytes and the CHANGED broadcast.
                Runnable progressUpdate = () -> {
                    int percent = (int) percentin;
                    mBuilder.setProgress(100, percent, false);
                    mNotifyMgr.notify(1, mBuilder.build());
                    // Persists bytesRead as the progress count on every accepted update.
                    uploadState.downloadedBytes = bytesRead;
                    uploadState.save();
                    Intent intent = new Intent("UploadService.BINARY_UPLOAD_CHANGED");
                    intent.putExtra("id", uploadState.rowId);
                    // The extra carries the float percent, while the notification shows its
                    // truncated int.
                    intent.putExtra("percentage", percentin);
                    intent.putExtra("down", bytesRead);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                };
                progressUpdate.run();
            }
        }

        @Override
        public void onPostExecute(Boolean result) {

        }

        @Override
        public void onDone() {

        }
    }

}
