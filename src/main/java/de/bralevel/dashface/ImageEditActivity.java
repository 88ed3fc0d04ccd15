/*
 * Opens a drawing surface over an image passed in through DashfaceApplication.pendingImageData and
 * sends the edited image back the same way. onCreate sizes the DrawingView, loads any pending
 * image through showImage and may launch the camera or gallery. onActivityResult sends the
 * returned picture through showImage as well. DrawingView's stack is the undo history and its top
 * is the image saved on "done". The menu sets colour and stroke on DrawingView, undoes by popping
 * the stack, and saves.
 */
package de.bralevel.dashface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import de.infonova.ifas.R;

import app.aggregation2.ImageRow;
import app.ui.dialog.ColorPickerDialog;
import app.ui.dialog.StrokeWidthDialog;
import app.util.Base64Codec;
import app.util.ZoomLayout;
import app.views.DrawingView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Draws on the image held in DashfaceApplication.pendingImageData (Base64) and, on "done", writes
 * the result back there as a Base64 PNG and finishes with RESULT_OK. Size from the IMAGE_WIDTH and
 * IMAGE_HEIGHT extras; EDIT_DEFAULT CAMERA or GALLERY first fetches a picture to draw on.
 */
public class ImageEditActivity extends AppCompatActivity {
    /**
     * The camera and the gallery requests share this code and are handled the same way in
     * onActivityResult.
     */
    public static final int REQUEST_SOURCE_IMAGE = 1;

    public DrawingView drawingView;

    public class ColorListener implements ColorPickerDialog.ColorPickListener {
        @Override
        public void onColorPicked(int color, int alpha) {
            drawingView.setColor(color);
            drawingView.setColorAlpha(alpha);
        }
    }

    public class StrokeListener implements StrokeWidthDialog.StrokeWidthListener {
        @Override
        public void onStrokeWidthSet(float width) {
            drawingView.setStrokeWidth(width);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras default to 800×500, and zero or negative sizes are replaced by the same
        // defaults when the view is built.
        int width = intent.getIntExtra("ImageEditActivity.IMAGE_WIDTH", 800);
        int height = intent.getIntExtra("ImageEditActivity.IMAGE_HEIGHT", 500);

        ZoomLayout zoomLayout = new ZoomLayout(this);
        drawingView = new DrawingView(this, width > 0 ? width : 800, height > 0 ? height : 500, zoomLayout);
        zoomLayout.addView(drawingView, new FrameLayout.LayoutParams(drawingView.width, drawingView.height));
        setContentView(zoomLayout);

        // Bytes that are not a bitmap make decodeByteArray return null, which showImage ignores.
        // Bad Base64 is only logged. In both cases editing starts blank.
        String base64 = DashfaceApplication.instance.pendingImageData;
        if (base64 != null && !base64.isEmpty()) {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                showImage(BitmapFactory.decodeByteArray(data, 0, data.length));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Only on first creation, so a rotation does not launch the camera or gallery again.
        if (savedInstanceState == null) {
            Object source = intent.getSerializableExtra("ImageEditActivity.EDIT_DEFAULT");
            if (source == ImageRow.ImageSource.CAMERA) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SOURCE_IMAGE);
            } else if (source == ImageRow.ImageSource.GALLERY) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_SOURCE_IMAGE);
            }
        }
    }

    /**
     * Scales the bitmap onto a white image of the drawing size and makes it the state to draw on.
     */
    public final void showImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The picture is stretched to the drawing size without keeping its aspect ratio: 400×250
        // becomes 800×500. Transparent areas end up white.
        Bitmap image = Bitmap.createBitmap(drawingView.width, drawingView.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, drawingView.width, drawingView.height), null);
        // Pushing the image makes it the undo stack's top, so it is what "done" saves. It is also
        // shown as the background, and any path in progress is dropped.
        drawingView.pushUndo(image);
        drawingView.setBackground(new BitmapDrawable(getResources(), image));
        drawingView.clearPath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SOURCE_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        // The gallery answers with a content Uri. A camera started without an output Uri returns
        // only a small thumbnail Bitmap in the "data" extra.
        Uri uri = data.getData();
        if (uri != null) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        showImage(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_edit_menu, menu);
        // The bottom entry of the stack is never undone, so undo needs at least two entries.
        menu.findItem(R.id.image_edit_undo).setEnabled(drawingView.getStack().size() > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.image_edit_color) {
            int color = drawingView.paint.getColor();
            // The dialog gets 255 minus the colour's alpha, so an opaque colour is passed as 0.
            new ColorPickerDialog(this, new ColorListener(), color, 255 - Color.alpha(color)).show();
        } else if (itemId == R.id.image_edit_stroke) {
            new StrokeWidthDialog(this, getString(R.string.image_edit_stroke), drawingView.paint.getStrokeWidth(),
                    new StrokeListener()).show();
        } else if (itemId == R.id.image_edit_undo) {
            if (drawingView.getStack().size() > 1) {
                // Drops the newest image and shows the one below it. The condition above keeps at
                // least one image on the stack.
                drawingView.getStack().pop();
                Bitmap top = (Bitmap) drawingView.getStack().lastElement();
                drawingView.setBackground(new BitmapDrawable(getResources(), top));
                drawingView.setCanUndo(drawingView.getStack().size() > 1);
                drawingView.clearPath();
                invalidateOptionsMenu();
            }
        } else if (itemId == R.id.image_edit_save) {
            // The result travels through pendingImageData rather than the result intent. PNG is
            // lossless, so the quality value of 100 has no effect.
            Bitmap top = (Bitmap) drawingView.getStack().lastElement();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            top.compress(Bitmap.CompressFormat.PNG, 100, out);
            DashfaceApplication.instance.pendingImageData = Base64Codec.encode(out.toByteArray());
            setResult(RESULT_OK);
            finish();
        } else {
            // Other items go to the default handling, which reports whether it used them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
