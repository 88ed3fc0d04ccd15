/*
 * Base layout for one document field: holds the field model, fills in the shared label and
 * optional icon, and applies visibility and enabled state. Subclasses inflate their own layout,
 * which must contain the label and icon ids, then call render. hasValue and clearValues form the
 * save contract: subclasses call clearValues here first, which replaces the selected list, then
 * add their current value. Icons load on a background thread, from a URL via ImageLoadTask or from
 * Base64 via ThumbnailTask.
 */
package app.document.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

import app.util.Base64Codec;
import app.views.ImageZoomDialog;

import app.util.StringHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The Default implementation for all document field values
 */
public abstract class DocumentFieldView extends LinearLayout {
	public DocumentFieldModel fieldModel;
	/**
	 * Computed once at construction; only subclasses that do not override hasValue report it.
	 */
	public boolean hasSelectedValues;
	
	public DocumentFieldView(Context context, DocumentFieldModel fieldModel) {
		super(context);
		
		this.fieldModel = fieldModel;
		this.hasSelectedValues = fieldModel.getSelectedValues() != null && fieldModel.getSelectedValues().size() > 0;
	}
	
	public void render() {
		String labelText = fieldModel.getLabel();
		// Required fields get " *" after the label.
		labelText = this.fieldModel.isRequired() ? StringHelper.append(labelText, " *") : labelText;
		TextView labelView = (TextView) this.findViewById(R.id.textView1);
		labelView.setText(labelText);
		
		if(fieldModel.isVisible() && fieldModel.getImage() != null && !fieldModel.getImage().equals("")) {
			ImageView imageView = (ImageView) this.findViewById(R.id.imageViewIcon);
			if(imageView != null) {
				try {
					// a valid URL is loaded from the network, anything else is treated as Base64 image data
					new URL(fieldModel.getImage());
					String fileName = fieldModel.getImage();
					String hashKey = "";
					try {
						// The hash becomes ImageLoadTask's cache file name, so the same URL reuses
						// the same cached icon.
						hashKey = String.valueOf(fileName.hashCode());
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					// Passed in the order ImageLoadTask's run expects: the URL as imageUrl and the
					// hash key as fileName.
					new Thread(new ImageLoadTask(this, fileName, hashKey, imageView)).start();
				} catch (MalformedURLException e) {
					try {
						byte[] iconBytes = Base64Codec.decode(fieldModel.getImage(), 0); 
								
						new Thread(new ThumbnailTask(this, iconBytes, imageView)).start();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				// The zoom dialog gets the raw image string, URL or Base64, as stored in the
				// model.
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ImageZoomDialog dialog = new ImageZoomDialog(fieldModel.getImage());
						dialog.show(((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager(), "zoom");
					}
				});
			}
		}
		
		this.setBackgroundResource(R.color.list_bg);
		
		// GONE also removes the field from the layout, unlike INVISIBLE.
		if(!fieldModel.isVisible()) this.setVisibility(GONE);
		if(!fieldModel.isEnabled()) this.setEnabled(false);
	}
	
	/**
	 * Returns whether the field has one or more selected values
	 */
	public boolean hasValue() {
		return this.hasSelectedValues;
	}
	
	/**
	 * Clears the selected values of the field
	 */
	public void clearValues() {
		// A new empty list replaces the old one, so the model ends up with only what the subclass
		// adds afterwards.
		this.fieldModel.setSelectedValues(new ArrayList<String>());
	}

	/**
	 * Get the field model associated with this field view
	 */
	public DocumentFieldModel getFieldModel() {
		return this.fieldModel;
	}
}
