/*
 * Dialog for cropping a picture to a fixed target size. The constructor shrinks the picture so it
 * fits within width by height. It then centres it on a dark canvas padded to that size and shows
 * it in a crop view locked to the reduced aspect ratio. The neutral button rotates the working
 * bitmap by 90 degrees in place. OK scales the cropped area to exactly cropWidth by cropHeight and
 * hands it to the listener.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.edmodo.cropper.CropImageView;

import de.infonova.ifas.R;

public class CropDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public final CropImageView cropView;
	public Bitmap croppedBitmap;
	public int cropWidth, cropHeight;
	public final CropResultListener resultListener;
	
	public CropDialog(Context context, Bitmap picture, int width, int height, CropResultListener listener)
	{
		super(context);

		cropWidth = width;
		cropHeight = height;

		// gcd
		int gcd = width, rest = height;
		// Euclid's algorithm by repeated subtraction, so width and height must both be positive.
		// For 400 by 300: gcd goes 400 to 100, rest goes 300, 200, 100, 0, so gcd is 100 and the
		// ratio is 4:3.
		while (rest != 0)
		{
			if (gcd > rest)
				gcd -= rest;
			else
				rest -= gcd;
		}
		
		int ratioX = width/gcd;
		int ratioY = height/gcd;
		
		// Width first, then height, keeping proportions each time. For example, 800x600 into
		// 400x300 scales by 0.5 to 400x300, so the height step is skipped. The result never
		// exceeds either target side.
		if (picture.getWidth() > width)
		{
			float zoom = (float)width/picture.getWidth();
			picture = Bitmap.createScaledBitmap(picture, width, (int)(picture.getHeight()*zoom), true);
		}
		if (picture.getHeight() > height)
		{
			float zoom = (float)height/picture.getHeight();
			picture = Bitmap.createScaledBitmap(picture, (int)(picture.getWidth()*zoom), height, true);
		}
		
		croppedBitmap = picture;
	
		// Half of each leftover gap goes on each side. For example, a 200x300 picture for 400x300
		// gets diffx 100, giving a 400x300 canvas with the picture centred.
		int diffx = Math.abs((width - croppedBitmap.getWidth())/2);
		int diffy = Math.abs((height - croppedBitmap.getHeight())/2);
		
		Bitmap resultBitmap = Bitmap.createBitmap(diffx * 2 + croppedBitmap.getWidth(), diffy * 2 + croppedBitmap.getHeight(), croppedBitmap.getConfig());
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawColor(Color.rgb(56, 62, 66));
		canvas.drawBitmap(croppedBitmap, diffx, diffy, null);
		croppedBitmap = resultBitmap;
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener)null);
		setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.rotate), (OnClickListener)null);
		     
		// the rotate handler is set on the button itself so the dialog stays open
		setOnShowListener(
			new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialogInterface)
				{
					getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener((view) ->
					{
						Matrix matrix = new Matrix();

						matrix.postRotate(90);
						
						croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(),
								croppedBitmap.getHeight(), matrix, true);
	
						cropView.setImageBitmap(croppedBitmap);
					});
				}
			});
		
		resultListener = listener;

		cropView = new CropImageView(context);
		cropView.setFixedAspectRatio(true);
		
		// aspect ratio fix
		cropView.setAspectRatio(ratioX, ratioY);
		
		cropView.setImageBitmap(croppedBitmap);
		cropView.setBackgroundColor(Color.rgb(56, 62, 66));
		setView(cropView);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (resultListener != null)
		{
			// Only the OK button is registered with this listener, so any click here is a
			// confirmation. The crop is scaled to the target size even if the crop window is a
			// different size.
			Bitmap result = Bitmap.createScaledBitmap(cropView.getCroppedImage(), cropWidth, cropHeight, true);
			resultListener.onCropped(result);
		}
	}
	
	public static interface CropResultListener
	{
		public void onCropped(Bitmap cropped);
	}
}
