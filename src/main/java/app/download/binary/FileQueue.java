/*
 * Walks every template row over every group. Each template is cloned, its source path, file name
 * and title are filled from the group's data fields, and its download is started. Entries whose
 * source value parses to a URI with scheme and host go to the system download queue, and the walk
 * continues at once. All other entries become a DownloadItem run by a DownloadController, whose
 * TransferListener calls advance again on success or failure. groupIndex and itemIndex form the
 * cursor; one advance call starts the walk, and reset on the callback signals the end.
 */
package app.download.binary;

import android.net.Uri;

import de.bralevel.dashface.DashfaceApplication;

import app.aggregation2.BinaryDetailRow;
import app.model.DataRepository;
import app.model.MetaObject2;
import app.model.enums.CacheState;
import app.util.AppUtils;
import ui.callbacks.Resettable;

import java.util.List;
import java.util.UUID;

public class FileQueue {
    public List<MetaObject2> groups;
    public List<BinaryDetailRow> items;
    public int groupIndex = 0;
    /**
     * Starts at -1 so that the first advance lands on item 0 of group 0.
     */
    public int itemIndex = -1;
    public Resettable callback;

    public FileQueue(List<BinaryDetailRow> items, List<MetaObject2> groups) {
        this.items = items;
        this.groups = groups;
    }

    public final void advance() {
        itemIndex++;
        // Wraps to the next group after the last template. For example, with 2 items, index 2
        // becomes 0 and groupIndex goes up by one. items must be non-empty while groups remain,
        // since get(0) follows.
        if (itemIndex >= items.size()) {
            itemIndex = 0;
            groupIndex++;
        }

        if (groupIndex < groups.size()) {
            MetaObject2 group = groups.get(groupIndex);
            BinaryDetailRow template = items.get(itemIndex);

            BinaryDetailRow item;
            try {
                // Cloning gives each group its own row and leaves the template unchanged; if
                // cloning fails, this pair is skipped by recursing to the next one.
                item = (BinaryDetailRow) template.clone();
            } catch (CloneNotSupportedException ce) {
                advance();
                return;
            }
            item.setLoadImmediately(true);
            item.setFileState(CacheState.NONE);

            if (item.getSourcePathField() != null && item.getSourcePathField().length() > 0) {
                // Braces are stripped, so {field} names a key in the group's data fields. The path
                // value is set without a containsKey check, unlike file name and title, which keep
                // their template text when the key is absent.
                String fieldname = item.getSourcePathField().replace("{", "").replace("}", "");
                String value = group.dataFields.get(fieldname);
                item.setSourcePathFieldValue(value);
            }

            if (item.getFileName() != null && item.getFileName().length() > 0) {
                String fieldname = item.getFileName().replace("{", "").replace("}", "");
                if (group.dataFields.containsKey(fieldname))
                    item.setFileName(group.dataFields.get(fieldname));
            }

            if (item.getTitle() != null && item.getTitle().length() > 0) {
                String fieldname = item.getTitle().replace("{", "").replace("}", "");
                if (group.dataFields.containsKey(fieldname))
                    item.setTitle(group.dataFields.get(fieldname));
            }

            Uri uri = null;
            try {
                // If parsing throws, uri stays null and the entry takes the DownloadController
                // branch.
                uri = Uri.parse(item.getSourcePathFieldValue());
            } catch (Exception e) {
                // Todo: Exception
            }

            item.setFileState(CacheState.DOWNLOADING);
            if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
                item.setDownloadID(AppUtils.enqueueDownload(DashfaceApplication.instance, item.getSourcePathFieldValue(),
                    item.getTitle(), item.getFileName(), false));
                item.pollDownloadStatus();
                // The system download queue goes on by itself, so this queue moves to the next item.
                advance();
            } else {
                DownloadItem result = new DownloadItem();
                result.metaObjectId = group.metaObjectId;
                result.init(item, group);

                // When checkCache returns false, the item is marked as downloading with a fresh
                // random id and saved before the controller starts.
                if (!result.checkCache()) {
                    result.setState(DownloadItem.State.Downloading);
                    result.status = DownloadItem.Status.Working;
                    result.downloadId = UUID.randomUUID().toString();
                    result.save();
                }

                DownloadController controller = new DownloadController(DataRepository.instance.context, result);
                // The listener's success and failure callbacks call advance, so in this branch the
                // walk continues asynchronously.
                controller.listener = new TransferListener(this);
                controller.start();
            }
        } else {
            // Past the last group, completion is reported through reset if a callback is set.
            if (callback != null)
                callback.reset();
        }
    }
}
