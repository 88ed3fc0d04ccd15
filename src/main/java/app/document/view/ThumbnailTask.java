/*
 * Decodes icon bytes on a background thread, scales wide images down to 150 pixels wide, and posts
 * the result to the image view on the UI thread.
 */
package app.document.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class ThumbnailTask implements Runnable {
	public final ImageView imageView;
	public final byte[] imageBytes;
	public ThumbnailTask(DocumentFieldView owner, byte[] imageBytes, ImageView imageView) {
		this.imageBytes = imageBytes;
		this.imageView = imageView;
	}
	
	@Override
	public void run() {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
		options.inPurgeable = true;

		final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		// Bytes that do not decode leave the view unchanged.
		if (bitmap == null) {
			return;
		}
		
		// Width is capped at 150 and height scaled to keep the ratio: 600 by 400 becomes 150 by
		// (150/600)*400 = 100; narrower images are used as they are.
		final Bitmap result = 
				bitmap.getWidth() <= 150 ? bitmap : 
				bitmap.getWidth() > 150 ? 
						Bitmap.createScaledBitmap(
						bitmap, 
						150, (int)(((double)150 / (double)bitmap.getWidth()) * bitmap.getHeight()), true) : null; 

		((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}
		});
	}
}
