/*
 * Lets a user pinch to zoom an image and drag it with one finger by changing one Matrix and
 * setting it as the image matrix after each change. Every touch event goes to the
 * ScaleGestureDetector first, whose onScale scales the matrix around the pinch focus, while
 * onTouchEvent moves it by the finger's step since the previous event. lastX and lastY carry that
 * previous position from one event to the next.
 */
package de.bralevel.dashface.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms with two fingers between minZoom and maxZoom and pans with one finger.
 * Uses the image matrix, so the scale type is MATRIX.
 */
public class TouchImageView extends AppCompatImageView {
    public float minZoom = 1f;
    public float maxZoom = 3f;
    public float zoom = 1f;
    /**
     * Every scale and translation is posted onto this one matrix, so the view's current zoom and
     * offset both live here.
     */
    public final Matrix zoomMatrix = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    public float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // Only the clamped ratio is applied: at zoom 2.5 a scale factor of 1.6 would give
                // 4, which is clamped to 3, so the matrix is scaled by 3 / 2.5 = 1.2.
                float factor = newZoom / zoom;
                zoom = newZoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No pan happens during a pinch or with two fingers down, but lastX and lastY are
                // still updated below so the next one-finger move does not jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(zoomMatrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The position is taken from a finger that stays down: if index 0 lifts, index 1
                // is used, otherwise index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }
}
