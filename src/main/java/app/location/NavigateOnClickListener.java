/*
 * Turns a choice in a two-item dialog into a map intent for the stored address. Item 0 shows the
 * address on a map through a geo URI, and item 1 starts navigation to it. The intent is launched
 * only if some installed activity can handle it.
 */
package app.location;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class NavigateOnClickListener implements DialogInterface.OnClickListener {

    public final String url;
    public final Activity activity;

    public NavigateOnClickListener(String address, Activity activity) {
        this.url = address;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String mUrl;

        switch (i) {
            case 0:
                // For example, "Main St 1" gives "geo:0,0?q=Main St 1".
                mUrl = "geo:0,0?q=" + url;
                break;
            case 1:
                mUrl = "google.navigation:q=" + url;
                break;
            default:
                mUrl = null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        // The dialog is dismissed before the handler check, so it closes even when nothing is
        // launched.
        dialogInterface.dismiss();

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            activity.startActivity(intent);
        }
    }
}
