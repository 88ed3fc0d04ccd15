/*
 * Runs one binary file download for a single DownloadItem on a background AsyncTask and reports it
 * three ways: item fields saved to the database, local broadcasts tagged with the item's rowId,
 * and an optional DownloadListener2. start() must be called to mark the item Working, register the
 * two cancel receivers and launch the task. The task first asks the server for file info and skips
 * the transfer when a cached copy's checksum still matches. Otherwise it fetches the file through
 * a BinaryDownloadTask that feeds progress back here, then records the outcome and unregisters the
 * receivers.
 */
package app.download.binary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FileManagerActivity;
import de.infonova.ifas.R;

import app.model.FileInfoResponse;
import app.net.request.BinaryDownloadRequest;
import app.net.request.BinaryDownloadTask;
import app.util.AppUtils;
import ui.callbacks.ProgressListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

public class DownloadController {

    /**
     * Used for broadcasts, file paths and the error notification, and it is the context the cancel
     * receivers are registered on.
     */
    public final Context context;
    /**
     * Null until start() runs; both cancel receivers check for that before cancelling.
     */
    public DownloadTask task;
    /**
     * Shared by the background task, the receivers and callers; the task mutates and saves it as
     * the download advances.
     */
    public final DownloadItem item;

    /**
     * Optional; each callback is skipped while it is null.
     */
    public DownloadListener2 listener;

    /**
     * onPreExecute and onPostExecute run on the main thread and download() runs on a pool thread;
     * when the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
     * listener then receives neither onSuccess nor onFailure.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Boolean> implements ProgressListener {
        /**
         * Created inside download() only after the file info succeeded and the cache check did not
         * return early; null before that.
         */
        public BinaryDownloadTask fetcher;

        @Override
        public void onPreExecute() {
            if (listener == null) return;
            listener.onStart();
        }

        @Override
        public void onProgress(float percentage, long down, long contentLength) {
            // Fall back to the stored length when none was reported
            if (contentLength == 0) {
                contentLength = item.contentLength;
                // Example: down 512 with a stored length of 2048 gives 25.0. If the stored length
                // is also zero, float division yields NaN or Infinity instead of throwing.
                percentage = (float) down / contentLength * 100;
            }

            // Each progress report writes the byte count to the database before anything is
            // broadcast.
            item.downloadedBytes = down;
            item.save();

            // Receivers match on the id extra to tell which item moved.
            Intent intent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_CHANGED");
            intent.putExtra("id", item.rowId);
            intent.putExtra("percentage", percentage);
            intent.putExtra("down", down);
            intent.putExtra("contentLength", contentLength);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (listener != null) listener.onProgress(percentage, down, contentLength);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // fetcher is null when cancellation arrives before download() created it.
            if (fetcher != null)
                fetcher.cancel();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return download();
        }

        @Override
        public void onDone() {

        }

        /**
         * Returns false when the file info request fails or the fetcher's result is neither
         * Boolean nor Map; true when the cached copy still matches or the fetcher answered with a
         * Boolean or Map, whatever status the item ends with.
         */
        public Boolean download() {
            boolean result = false;
            BinaryDownloadRequest request = new BinaryDownloadRequest(item);
            // Both branches send userId and the data source fields; the streaming call adds
            // downloadId, the other adds languageKey, and they post to different endpoints.
            if (request.streaming) {
                try {
                    request.params.put("userId", request.app.config.userId);
                    request.params.put("metaObjectId", request.dataSource.metaObjectId);
                    request.params.put("fieldNameData", request.dataSource.fieldNameData);
                    request.params.put("fieldNamePath", request.dataSource.fieldNamePath);
                    request.params.put("metaObjectLoadId", request.dataSource.metaObjectLoadId);
                    request.params.put("downloadId", request.dataSource.downloadId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.post(request.app.getStreamServiceUrl(), "requestDownloadStream", 0);
            } else {
                try {
                    request.params.put("userId", request.app.config.userId);
                    request.params.put("metaObjectId", request.dataSource.metaObjectId);
                    request.params.put("fieldNameData", request.dataSource.fieldNameData);
                    request.params.put("fieldNamePath", request.dataSource.fieldNamePath);
                    request.params.put("metaObjectLoadId", request.dataSource.metaObjectLoadId);
                    request.params.put("languageKey", AppUtils.getLocaleTag());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.post(request.app.config.getServiceUrl(), "smartCRM/binaryrequest", 0);
            }
            FileInfoResponse fileInfo = request.binaryResult;
            // No usable file info: release the cancel receivers and mark the item Broken before
            // reporting failure.
            if (fileInfo == null || !fileInfo.succeeded) {
                unregisterReceivers(DownloadController.this);
                item.status = DownloadItem.Status.Broken;
                item.save();
                return false;
            }

            // A cached item whose stored hash equals the server checksum needs no transfer.
            if (item.state == DownloadItem.State.Cached) {
                if (item.contentHash.equals(fileInfo.checksum)) {
                    unregisterReceivers(DownloadController.this);
                    return true;
                } else {
                    // The stale copy is removed and the item reset so it downloads again; the
                    // success path below points localPath at this same files-dir location.
                    File file = new File(context.getFilesDir() + File.separator + item.fileName);
                    try {
                        file.delete();
                    } catch (Exception ignored) {}
                    item.setState(DownloadItem.State.Downloading);
                    item.status = DownloadItem.Status.Working;
                }
            }

            // Stored before fetching, so onProgress can fall back to this size and a later hash
            // check compares against the server checksum.
            item.contentLength = fileInfo.fileSize;
            item.contentHash = fileInfo.checksum;
            item.save();

            fetcher = new BinaryDownloadTask(item);
            // Makes this task the fetcher's progress sink, routing updates through onProgress.
            fetcher.progress = this;

            Intent intent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_STARTED");
            intent.putExtra("id", item.rowId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // The result is read right after this call returns, and its type selects the branch
            // below.
            fetcher.download();
            Object fetcherResult = fetcher.result;

            // Receivers are released before the outcome is recorded, so a cancel broadcast from
            // here on no longer reaches this controller.
            unregisterReceivers(DownloadController.this);

            // A Boolean true is taken as a finished file at filesDir/fileName; false marks the
            // item Broken and posts the error notification.
            if (fetcherResult instanceof Boolean) {
                result = true;
                boolean done = (Boolean) fetcherResult;
                if (done) {
                    File file = new File(DashfaceApplication.instance.getFilesDir() + File.separator + item.fileName);
                    item.localPath = Uri.fromFile(file).getPath();
                    item.setState(DownloadItem.State.Cached);
                    item.status = DownloadItem.Status.Completed;
                } else {
                    item.setState(DownloadItem.State.Downloading);
                    item.status = DownloadItem.Status.Broken;
                    showErrorNotification(DownloadController.this, context, item);
                }

                item.save();
            } else if (fetcherResult instanceof Map) {
                result = true;
                if (fetcher.binaryResult.succeeded) {
                    Uri fileUri = AppUtils.writeBase64ToUri(item.fileName, fetcher.binaryResult.data);
                    if (fileUri == null) {
                        item.status = DownloadItem.Status.Broken;
                        showErrorNotification(DownloadController.this, context, item);
                    } else {
                        item.localPath = fileUri.getPath();
                        item.setState(DownloadItem.State.Cached);
                        item.status = DownloadItem.Status.Completed;
                    }
                    item.save();
                }
            }

            // Sent on each path that reaches here, Broken outcomes included; the two early returns
            // above send no FINISHED broadcast.
            intent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_FINISHED");
            intent.putExtra("id", item.rowId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return result;
        }

        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Without a listener, neither a callback nor the error notification happens here.
            if (listener == null) return;

            if (success) {
                listener.onSuccess(item);
            } else {
                listener.onFailure(item);
                showErrorNotification(DownloadController.this, context, item);
            }
        }
    }

    /**
     * All errors share one notification id, so a newer error replaces the one shown; its action
     * opens FileManagerActivity.
     */
    public static void showErrorNotification(DownloadController self, Context context, DownloadItem item) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, FileManagerActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, 0 );

        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_menu_archive, context.getString(R.string.open_file_manager), pendingIntent);
        Notification notification = new NotificationCompat.Builder(context, "dashface_channel_01")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.file_download_error, item.fileName))
                .setSmallIcon(R.drawable.indicator_input_error)
                .addAction(actionBuilder.build())
                .build();

        notificationManager.notify(55623862, notification);
    }

    /**
     * Cancels only when the broadcast's id equals this item's rowId; a broadcast without an id
     * yields -1, which matches only an item that never got a row id.
     */
    public final BroadcastReceiver cancelByIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long rowId = intent.getLongExtra("id", -1);
            if (item.rowId != rowId) return;
            if (task != null) task.cancel(true);
        }
    };

    /**
     * Cancels this download on any CANCEL_CURRENT_SYNC broadcast, whatever item it concerns.
     */
    public final BroadcastReceiver cancelAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (task != null) task.cancel(true);
        }
    };

    public DownloadController(Context context, DownloadItem item) {
        this.context = context;
        this.item = item;
    }

    /**
     * Called by download() before each of its returns.
     */
    public static void unregisterReceivers(DownloadController self) {
        LocalBroadcastManager.getInstance(self.context).unregisterReceiver(self.cancelByIdReceiver);
        LocalBroadcastManager.getInstance(self.context).unregisterReceiver(self.cancelAllReceiver);
    }

    /**
     * Saves the Working status and registers the cancel receivers before the task starts, so a
     * cancel broadcast during the server request reaches it. The thread pool executor lets several
     * controllers download in parallel instead of queuing on AsyncTask's serial default.
     */
    public void start() {
        item.status = DownloadItem.Status.Working;
        item.save();

        LocalBroadcastManager.getInstance(context).registerReceiver(cancelByIdReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_CANCEL"));
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelAllReceiver, new IntentFilter("CANCEL_CURRENT_SYNC"));

        task = new DownloadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
