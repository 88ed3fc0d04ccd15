/*
 * Runnable that sets a bitmap on an image view and makes that view visible; the row passed to the
 * constructor is not kept.
 */
package app.aggregation2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class ThumbnailUpdater implements Runnable {
    private final ImageView imageView;
    private final Bitmap bitmap;

    public ThumbnailUpdater(DetailRow detailRow, ImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
