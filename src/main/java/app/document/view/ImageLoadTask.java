/*
 * Loads a field icon from a URL on a background thread, caching the downloaded bytes in app
 * private storage. It first tries the cached file, downloads only when no bitmap came from it, and
 * always decodes from the file so both paths share the same downsampling. The result is posted to
 * the UI thread through the current RootViewActivity.
 */
package app.document.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.net.request.NetworkRequest2;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageLoadTask implements Runnable {
	public final String fileName;
	public final String imageUrl;
	public final DocumentFieldView owner;
	public final ImageView imageView;
	/**
	 * run reads imageUrl as the download address and fileName as the cache hash key.
	 */
	public ImageLoadTask(DocumentFieldView owner, String imageUrl, String fileName, ImageView imageView) {
		this.owner = owner;
		this.imageUrl = imageUrl;
		this.fileName = fileName;
		this.imageView = imageView;
	}
	
	@Override
	public void run() {
		Bitmap bitmap = null;
		// Target size of 30 dp per side in pixels, used only to choose the sample size.
		int reqWidth = AppUtils.dpToPxXdpi(30, owner.getContext());
		int reqHeight = AppUtils.dpToPxXdpi(30, owner.getContext());

		String fileName = this.imageUrl;
		String hashKey = this.fileName;
		
		DashfaceApplication.instance.getResources();
		// Cache name is icon_<hash>.png; bitmapFileName and imageCacheFileObj both point at this
		// file in the app's files dir.
		final String imageCacheFile = String.format("icon_%s.png", hashKey);
		String bitmapFileName = String.format("%s%s%s", DashfaceApplication.instance.getFilesDir(), File.separator, imageCacheFile);
		File imageCacheFileObj = DashfaceApplication.instance.getFileStreamPath(imageCacheFile);
		
		if(imageCacheFileObj.exists()) { 
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // First pass reads only the image bounds so the sample size can be picked before any
		    // pixels are decoded.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(bitmapFileName, options);

		    // Calculate inSampleSize
		    options.inSampleSize = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);

		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bitmap = BitmapFactory.decodeFile(bitmapFileName, options);
		}
		
		// Downloads only when the cache gave no bitmap and the URL is non-empty.
		if(bitmap == null && fileName != null && fileName != "" && !fileName.equals("")) {
			NetworkRequest2 thumbnailRequest = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, fileName);
			thumbnailRequest.executeWithRetry(null, 0);
			if (thumbnailRequest.body != null && thumbnailRequest.body.length > 0) {
				try {
					// MODE_PRIVATE overwrites any existing cache file.
					FileOutputStream fileOutputStream = DashfaceApplication.instance.openFileOutput(imageCacheFile, Context.MODE_PRIVATE);
					try {
						fileOutputStream.write(thumbnailRequest.body);
					} finally {
						fileOutputStream.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write deletes the partial file so a later run does not decode it as
					// cached.
					imageCacheFileObj.delete();
				}
				
			    // Decodes from the file just written rather than from the body, so a write failure
			    // leaves bitmap null.
			    final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(bitmapFileName, options);

			    // Calculate inSampleSize
			    options.inSampleSize = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);

			    // Decode bitmap with inSampleSize set
			    options.inJustDecodeBounds = false;
			    bitmap = BitmapFactory.decodeFile(bitmapFileName, options);
			}
		}
		// May be null; the view is still made visible with no bitmap.
		final Bitmap result = bitmap;
		((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}
		});
	}
}
