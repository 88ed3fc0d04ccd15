/*
 * Callback that receives a single Uri.
 */
package ui.callbacks;

import android.net.Uri;

public interface UriListener {
    void onUri(Uri uri);
}
