/*
 * A list row view that shows a title, a detail text, an optional leading icon, a trailing
 * accessory icon and an add/delete action icon. bindFields copies a key-value map into the fields,
 * picks a layout from the style, the separator flag and the device type, and inflates it either
 * synchronously or with AsyncLayoutInflater. Either way bindViews then finds the child views and
 * pushes text, alignment, accessory and icons into them. Completion is reported through
 * inflateCallback or the inflateFinished flag. setEditingStyle switches between edit and view
 * appearance, and the barcode and RS232 accessories install click handlers that start a scan or a
 * serial command send.
 */
package app.aggregation2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.model.enums.SyncState;
import app.model.enums.ActionType;
import app.model.enums.CellAccessory;
import app.model.enums.RecordChange;
import app.model.enums.CellStyle;
import app.model.enums.TextAlignment;
import app.offline.files.FileLinkResolver;
import app.util.Base64Codec;
import app.util.Rs232Sender;
import app.util.ThemeUtils;
import app.util.AppUtils;
import ui.callbacks.ScanResultListener;
import ui.callbacks.TextListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class TextDetailCell extends DetailRow implements ScanResultListener
{
	/**
	 * inflateCallback and inflateFinished form a handshake. If a callback is registered before
	 * bindViews ends, bindViews calls it. Otherwise bindViews sets inflateFinished, and a later
	 * setInflateFinishedCallback calls the callback at once.
	 */
	public RowCallback inflateCallback;
	public boolean inflateFinished;

	public CellStyle style;

	public String text;
	public String detailText;

	public boolean canDelete;
	/**
	 * 0 means read-only and 1 means editable in setEditingStyle; any other value leaves colors and
	 * enabled state untouched. The barcode and RS232 click handlers act only when this is 1.
	 */
	public int editable;

	/**
	 * INSERT for ADD rows and DELETE for deletable rows while editing, NONE outside edit mode.
	 */
	public RecordChange editingStyle;
	public CellAccessory accessoryType = CellAccessory.NONE;
	public CellAccessory editingAccessoryType;

	public ActionType rowAction;

	public String detailTextColor;
	public app.model.enums.TextAlignment detailTextAlignment;
	public String separator;
	/**
	 * When 1 and separator is non-empty, setText and setDetailText split or break on the
	 * separator, and a DEFAULT-style row uses the subtitle layout.
	 */
	public int breakOnSeparator;
	/**
	 * A value above 0 fixes the detail line count and, for SUBTITLE rows with a title, limits the
	 * title to one line; 0 keeps the layout's defaults.
	 */
	public int numberOfDetailTextLines;
	/**
	 * Like rowIcon, either a file tag or network URL that is loaded in the background, or base64
	 * image data that is decoded directly.
	 */
	public String actionIcon;

	public boolean geolocation;
	public boolean barcodeCell;
	public boolean barcodeScanReadonly;

	public boolean rs232Cell;
	public String rs232DeviceCommands;
	public SyncState rs232InformationLevel;

	/**
	 * Receives the raw contents of each barcode scan delivered to this row.
	 */
	public TextListener detailTextDelegate;
	public TextView titleView;
	public TextView detailTextView;

	public String rowIcon;

	/**
	 * Loads a byte array as bitmap into the given image view.
	 */
	public static void setBitmapToView(byte[] bArray, final ImageView trailingView)
	{
		// The 16 KiB temporary buffer is reused by the decoder. Bytes that do not decode to an
		// image give null and end the method without touching the view.
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inTempStorage = new byte[16 * 1024];
		options.inPurgeable = true;

		Bitmap img = BitmapFactory.decodeByteArray(bArray, 0, bArray.length, options);

		if (img == null)
			return;

		Bitmap scaledImg = null;

		// Only images wider than 150 px are scaled, to width 150 keeping the aspect ratio: 600x400
		// gives 150.0 / 600 * 400 = 100, so 150x100.
		if(img.getWidth() > 150)
		{
			int neededHeigth = (int)(150.0 / img.getWidth() * img.getHeight());

			scaledImg = Bitmap.createScaledBitmap(img, 150, neededHeigth, true);
		}

		// Use scaled image if image is bigger than our needed size.
		final Bitmap setImg = img.getWidth() > 150 ? scaledImg : img;
		((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(() ->
		{
			trailingView.setImageBitmap(setImg);
			trailingView.setVisibility(VISIBLE);
		});
	}

	@Override
	public void bindFields(Map<String, Object> obj)
	{
		// A null map changes nothing and inflates no layout.
		if (obj == null) return;

		Object so = obj.get("style");
		// Enum fields arrive as ordinals, so 0 selects the first constant and a number past the
		// last constant throws ArrayIndexOutOfBoundsException.
		if (so != null) this.style = CellStyle.values()[((Number)so).intValue()];

		so = obj.get("numberOfDetailTextLines");
		if (so != null) this.numberOfDetailTextLines = ((Number)so).intValue();

		so = obj.get("accessoryType");
		if (so != null) this.accessoryType = CellAccessory.values()[((Number)so).intValue()];

		so = obj.get("breakOnSeperator");
		if (so != null) this.breakOnSeparator = ((Number)so).intValue();

		so = obj.get("seperator");
		if (so != null) this.separator = (String)so;

		so = obj.get("text");
		if (so != null) this.text = (String)so;

		so = obj.get("detailText");
		// The two-character sequence backslash-n in the stored text becomes a real line break.
		if (so != null) this.detailText = ((String)so).replace("\\n", "\n");

		so = obj.get("editable");
		if (so != null) this.editable = ((Number)so).intValue();

		so = obj.get("detailTextAlignment");
		// Unlike most keys, a missing alignment is not left as it was but reset to RIGHT;
		// rs232InformationLevel likewise resets to NOTHING.
		this.detailTextAlignment = so != null ? app.model.enums.TextAlignment.values()[((Number)so).intValue()] : app.model.enums.TextAlignment.RIGHT;

		so = obj.get("isGeoLocationCell");
		if (so != null) this.geolocation = ((Number)so).intValue() == 1;

		so = obj.get("isBarcodeCell");
		if (so != null) this.setBarcodeCell(((Number)so).intValue() == 1);

		so = obj.get("barCodeScanReadonly");
		if (so != null) this.setBarcodeScanReadonly(((Number)so).intValue() == 1);

		so = obj.get("rowId");
		if (so != null) this.rowId = (String)so;

		so = obj.get("rowIcon");
		if (so != null) this.rowIcon = (String)so;

		so = obj.get("actionIcon");
		if (so != null) this.actionIcon = (String)so;

		so = obj.get("isRS232Cell");
		if (so != null) this.rs232Cell = ((Number)so).intValue() == 1;

		so = obj.get("rs232DeviceCommands");
		if (so != null) this.rs232DeviceCommands = (String)so;

		so = obj.get("rs232InformationLevel");
		this.rs232InformationLevel = so != null ? SyncState.values()[((Number)so).intValue()] : SyncState.NOTHING;

		// In the synchronous path bindViews runs right after this, so its rowAction checks see
		// NONE; a later setRowAction applies the action's accessory.
		this.rowAction = ActionType.NONE;

		// inflateAsync comes from the superclass. AsyncLayoutInflater builds the view off the main
		// thread and calls the listener on the UI thread; the inflated view is not yet attached,
		// so the listener adds it before binding.
		if (this.inflateAsync == true) {
			AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(DashfaceApplication.instance);
			AsyncLayoutInflater.OnInflateFinishedListener inflateListener = (inflatedView, resid, parent) -> {
				this.addView(inflatedView);
				this.bindViews(inflatedView);
			};

			int id = -1;

			// DEFAULT with breakOnSeparator 1 uses the subtitle layout so the split text has title
			// and detail lines. VALUE1 and VALUE2 have phone-specific layouts. A style matching no
			// case leaves id at -1 and nothing is inflated.
			switch (style)
			{
				case DEFAULT:
					if (this.breakOnSeparator == 1)
					{
						asyncLayoutInflater.inflate(R.layout.text_detail_row_subtitle, this, inflateListener);
						return;
					}
					else
					{
						id = R.layout.text_detail_row_default;
						break;
					}
				case VALUE1:
					if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.PHONE)
						id = R.layout.text_detail_row_value1_phone;
					else
						id = R.layout.text_detail_row_value1;
					break;
				case VALUE2:
					if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.PHONE)
						id = R.layout.text_detail_row_value2_phone;
					else
						id = R.layout.text_detail_row_value2;
					break;
				case SUBTITLE:
					id = R.layout.text_detail_row_subtitle;
					break;
			}

			if (id >= 0)
				asyncLayoutInflater.inflate(id, this, inflateListener);
		}
		else {
			// With attachToRoot true, inflate returns this row itself, so bindViews searches the
			// whole row for its child views.
			LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.instance);
			View view = null;

			switch (this.style) {
				case DEFAULT:
					if (this.breakOnSeparator == 1) {
						view = inflater.inflate(R.layout.text_detail_row_subtitle, this, true);
					} else {
						view = inflater.inflate(R.layout.text_detail_row_default, this, true);
					}
					break;
				case VALUE1:
					if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.PHONE)
						view = inflater.inflate(R.layout.text_detail_row_value1_phone, this, true);
					else
						view = inflater.inflate(R.layout.text_detail_row_value1, this, true);
					break;
				case VALUE2:
					if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.PHONE)
						view = inflater.inflate(R.layout.text_detail_row_value2_phone, this, true);
					else
						view = inflater.inflate(R.layout.text_detail_row_value2, this, true);
					break;
				case SUBTITLE:
					view = inflater.inflate(R.layout.text_detail_row_subtitle, this, true);
					break;
			}

			if (view != null)
				this.bindViews(view);
		}
	}
	
	public void bindViews(View view)
	{
		// Layouts must use the framework ids title, summary, icon1 and icon2. titleView and
		// detailTextView are used below without null checks, so the title and summary views must
		// exist.
		this.titleView = view.findViewById(android.R.id.title);
		this.detailTextView = view.findViewById(android.R.id.summary);
		this.secondaryView = view.findViewById(android.R.id.icon1);
		this.trailingView = view.findViewById(android.R.id.icon2);

		String title = this.text != null ? this.text : "";

		// In split mode on a DEFAULT row, setText fills both title and detail from the one
		// combined text; calling setDetailText as well would overwrite the split detail.
		if (this.breakOnSeparator == 1 && this.style == CellStyle.DEFAULT)
			setText(title);
		else {
			this.setText(title);
			this.setDetailText(detailText);
		}

		if (title.length() != 0 && this.style == CellStyle.SUBTITLE && numberOfDetailTextLines > 0)
			this.titleView.setLines(1);

		// A title that is empty or only whitespace counts as blank.
		boolean blankTitle = true;
		for (int i = 0; i < title.length(); i++) {
			if (!Character.isWhitespace(title.charAt(i))) {
				blankTitle = false;
				break;
			}
		}

		// A VALUE1 row with a blank title hides the title with GONE, which frees its space for the
		// detail text.
		if (blankTitle && this.style == CellStyle.VALUE1)
			this.titleView.setVisibility(GONE);

		if (this.numberOfDetailTextLines > 0)
			this.detailTextView.setLines(this.numberOfDetailTextLines);

		switch (this.detailTextAlignment)
		{
			case LEFT:
				this.detailTextView.setGravity(Gravity.LEFT);
				break;
			case CENTER:
				this.detailTextView.setGravity(Gravity.CENTER);
				break;
			case RIGHT:
				this.detailTextView.setGravity(Gravity.RIGHT);
				break;
		}

		// setAccessoryType stores the type even when trailingView was null, so calling it again
		// now applies the stored accessory to the new view.
		this.setAccessoryType(this.accessoryType);

		// Each later check overrides the disclosure indicator, so MAIL, INET, CALL and GEOLOCATION
		// end with their own icon. Unlike setRowAction, CALL here does not check whether a dialer
		// exists.
		if (this.rowAction == ActionType.MAIL || this.rowAction == ActionType.INET || this.rowAction == ActionType.CALL || this.rowAction == ActionType.GEOLOCATION)
			this.setAccessoryType(CellAccessory.DISCLOSURE_INDICATOR);

		if (this.rowAction == ActionType.GEOLOCATION)
			this.setAccessoryType(CellAccessory.LOCATION);

		if (this.rowAction == ActionType.CALL)
			this.setAccessoryType(CellAccessory.CALL);

		if (this.rowAction == ActionType.INET)
			this.setAccessoryType(CellAccessory.INET);

		if (this.rowAction == ActionType.MAIL)
			this.setAccessoryType(CellAccessory.MAIL);

		// A file tag or network URL goes to loadThumbnail; any other string is taken as base64
		// image data, and a decode failure is only printed.
		if (this.rowIcon != null && !this.rowIcon.isEmpty()) {
			if (FileLinkResolver.containsFileTag(this.rowIcon) || URLUtil.isNetworkUrl(this.rowIcon)) {
				loadThumbnail(this.rowIcon);
			} else {
				try {
					byte[] imageBytes = Base64Codec.loadBytes(this.rowIcon, android.util.Base64.DEFAULT);
					setImageBytes(imageBytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The action icon is drawn into trailingView, so it replaces the accessory image set above
		// once loaded. Base64 data is decoded here, but turned into a bitmap on a new thread.
		if (actionIcon != null && !actionIcon.isEmpty())
		{
			if (FileLinkResolver.containsFileTag(actionIcon) || URLUtil.isNetworkUrl(actionIcon)) {
				loadImageAsync(actionIcon);
			} else {
				try {
					byte[] bArray = Base64Codec.loadBytes(actionIcon, android.util.Base64.DEFAULT);
					final ImageView trailingView = this.trailingView;
					if (trailingView != null) {
						new Thread(() -> {
							setBitmapToView(bArray, trailingView);
						}).start();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// With a registered callback inflateFinished stays false; the flag is only needed for a
		// callback that comes later.
		if (this.inflateCallback != null) {
			this.inflateCallback.onTriggered();
		} else {
			this.inflateFinished = true;
		}
	}
	
	@Override
	public void setEditingStyle(boolean willEdit)
	{
		// Required rows get " *" appended on entering edit mode and removed on leaving it: "Name"
		// becomes "Name *" and back to "Name". A title already ending in "*" is not marked again.
		if (this.required)
		{
			if (willEdit && !getText().endsWith("*"))
				setText(String.format("%s *", getText()));
			else if (!willEdit && getText().endsWith(" *"))
				setText(getText().substring(0, getText().length() - 2));
		}

		// thumbnailView is looked up lazily by id, as in setCanDelete, since it is not set by
		// bindViews.
		if (this.thumbnailView == null) this.thumbnailView = this.findViewById(R.id.rowActionIcon);

		// The branches are exclusive in this order: ADD first, then deletable, then read-only (0),
		// then editable (1).
		if (willEdit)
		{
			if (this.rowAction == ActionType.ADD)
			{
				this.editingStyle = RecordChange.INSERT;

				if (this.thumbnailView != null) {
					this.thumbnailView.setMinimumWidth(0);
					this.thumbnailView.setImageResource(R.drawable.create_contact);
					this.thumbnailView.setVisibility(VISIBLE);
				}
			}

			else if (this.canDelete)
			{
				this.editingStyle = RecordChange.DELETE;
				if (this.thumbnailView != null) {
					this.thumbnailView.setImageResource(android.R.drawable.ic_delete);
					this.thumbnailView.setMinimumWidth(0);
					this.thumbnailView.setVisibility(VISIBLE);
				}
			}

			else if (this.editable == 0)
			{
				// An explicit background set earlier is kept; only a row whose getBackgroundColor
				// returns null gets the read-only background.
				if (this.getBackgroundColor() == null)
					this.setBackgroundColor(getResources().getColor(R.color.color_background_readonly));

				this.titleView.setEnabled(false);
				this.detailTextView.setEnabled(false);
				// Read-only rows get disabled views and grey text (RGB 132,132,132);
				// setEditingStyle's final steps reapply any stored title and detail colors over
				// it.
				this.titleView.setTextColor(Color.argb(255, 132, 132, 132));
				this.detailTextView.setTextColor(Color.argb(255, 132, 132, 132));
			}

			else if (this.editable == 1) {
				if (this.getBackgroundColor() == null)
					this.setBackgroundColor(0);

				this.titleView.setTextColor(ThemeUtils.getTextColor());
				this.titleView.setEnabled(true);
				this.detailTextView.setEnabled(true);
			}

			// Barcode and RS232 accessories show only in edit mode. RS232 is applied second, so it
			// wins when both flags are set.
			if (this.barcodeCell)
				this.setAccessoryType(CellAccessory.BARCODE);

			if (this.rs232Cell)
				this.setAccessoryType(CellAccessory.RS232);
		}
		else
		{
			// Leaving edit mode re-enables both views, restores the theme text color and hides the
			// action icon.
			if (this.getBackgroundColor() == null)
				this.setBackgroundColor(0);

			this.titleView.setEnabled(true);
			this.detailTextView.setEnabled(true);

			this.titleView.setTextAppearance(DashfaceApplication.instance, android.R.attr.textAppearanceMediumInverse);
			this.titleView.setTextColor(ThemeUtils.getTextColor());

			this.editingStyle = RecordChange.NONE;

			// The leading icon view stays visible only when the row has its own rowIcon.
			if (this.secondaryView != null && (this.rowIcon == null || this.rowIcon.equals("")))
				this.secondaryView.setVisibility(View.GONE);

			if (this.thumbnailView != null) this.thumbnailView.setVisibility(View.GONE);
		}

		// Restore the previous color.
		if (this.attachmentName != null)
			this.setTextColor(this.attachmentName);

		// Reapplied last because the edit branch may have turned the detail text grey.
		if (this.detailTextColor != null)
			this.setDetailTextColor(this.detailTextColor);
	}

	/**
	 * Inflates Text Detail Row from XML.
	 */
	public void inflateRow(CellStyle style, ViewGroup parent)
	{
		// Inflates into the given parent without the phone or split variants and sets no text; the
		// child view fields are only updated when a layout was inflated.
		this.style = style;

		LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.instance);
		View view = null;

		switch (this.style)
		{
			case DEFAULT:
				view = inflater.inflate(R.layout.text_detail_row_default, parent, true);
				break;
			case VALUE1:
				view = inflater.inflate(R.layout.text_detail_row_value1, parent, true);
				break;
			case VALUE2:
				view = inflater.inflate(R.layout.text_detail_row_value2, parent, true);
				break;
			case SUBTITLE:
				view = inflater.inflate(R.layout.text_detail_row_subtitle, parent, true);
				break;
		}

		if (view != null)
		{
			this.titleView = view.findViewById(android.R.id.title);
			this.detailTextView = view.findViewById(android.R.id.summary);
			this.secondaryView = view.findViewById(android.R.id.icon1);
			this.trailingView = view.findViewById(android.R.id.icon2);
		}
	}
	
	private void setBarcodeCell(boolean isBarcodeCell)
	{
		this.barcodeCell = isBarcodeCell;
	}

	private void setBarcodeScanReadonly(boolean isBarcodeCellReadonly)
	{
		this.barcodeScanReadonly = isBarcodeCellReadonly;
	}
	
	@Override
	public void onScanResult(IntentResult scanResult)
	{
		// The scanned contents go through setDetailText, so separators become line breaks in the
		// view, while the delegate gets the unchanged contents.
		this.setDetailText(scanResult.getContents());
		
		if (this.detailTextDelegate != null) this.detailTextDelegate.onText(this, scanResult.getContents());
	}

	@Override
	public boolean allowsEdit(boolean changeToEditStyle)
	{
		// ADD and EDIT rows refuse editing unless the call is for switching to edit style; every
		// other row allows it.
		if (!changeToEditStyle)
			if (this.rowAction != null && (this.rowAction == ActionType.ADD || this.rowAction == ActionType.EDIT))
				return false;

		return true;
	}

	public void loadImageAsync(String imageId)
	{
		final ImageView trailingView = this.trailingView;
		// The id's hash code, as a decimal string, is passed to AppUtils.loadIcon as its second
		// argument; a null imageId makes hashCode throw and leaves the string empty.
		String sid = "";

		try {
			sid = String.valueOf(imageId.hashCode());
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String fsid = sid;
		final String fimgId = imageId;

		// With no trailingView nothing is loaded; otherwise loading runs on a new thread.
		if (trailingView != null) {
			new Thread(() -> {
				BitmapDrawable icon = (BitmapDrawable) AppUtils.loadIcon(fimgId, fsid, false);
				// The icon is shown only if it has a bitmap with positive width; otherwise the
				// trailing view is hidden through its own post queue.
				if (icon != null && icon.getBitmap() != null && icon.getBitmap().getWidth() > 0) {
					((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {
						trailingView.setImageDrawable(icon);
						trailingView.setVisibility(VISIBLE);
					});
				} else {
					trailingView.post(() -> trailingView.setVisibility(GONE));
				}
			}).start();
		}
	}

	//<editor-fold desc="Accessors">
	@Override
	public CellAccessory getAccessoryType()
	{
		return this.accessoryType;
	}

	public ImageView getAccessoryView()
	{
		return this.trailingView;
	}

	public String getActionIcon()
	{
		return this.actionIcon;
	}

	public int getBreakOnSeparator()
	{
		return this.breakOnSeparator;
	}

	public boolean getCanDelete()
	{
		return this.canDelete;
	}

	public String getDetailText()
	{
		return this.detailText;
	}

	public app.model.enums.TextAlignment getDetailTextAlignment()
	{
		return this.detailTextAlignment;
	}

	public TextListener getDetailTextChangeDelegate()
	{
		return this.detailTextDelegate;
	}

	public int getEditable()
	{
		return this.editable;
	}

	public CellAccessory getEditingAccessoryType()
	{
		return this.editingAccessoryType;
	}

	public RecordChange getEditingStyle()
	{
		return this.editingStyle;
	}

	public ImageView getIcon1()
	{
		return this.secondaryView;
	}

	public int getNumberOfDetailTextLines()
	{
		return this.numberOfDetailTextLines;
	}

	public ActionType getRowAction()
	{
		return this.rowAction;
	}

	public String getRowIcon()
	{
		return this.rowIcon;
	}

	public String getRs232DeviceCommands()
	{
		return this.rs232DeviceCommands;
	}

	public SyncState getRs232InformationLevel()
	{
		return this.rs232InformationLevel;
	}

	public String getSeparator()
	{
		return this.separator;
	}

	public CellStyle getStyle()
	{
		return this.style;
	}

	public String getText()
	{
		// A null title is replaced by "" and stored, so callers such as setEditingStyle can use
		// string methods on the result.
		if (this.text == null) this.text = "";

		return this.text;
	}
	//</editor-fold>

	//<editor-fold desc="Mutators">
	@Override
	public void setAccessoryType(CellAccessory accessoryType)
	{
		// The type is stored first so bindViews can apply it once trailingView exists.
		this.accessoryType = accessoryType;
		if (this.trailingView == null)
			return;

		switch(accessoryType)
		{
			case NONE:
				// Resource 0 clears the image; INVISIBLE keeps the icon's space in the layout.
				this.trailingView.setImageResource(0);
				this.trailingView.setVisibility(INVISIBLE);
				break;

			case DISCLOSURE_INDICATOR:
			case DETAIL_DISCLOSURE_BUTTON:
				this.trailingView.setImageResource(R.drawable.navigation_next_item);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case CHECKMARK:
				this.trailingView.setImageResource(R.drawable.ic_checkmark);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case BARCODE:
				this.trailingView.setImageResource(R.drawable.barcode_icon);
				this.trailingView.setVisibility(VISIBLE);
				// The click handler acts only on editable rows or when read-only scanning is
				// allowed, and asks for confirmation first. The row registers itself as the
				// activity's barcodeResultHandler before the scan starts, so its onScanResult
				// receives the result.
				this.trailingView.setOnClickListener(v -> {
					if (getEditable() == 1 || barcodeScanReadonly) {
						AlertDialog.Builder dialog = new AlertDialog.Builder((RootViewActivity)DashfaceApplication.instance.currentActivity);
						dialog.setCancelable(false)
								.setPositiveButton(R.string.scan_barcode, (dialogInterface, i) -> {
									((RootViewActivity)DashfaceApplication.instance.currentActivity).barcodeResultHandler = this;
									new IntentIntegrator((RootViewActivity)DashfaceApplication.instance.currentActivity).initiateScan();
								})
								.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
									dialogInterface.cancel();
								});
						AlertDialog alert = dialog.create();
						alert.show();
					}
				});
				break;

			case ACCEPT:
				this.trailingView.setImageResource(R.drawable.navigation_accept);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case HELP:
				this.trailingView.setImageResource(R.drawable.action_help);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case REFRESH:
				this.trailingView.setImageResource(R.drawable.navigation_refresh);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case REMOVE:
				this.trailingView.setImageResource(R.drawable.content_remove);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case LOCATION:
				this.trailingView.setImageResource(R.drawable.location_place);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case CALL:
				this.trailingView.setImageResource(R.drawable.device_access_call);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case MAIL:
				this.trailingView.setImageResource(R.drawable.content_email_dark);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case INET:
				this.trailingView.setImageResource(R.drawable.location_web_site);
				this.trailingView.setVisibility(VISIBLE);
				break;

			case RS232:
				this.trailingView.setImageResource(R.drawable.rs232_icon);
				this.trailingView.setVisibility(VISIBLE);
				this.trailingView.setOnClickListener(v -> {
					// USB host support is checked on each click; without it a dialog tells the
					// user the feature is missing.
					boolean rs232Supported = DashfaceApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
					if (rs232Supported)
					{
						if (getEditable() == 1) // Nur im Edit modus ausführen.
						{
							Rs232Sender sender = new Rs232Sender(this);
							ArrayList<String> comm = new ArrayList<>();
							// rs232DeviceCommands must be a JSON array; each element is added as
							// its string form, so ["A",5] gives "A" and "5". A parse error is
							// printed and leaves the commands parsed so far, none if the array
							// itself fails.
							try {
								JSONArray arr = new JSONArray(this.rs232DeviceCommands);
								for (int i = 0; i < arr.length(); i++)
								{
									Object obj = arr.get(i);
									comm.add(obj.toString());
								}
							} catch (Exception ex) {
								System.out.println(ex.getMessage());
							}
							sender.commands = comm;
							// The assembled command list is handed to Rs232Sender before the USB
							// permission request.
							sender.requestUsbPermission();
						}
					}
					else {
						AlertDialog.Builder dialog = new AlertDialog.Builder((RootViewActivity)DashfaceApplication.instance.currentActivity);
						dialog.setTitle(R.string.rs232_feature_not_supportet_title)
								.setMessage(R.string.rs232_feature_not_supportet_message)
								.setCancelable(false)
								.setNegativeButton(android.R.string.ok, (dialogInterface, i) -> {
									dialogInterface.cancel();
								});
						AlertDialog alert = dialog.create();
						alert.show();
					}
				});
				break;
		}
	}

	public void setActionIcon(String actionIcon)
	{
		this.actionIcon = actionIcon;
	}

	public void setCanDelete(boolean canDelete)
	{
		this.canDelete = canDelete;

		// The delete icon view is looked up lazily, as in setEditingStyle, and shown only when
		// deleting is allowed.
		if (this.thumbnailView == null)
			this.thumbnailView = this.findViewById(R.id.rowActionIcon);

		if (this.thumbnailView != null) {
			if (canDelete) {
				this.thumbnailView.setImageResource(android.R.drawable.ic_delete);
				this.thumbnailView.setMinimumWidth(0);
			}

			this.thumbnailView.setVisibility(canDelete ? VISIBLE : GONE);
		}

		// The editing style only moves between NONE and DELETE here; INSERT or a style never set
		// is left as it is.
		if (!this.canDelete && this.editingStyle == RecordChange.DELETE) {
			this.editingStyle = RecordChange.NONE;
		}

		if (this.canDelete && this.editingStyle == RecordChange.NONE) {
			this.editingStyle = RecordChange.DELETE;
		}
	}

	public void setDetailText(String detailText)
	{
		// With splitting on, each separator becomes a line break: "a|b" with separator "|" shows
		// as two lines. A null detailText is set as it is.
		if (detailText != null && this.breakOnSeparator == 1 && this.separator != null && !this.separator.equals("")) {
			detailText = detailText.replace(this.separator, "\n");
		}

		this.setDetailTextPlain(detailText);
	}

	public void setDetailTextAlignment(Number detailTextAlignment)
	{
		// The number is an ordinal of TextAlignment, and detailTextView must already be bound
		// because it is used without a null check.
		this.detailTextAlignment = app.model.enums.TextAlignment.values()[detailTextAlignment.intValue()];

		switch (this.detailTextAlignment)
		{
			case LEFT:
				this.detailTextView.setGravity(Gravity.LEFT);
				break;
			case CENTER:
				this.detailTextView.setGravity(Gravity.CENTER);
				break;
			case RIGHT:
				this.detailTextView.setGravity(Gravity.RIGHT);
				break;
		}
	}

	public void setDetailTextChangeDelegate(TextListener detailTextDelegate)
	{
		this.detailTextDelegate = detailTextDelegate;
	}

	public void setDetailTextColor(String detailTextColor)
	{
		this.detailTextColor = detailTextColor;

		if (this.detailTextView != null)
			this.detailTextView.setTextColor(AppUtils.parseColor(detailTextColor));
	}

	/**
	 * Stores and shows the text exactly as given, skipping the separator handling of
	 * setDetailText.
	 */
	public void setDetailTextPlain(String detailText)
	{
		this.detailText = detailText;

		if(this.detailTextView != null)
			this.detailTextView.setText(detailText);
	}

	public void setEditable(int editable)
	{
		this.editable = editable;
	}

	public void setEditingAccessoryType(CellAccessory editingAccessoryType)
	{
		this.editingAccessoryType = editingAccessoryType;
	}

	public void setGeolocation(boolean geoLocation)
	{
		this.geolocation = geoLocation;
	}

	public void setInflateFinishedCallback(RowCallback callback) {
		// If bindViews has already finished, the callback runs at once and is not stored;
		// otherwise it is kept for bindViews, and a null replaces any earlier callback.
		if (this.inflateFinished && callback != null) {
			callback.onTriggered();
		} else {
			this.inflateCallback = callback;
		}
	}

	public void setNumberOfDetailTextLines(int numberOfDetailTextLines)
	{
		this.numberOfDetailTextLines = numberOfDetailTextLines;
	}

	public void setRS232Cell(boolean rs232Cell)
	{
		this.rs232Cell = rs232Cell;
	}

	public void setRowAction(ActionType rowAction)
	{
		this.rowAction = rowAction;

		// The add icon appears only if thumbnailView was already looked up by setEditingStyle or
		// setCanDelete.
		if (this.rowAction == ActionType.ADD && this.thumbnailView != null) {
			this.thumbnailView.setMinimumWidth(0);
			this.thumbnailView.setImageResource(R.drawable.create_contact);
			this.thumbnailView.setVisibility(VISIBLE);
		}

		if (this.rowAction == ActionType.MAIL || this.rowAction == ActionType.INET || this.rowAction == ActionType.CALL || this.rowAction == ActionType.GEOLOCATION)
			this.setAccessoryType(CellAccessory.DISCLOSURE_INDICATOR);

		if (this.rowAction == ActionType.GEOLOCATION)
			this.setAccessoryType(CellAccessory.LOCATION);

		// CALL shows its icon only if some activity handles ACTION_DIAL; otherwise the accessory
		// becomes NONE.
		if (this.rowAction == ActionType.CALL)
			this.setAccessoryType(AppUtils.isActivityAvailable(getContext(), Intent.ACTION_DIAL) ? CellAccessory.CALL : CellAccessory.NONE);

		if (this.rowAction == ActionType.INET)
			this.setAccessoryType(CellAccessory.INET);

		if (this.rowAction == ActionType.MAIL)
			this.setAccessoryType(CellAccessory.MAIL);
	}

	public void setRowIcon(String rowIcon)
	{
		this.rowIcon = rowIcon;
	}

	public void setRs232DeviceCommands(String rs232DeviceCommands)
	{
		this.rs232DeviceCommands = rs232DeviceCommands;
	}

	public void setRs232InformationLevel(SyncState rs232InformationLevel)
	{
		this.rs232InformationLevel = rs232InformationLevel;
	}

	/**
	 * Inflates the style's layout into this row itself and rebinds the child view fields.
	 */
	public void setStyle(CellStyle style) { this.inflateRow(style, this); }

	public void setText(String text)
	{
		if (this.breakOnSeparator == 1 && this.separator != null && !this.separator.equals("") && this.style == CellStyle.DEFAULT) {
			// The separator is matched literally, as by the replace calls elsewhere. With separator
			// ";", "Name;Street;City" gives title "Name" and detail "Street, City"; the third and
			// later parts are joined with ", ".
			String[] parts = text.split(Pattern.quote(this.separator));
			// The title takes only the first part, with backslash-n converted, and the stored text
			// is read back from the view. The detail goes straight to detailTextView, so the
			// detailText field is not updated, and a single part leaves the detail view untouched.
			this.titleView.setText(parts[0].replace("\\n", "\n"));
			this.text = (String)titleView.getText();

			if (parts.length > 1) {
				if (parts.length > 2) {
					StringBuilder detailsText = new StringBuilder(parts[1]);
					for (int i = 2; i < parts.length; i++) {
						detailsText.append(", ").append(parts[i]);
					}
					this.detailTextView.setText(detailsText.toString());
				} else {
					this.detailTextView.setText(parts[1]);
				}
			}
		}
		else
		{
			// Outside DEFAULT, split mode turns each separator into a line break in the title.
			// Without split mode semicolons become spaces: "a;b" shows as "a b".
			if (this.breakOnSeparator == 1 && this.separator != null && !this.separator.equals(""))
			{
				this.titleView.setSingleLine(false);
				text = text.replace(this.separator, "\n");
			}
			else
				text = text.replace(";", " ");

			this.text = text.replace("\\n", "\n");

			// Only this branch checks titleView for null. Any line break makes the title
			// multi-line before the text is set.
			if (this.titleView != null) {
				if (this.text.contains("\n")) {
					this.titleView.setSingleLine(false);
				}
				this.titleView.setText(this.text);
			}
		}
	}

	public void setTextColor(int color)
	{
		if (this.titleView != null)
			this.titleView.setTextColor(color);
	}

	public void setTextColor(String color)
	{
		// The color string is kept in attachmentName so that setEditingStyle can reapply it after
		// edit mode changes the title color.
		this.attachmentName = color;
		this.setTextColor(AppUtils.parseColor(color));
	}
	//</editor-fold>
}
