/*
 * Base for the rows of a detail view, a LinearLayout built on the application context. createRow
 * turns an element name into a new row through a name-to-class table filled on first use, and the
 * caller then configures the row through bindFields and the setters. The class also offers shared
 * helpers that load or decode a thumbnail on a worker thread and post the result to the current
 * activity's UI thread, plus bookkeeping for the background colour and row id.
 */
package app.aggregation2;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.util.AppUtils;
import app.views.ImageZoomDialog;
import app.model.enums.CellAccessory;

import java.util.HashMap;
import java.util.Map;

public abstract class DetailRow extends LinearLayout {

    /**
     * Subclasses read this to mark the row as required, for example with the " *" suffix while
     * editing.
     */
    public boolean required;

    public ImageView trailingView;

    protected ImageView secondaryView;
    protected ImageView thumbnailView;

    protected String backgroundColor;
    public boolean invisibleFromScripting;
    /**
     * Filled on the first call to getRowClassMap and reused afterwards.
     */
    private static Map<String, Class<?>> rowClassMap;
    protected String rowId = "";
    protected String attachmentName;

    protected boolean inflateAsync;

    /**
     * An unknown name returns null. Reflection needs the public no-argument constructor, and any
     * instantiation failure is printed and also yields null.
     */
    public static DetailRow createRow(String elementName) {
        try {
            Class<?> rowClass = getRowClassMap().get(elementName);

            if (rowClass == null) return null;

            return (DetailRow) rowClass.newInstance();
        } catch (IllegalAccessException | Fragment.InstantiationException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each of the seven row classes is registered under two element names, one with a prefix and
     * one without, so both spellings create the same class.
     */
    public static Map<String, Class<?>> getRowClassMap() {
        if (rowClassMap == null) {
            rowClassMap = new HashMap<String, Class<?>>();
            rowClassMap.put("UsisTextDetailRow", TextDetailCell.class);
            rowClassMap.put("TextDetailRow", TextDetailCell.class);
            rowClassMap.put("UsisBinaryDetailRow", BinaryDetailRow.class);
            rowClassMap.put("BinaryDetailRow", BinaryDetailRow.class);
            rowClassMap.put("UsisHtmlDetailRow", HtmlRow.class);
            rowClassMap.put("HtmlDetailRow", HtmlRow.class);
            rowClassMap.put("UsisImageDetailRow", ImageRow.class);
            rowClassMap.put("ImageDetailRow", ImageRow.class);
            rowClassMap.put("UsisMultiColumnRow", MultiColumnRow.class);
            rowClassMap.put("MultiColumnRow", MultiColumnRow.class);
            rowClassMap.put("UsisReferenceDetailRow", SearchRow.class);
            rowClassMap.put("ReferenceDetailRow", SearchRow.class);
            rowClassMap.put("UsisSwitchDetailRow", SwitchRow.class);
            rowClassMap.put("SwitchDetailRow", SwitchRow.class);
        }

        return rowClassMap;
    }

    /**
     * LinearLayout has no no-arg constructor, so the application context is passed
     */
    public DetailRow() {
        super(DashfaceApplication.instance);
    }

    /**
     * Does nothing when the row has no icon1 view. The cache key is the path's hashCode as a
     * decimal string. Tapping the icon opens a zoom dialog on the same path.
     */
    public void loadThumbnail(final String localPathNew) {
        final ImageView icon1View = (ImageView) findViewById(android.R.id.icon1);
        if (icon1View == null) return;

        String tmp = "";

        // generate cache file name
        try {
            // A null path throws here and is caught, which leaves an empty key.
            tmp = String.valueOf(localPathNew.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        icon1View.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new ImageZoomDialog(localPathNew).show(((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager(),
                        "zoom");
            }
        });

        final String hashValue = tmp;
        new Thread() {
            public void run() {

                final BitmapDrawable bd = (BitmapDrawable) AppUtils.loadIcon(localPathNew, hashValue, false);
                // Without a current activity, the result cannot be posted to a UI thread.
                if (((RootViewActivity) DashfaceApplication.instance.currentActivity) == null) return;

                // A missing or zero-width bitmap hides the icon instead of showing an empty one.
                if (bd != null && bd.getBitmap() != null && bd.getBitmap().getWidth() > 0) {
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            icon1View.setImageDrawable(bd);
                            icon1View.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            icon1View.setVisibility(View.GONE);

                        }
                    });
                }
            }
        }.start();
    }

    public abstract void bindFields(final Map<String, Object> dataMap);

    public void setEditing(boolean editing) {
    }

    public void setEditingStyle(boolean editing) {
    }

    public boolean allowsEdit(boolean editing) {
        return true;
    }

    /**
     * Decodes the bytes on a worker thread and caps the width at 150 px while keeping the aspect
     * ratio, so a 600×400 image becomes 150×100. Bytes that cannot be decoded return early and
     * leave the view unchanged.
     */
    public void setImageBytes(final byte[] imageBytes) {
        final ImageView thumbnailView = (ImageView) findViewById(android.R.id.icon1);

        if (thumbnailView == null) return;

        new Thread() {
            public void run() {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16 * 1024];
                options.inPurgeable = true;
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                if (imageBitmap == null) return;

                final int maxWidth = 150;
                Bitmap resizedBitmap = null;
                if (imageBitmap.getWidth() > maxWidth) {
                    double ratio = (double) maxWidth / (double) imageBitmap.getWidth();

                    resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, maxWidth, (int) (imageBitmap.getHeight() * ratio), true);
                }

                // Images 150 px wide or narrower are used as decoded.
                final Bitmap tmp = imageBitmap.getWidth() > maxWidth ? resizedBitmap : imageBitmap;
                final RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
                if (activity == null) return;
                activity.runOnUiThread(new ThumbnailUpdater(DetailRow.this, thumbnailView, tmp));
            }
        }.start();
    }

    public void setIsInvisibleFromScripting(boolean invisibleFromScripting) {
        this.invisibleFromScripting = invisibleFromScripting;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public void setAccessoryType(CellAccessory accessoryText) {
    }

    public CellAccessory getAccessoryType() {
        return CellAccessory.NONE;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getRowId() {
        return rowId;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colour 0 clears the stored string. Any other int keeps the previous string.
        if (color == 0) {
            backgroundColor = null;
        }
        super.setBackgroundColor(color);
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;

        // If the parsed colour is 0, the int overload clears the string stored just above.
        setBackgroundColor(AppUtils.parseColor(backgroundColor));
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setInflateAsync(boolean inflateAsync) {
        this.inflateAsync = inflateAsync;
    }
}
