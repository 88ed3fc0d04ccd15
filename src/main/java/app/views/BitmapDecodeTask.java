/*
 * Decodes an image from raw bytes on a worker thread and shows it in the given ImageView on the
 * current activity's UI thread. Images wider than 1024 pixels are scaled down first.
 * ImageZoomDialog starts it for image strings that are not URLs.
 */
package app.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class BitmapDecodeTask implements Runnable {
    public final ImageView imageView;
    public final byte[] imageBytes;

    /**
     * The dialog argument is not stored; only the bytes and the target view are kept.
     */
    public BitmapDecodeTask(ImageZoomDialog imageZoomDialog, byte[] imageAsBytes, ImageView fImageView) {
        this.imageBytes = imageAsBytes;
        this.imageView = fImageView;
    }

    @Override
    public void run() {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // 16 KB scratch buffer that the decoder uses while reading the bytes.
        op.inTempStorage = new byte[16 * 1024];
        op.inPurgeable = true;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, op);
        // Bytes that cannot be decoded leave the ImageView unchanged and hidden as it was.
        if (bitmap == null) {
            return;
        }
        Bitmap resized = null;
        // Images wider than 1024 pixels are scaled down keeping the aspect ratio
        if (bitmap.getWidth() > 1024) {
            // Example: a 2048x1536 image gives a factor of 0.5 and is scaled to 1024x768.
            double scaleFactor = 1024.0 / bitmap.getWidth();
            double height = scaleFactor * bitmap.getHeight();
            resized = Bitmap.createScaledBitmap(bitmap, 1024, (int) height, true);
        }

        final Bitmap bitmapUsed = (bitmap.getWidth() > 1024) ? resized : bitmap;
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmapUsed);
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }
}
