/*
 * Reports a checked state change from either a download row or an upload row.
 */
package ui.callbacks;

import app.sync.DownloadRow;
import app.sync.UploadRowView;

public interface ToggleListener {

    void onToggle(DownloadRow download, boolean isChecked);
    void onToggle(UploadRowView uploadRow, boolean isChecked);

}
