/*
 * Shows one image full screen with zoom and offers it through a share menu. The image comes from
 * an EXTRA_STREAM Uri when the intent has one; otherwise the Base64 text in
 * DashfaceApplication.pendingImageData is decoded, written to a private file, and shown as a
 * bitmap. Either way imageUri ends up pointing at the image, and onCreateOptionsMenu puts that Uri
 * into the share intent.
 */
package de.bralevel.dashface;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import de.bralevel.dashface.helper.TouchImageView;
import de.infonova.ifas.R;

import app.util.AppUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FullScreenImageActivity extends AppCompatActivity {
	public ShareActionProvider shareProvider;
	public Uri imageUri;

	/**
	 * Write errors are only printed and the file Uri is returned either way. The name is
	 * AppUtils.randomString(10) plus the extension; for example, data starting with 0xFF gets
	 * .jpeg and an empty array gets .png.
	 */
	public final Uri saveImage(byte[] strings) {
		// JPEG data starts with the byte 0xFF
		String extension = strings.length > 0 && strings[0] == (byte) 0xFF ? "jpeg" : "png";
		String fileName = AppUtils.randomString(10) + "." + extension;
		try {
			FileOutputStream fos = DashfaceApplication.instance.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(strings);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return Uri.fromFile(this.getFileStreamPath(fileName));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's configured locale after any configuration change, creating the data
		// store if none exists.
		DashfaceApplication.instance.getDataStore().config.applyLocale();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.full_screen_image);

		Bitmap bitmap = null;
		TouchImageView imageView = (TouchImageView) this.findViewById(R.id.fullscreen_image);
		Uri fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		if (fileUri != null) {
			imageView.setImageURI(fileUri);
			this.imageUri = fileUri;
		} else {
			// If the Base64 text cannot be decoded, onCreate returns before the zoom setup, so the
			// view stays empty and imageUri stays null.
			try {
				byte[] decodedString = Base64.decode(DashfaceApplication.instance.pendingImageData, Base64.DEFAULT);
				this.imageUri = saveImage(decodedString);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 16 KiB scratch buffer for decoding.
				options.inTempStorage = new byte[16 * 1024];
				options.inInputShareable = true;
				bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
			} catch (Exception e) {
				return;
			}

			if (imageView != null)
				imageView.setImageBitmap(bitmap);
		}

		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		// Zoom is bounded between half size and ten times.
		imageView.setMaxZoom(10f);
		imageView.setMinZoom(0.5f);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_menu, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_item_share);

		this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		// imageUri is set in onCreate, which runs before the options menu is created, so the share
		// intent carries the image being shown.
		shareIntent.putExtra(Intent.EXTRA_STREAM, this.imageUri);

		if (this.shareProvider != null)
			this.shareProvider.setShareIntent(shareIntent);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
