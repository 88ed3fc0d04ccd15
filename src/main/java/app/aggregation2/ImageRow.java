/*
 * Shows one image in a detail row, decoded from a base64 string and scaled down to fit the
 * configured cell height. bindFields copies size, source-field and edit-source settings from the
 * field map and only then inflates the layout, so imageView and accessoryView stay null until it
 * has run. setImageFromBase64 decodes the bitmap in two passes and keeps the string for
 * getBase64StringFromImage, and the accessory icon follows the editing style.
 */
package app.aggregation2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.enums.CellAccessory;
import app.util.AppUtils;
import app.util.Base64Codec;

import java.util.Map;

public class ImageRow extends DetailRow
{
    /**
     * In dp; converted to pixels both for the view's maximum height and for the sample-size target
     * when decoding.
     */
    private int maxCellHeight;
    private int maxImageWidth;
    private int maxImageHeight;
    private int defaultWidth;
    private int defaultHeight;
    private ImageView imageView;
    private ImageView accessoryView;
    private String sourceField;
    private String base64String;
    public boolean readOnly;
    /**
     * Stays DRAWING when the field map has no EditDefault.
     */
    private ImageSource editDefault = ImageSource.DRAWING;

    public enum ImageSource
    {
        DRAWING,
        CAMERA,
        GALLERY
    }

    public ImageRow()
    {
        super();
    }

    @Override
    public void bindFields(Map<String, Object> fields)
    {
        if (fields == null)
            return;

        Object sourceFieldRef = fields.get("SourceField");
        if (sourceFieldRef != null) {
            setSourceField((String) sourceFieldRef);
        }

        Object defaultWidthRef = fields.get("DefaultWidth");
        if (defaultWidthRef != null) {
            setDefaultWidth(((Number) defaultWidthRef).intValue());
        }

        Object defaultHeightRef = fields.get("DefaultHeight");
        if (defaultHeightRef != null) {
            setDefaultHeight(((Number) defaultHeightRef).intValue());
        }

        Object maxHeightRef = fields.get("MaxCellHeight");
        if (maxHeightRef != null) {
            setMaxCellHeight(((Number) maxHeightRef).intValue());
        }

        Object maxImageWidthRef = fields.get("MaxImageWidth");
        if (maxImageWidthRef != null) {
            setMaxImageWidth(((Number) maxImageWidthRef).intValue());
        }

        Object maxImageHeightRef = fields.get("MaxImageHeight");
        if (maxImageHeightRef != null) {
            setMaxImageHeight(((Number) maxImageHeightRef).intValue());
        }

        // Read after MaxImageWidth, so when both keys are present ImageWidth wins; ImageHeight
        // overrides MaxImageHeight the same way.
        Object imageWidthRef = fields.get("ImageWidth");
        if (imageWidthRef != null) {
            setMaxImageWidth(((Number) imageWidthRef).intValue());
        }

        Object imageHeightRef = fields.get("ImageHeight");
        if (imageHeightRef != null) {
            setMaxImageHeight(((Number) imageHeightRef).intValue());
        }

        Object useAspectRatioRef = fields.get("UseAspectRatio");
        if (useAspectRatioRef != null) {
            setUseAspectRatio(((Number) useAspectRatioRef).intValue() == 1);
        }

        Object editableRef = fields.get("editable");
        if (editableRef != null) {
            setEditable(((Number) editableRef).intValue() == 1);
        }

        Object rowIdRef = fields.get("rowId");
        if (rowIdRef != null) {
            this.rowId = (String) rowIdRef;
        }

        Object editDefaultRef = fields.get("EditDefault");
        if (editDefaultRef != null) {
            // The number is an ordinal: 0 is DRAWING, 1 CAMERA, 2 GALLERY; any other value throws
            // ArrayIndexOutOfBoundsException.
            this.editDefault = ImageSource.values()[((Number) editDefaultRef).intValue()];
        }

        // Inflation comes last so maxCellHeight, used just below, already holds the bound value;
        // each call inflates the layout into this row again.
        View view = LayoutInflater.from(DashfaceApplication.instance)
                .inflate(de.infonova.ifas.R.layout.image_detail_row, this, true);

        if (view != null) {
            imageView = (ImageView) view.findViewById(de.infonova.ifas.R.id.imageView);
            imageView.setMaxHeight(AppUtils.dpToPxRounded(getContext(), maxCellHeight));
            accessoryView = (ImageView) view.findViewById(android.R.id.icon2);
        }
    }

    private void setUseAspectRatio(boolean useAspectRatioRef) {
        // ignored
    }

    private void setEditable(boolean editableRef) {
        // ignored
    }

    private void setMaxImageWidth(int imageHeightRef) {

        this.maxImageWidth = imageHeightRef;
    }

    private void setMaxImageHeight(int imageHeightRef) {

        this.maxImageHeight = imageHeightRef;
    }

    private void setMaxCellHeight(int maxHeightRef) {

        this.maxCellHeight = maxHeightRef;
    }

    private void setDefaultHeight(int defaultHeightRef) {

        this.defaultHeight = defaultHeightRef;
    }

    private void setDefaultWidth(int defaultWidthRef) {

        this.defaultWidth = defaultWidthRef;
    }


    public String getBase64StringFromImage() {
        return this.base64String;
    }

    public int getDefaultHeight() {
        return this.defaultHeight;
    }

    public int getDefaultWidth() {
        return this.defaultWidth;
    }

    public ImageSource getEditDefault() {
        return this.editDefault;
    }

    public int getMaxCellHeight() {
        return this.maxCellHeight;
    }

    public int getMaxImageHeight() {
        return this.maxImageHeight;
    }

    public int getMaxImageWidth() {
        return this.maxImageWidth;
    }

    public String getSourceField() {
        return this.sourceField;
    }

    /**
     * accessoryView is assigned only in bindFields, so this method and setEditingStyle need
     * bindFields to have run first.
     */
    @Override
    public void setAccessoryType(CellAccessory aAccessoryType)
    {
        switch (aAccessoryType) {
            case NONE:
                // Resource id 0 clears the image before the view is hidden.
                accessoryView.setImageResource(0);
                accessoryView.setVisibility(View.GONE);
                break;

            case DISCLOSURE_INDICATOR:
            case DETAIL_DISCLOSURE_BUTTON:
                accessoryView.setImageResource(R.drawable.navigation_next_item);
                accessoryView.setVisibility(View.VISIBLE);
                break;

            case CHECKMARK:
                accessoryView.setImageResource(R.drawable.ic_checkmark);
                accessoryView.setVisibility(View.VISIBLE);
                break;

            case BARCODE:
                accessoryView.setImageResource(R.drawable.barcode_icon);
                accessoryView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setEditingStyle(boolean editingStyle)
    {
        // Editing shows the disclosure arrow; leaving editing hides the accessory.
        setAccessoryType(editingStyle ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.NONE);
    }

    /**
     * Set image via base64-encoded string.
     */
    public void setImageFromBase64(String base64Image)
    {
        byte[] data = null;

        try {
            // A decoding error returns here and leaves the shown image and base64String unchanged.
            data = Base64Codec.decode(base64Image);
        }
        catch (Exception e) {
            // Error decoding
            return;
        }

        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: inJustDecodeBounds fills only outWidth and outHeight without allocating
        // pixels, so the size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The sample size is picked against a 1000-pixel width and the cell height in pixels, e.g.
        // 200 dp at density 2 gives 400 px; the second pass then decodes the image at that reduced
        // scale.
        options.inSampleSize = AppUtils.calculateInSampleSize(options, 1000, AppUtils.dpToPxRounded(getContext(), maxCellHeight));
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Before bindFields there is no imageView, yet the string is still stored below.
        if (imageView != null)
            imageView.setImageBitmap(bitmap);

        // Stored after any successful base64 decode, even when the bytes formed no bitmap.
        this.base64String = base64Image;
    }

    public void setReadonly(boolean readonly)
    {
        this.readOnly = readonly;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

}
