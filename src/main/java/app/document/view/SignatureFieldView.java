/*
 * Shows a signature or image field from a Base64 value and stores that value back into the model.
 * Taps go to SignatureClickListener; setImageFromBase64 is the single place that changes
 * base64Value, and clearValues writes that value out.
 */
package app.document.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

public class SignatureFieldView extends DocumentFieldView {
	public String base64Value;
	public ImageView imageView;

	public SignatureFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context, fieldModel);

		LayoutInflater.from(getContext()).inflate(R.layout.document_field_signature_image_view, this, true);
		this.imageView = (ImageView)findViewById(R.id.imageView);
		this.setOnClickListener(new SignatureClickListener(this));
		
		if(fieldModel.getSelectedValues() != null && fieldModel.getSelectedValues().size() > 0) {
			setImageFromBase64(fieldModel.getSelectedValues().get(0));
		}

		super.render();
	}
	
	@Override
	public boolean hasValue() {
		// Counts as filled when an image is set or when the field cannot be signed, so fields that
		// are not Signature type, disabled or already holding a value never report empty.
		return this.base64Value != null || !isSignable();
	}
	
	@Override
	public void clearValues() {
		super.clearValues();
		// With no image the model keeps an empty list.
		if(base64Value != null) this.fieldModel.getSelectedValues().add(base64Value); 
	}
	
	public final boolean isSignable() {
		// True only for an enabled Signature field whose selected list is null or empty.
		return this.fieldModel.getFieldType() == DocumentFieldModel.FieldType.Signature &&
																				(this.fieldModel.getSelectedValues() == null ||
																				 this.fieldModel.getSelectedValues().size() == 0) &&
																				  this.fieldModel.isEnabled();
	}
	
	public static boolean isEditable(SignatureFieldView imageView) {
		return imageView.isSignable();
	}
	
	public void setImageFromBase64(String base64) {
		byte[] imageBytes = null;
		
		try {
			imageBytes = Base64.decode(base64, Base64.DEFAULT);
		} catch(Exception e) {
			// Bad Base64 leaves the image and base64Value as they were.
			return;
		}
		
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
		options.inPurgeable = true;

		// A null bitmap still clears the image view, and base64Value is still stored below.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,options);

		if(this.imageView != null) this.imageView.setImageBitmap(bitmap);	
		this.base64Value = new String(base64);
	}
}
