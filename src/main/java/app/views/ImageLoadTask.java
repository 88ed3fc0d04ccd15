/*
 * Loads an image with AppUtils.loadIcon from a URL and cache key on a worker thread, then shows it
 * in an ImageView on the current activity's UI thread. ImageZoomDialog starts it for strings that
 * parse as URLs.
 */
package app.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.util.AppUtils;

public class ImageLoadTask implements Runnable {
    public final ImageView imageView;
    public final String cacheKey;
    public final String url;

    /**
     * The dialog argument is not kept; dummy is the image URL and cache the key handed to
     * loadIcon.
     */
    public ImageLoadTask(ImageZoomDialog imageZoomDialog, String dummy, String cache, ImageView fImageView) {
        this.url = dummy;
        this.cacheKey = cache;
        this.imageView = fImageView;
    }

    @Override
    public void run() {
        final Drawable drawable =  AppUtils.loadIcon(url, cacheKey);
        ((RootViewActivity)(DashfaceApplication.instance.currentActivity)).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever loadIcon returned is shown, even when it is null, and the view is made
                // visible either way.
                imageView.setImageDrawable(drawable);
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }
}
