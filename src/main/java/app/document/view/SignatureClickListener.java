/*
 * Handles taps on a signature field: an editable field opens ImageEditActivity for drawing,
 * otherwise an existing value is shown in a zoom dialog. The field and its current image pass
 * through application-wide fields instead of the intent.
 */
package app.document.view;

import android.content.Intent;
import android.view.View;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.ImageEditActivity;
import de.bralevel.dashface.RootViewActivity;

import app.util.AppUtils;
import app.views.ImageZoomDialog;

public class SignatureClickListener implements View.OnClickListener {
	public final SignatureFieldView owner;
	
	public SignatureClickListener(SignatureFieldView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		// Editable means a Signature field that is enabled and has no stored value.
		if(SignatureFieldView.isEditable(owner)) {
			// The owner is kept on the application object while the editor runs.
			DashfaceApplication.instance.downloadManager = this.owner;
			
			Intent intent = new Intent();
			intent.setClass(owner.getContext(), ImageEditActivity.class);
			
			// The editor is asked for an 800 by 500 image.
			intent.putExtra("ImageEditActivity.IMAGE_WIDTH", 800);
			intent.putExtra("ImageEditActivity.IMAGE_HEIGHT", 500);
			
			// May be null when nothing was drawn yet.
			DashfaceApplication.instance.pendingImageData = owner.base64Value;
			((RootViewActivity)DashfaceApplication.instance.currentActivity).startActivityForResult(intent, AppUtils.REQUEST_CODE_DEFAULT);
		}
		else if(owner.fieldModel.getSelectedValues() != null && owner.fieldModel.getSelectedValues().size() > 0) {
			ImageZoomDialog dialog = new ImageZoomDialog(owner.fieldModel.getSelectedValues().get(0));
			dialog.show(((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager(), "zoom");
		}
	}
}
