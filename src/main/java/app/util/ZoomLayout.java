/*
 * A FrameLayout that pinch-zooms and pans its first child. It watches touches in
 * onInterceptTouchEvent but never consumes them. Touch cases update mode and the drag offsets, the
 * ScaleGestureDetector changes scale through onScale, and then one clamp-and-apply step limits the
 * offset and writes scale and translation to the child. onMeasure can lower the minimum scale so
 * that a child declared wider than the available width fits.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    public float minScale = 1.0f;
    public Mode mode = Mode.NONE;
    public float scale = 1.0f;
    /**
     * Holds the previous pinch factor, and 0 means there is none yet, so the next onScale event is
     * always applied.
     */
    public float lastScaleFactor = 0;

    // Where the finger first  touches the screen
    public float dragStartX = 0f;
    public float dragStartY = 0f;
    public float translateX = 0f;
    public float translateY = 0f;
    /**
     * Holds the offset committed when the last finger lifts, so the next drag continues from it.
     */
    public float lastTranslateX = 0f;
    public float lastTranslateY = 0f;

    public ScaleGestureDetector scaleDetector;

    public ZoomLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            // Only a second finger enters DRAG; a single-finger touch leaves the mode unchanged.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = Mode.DRAG;
                break;
            case MotionEvent.ACTION_DOWN: {
                Log.i("ZoomLayout", "DOWN");
                // The anchor is recorded only when zoomed past the minimum. It is finger position
                // minus the committed offset, so a move gives offset = finger - anchor. Example:
                // lastTranslateX 100 and a touch at 300 give an anchor of 200; moving to 350 gives
                // translateX 150.
                if (scale > minScale) {
                    dragStartX = event.getX() - lastTranslateX;
                    dragStartY = event.getY() - lastTranslateY;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.DRAG) {
                    translateX = event.getX() - dragStartX;
                    translateY = event.getY() - dragStartY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = Mode.NONE;
                break;
            case MotionEvent.ACTION_UP: {
                Log.i("ZoomLayout", "UP");
                mode = Mode.NONE;
                lastTranslateX = translateX;
                lastTranslateY = translateY;

                // Releasing the lock lets parents intercept touches again after the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        // The detector is fed after the mode switch, so an onScaleBegin call here can raise the
        // mode to ZOOM before the check below.
        scaleDetector.onTouchEvent(event);

        if ((mode == Mode.DRAG && scale >= minScale) || mode == Mode.ZOOM) {
            // While zooming or dragging, this stops ancestors such as scroll containers from
            // taking over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The limit works out to width*(scale-1)/2, the overhang on each side. Width 1000 at
            // scale 2 gives (1000-500)/2*2 = 500, so translateX is clamped to ±500; at scale 1 the
            // limit is 0 and there is no panning.
            float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
            float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
            translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
            translateY = Math.min(Math.max(translateY, -maxDy), maxDy);

            Log.i("ZoomLayout", "Width: " + child().getWidth() + ", scale " + scale + ", dx "
                    + translateX + ", max " + maxDx);

            applyTransform();
        }
        // Returning false keeps the events flowing to the children; this layout only observes
        // them.
        return false;
    }

    /**
     * This is the first child; getChildAt returns null when the layout has no children.
     */
    public final View child() {
        return getChildAt(0);
    }

    public final void applyTransform() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(translateX);
        child().setTranslationY(translateY);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a parent width of 540 and a child width of 1080 give a factor of 0.5. The
        // minScale >= 1 test lets this shrink happen only while no smaller minimum has been set.
        if (child().getLayoutParams().width > parentWidth && minScale >= 1.0f) {
            float factor = (float)parentWidth / (float)child().getLayoutParams().width;
            setMinScale(factor);
            invalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentScaleFactor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale" + currentScaleFactor);
        // When the factor's sign differs from the previous nonzero factor, this event only resets
        // the memory and is skipped.
        if (lastScaleFactor != 0 && (Math.signum(currentScaleFactor) != Math.signum(lastScaleFactor)))
            lastScaleFactor = 0;
        else {
            scale *= currentScaleFactor;
            // Clamps the scale to [minScale, 4]; 3.5 * 1.2 = 4.2 becomes 4.0.
            scale = Math.max(minScale, Math.min(scale, 4.0f));
            lastScaleFactor = currentScaleFactor;

        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleBegin");
        mode = Mode.ZOOM;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleEnd");
    }



    /**
     * NONE when idle, DRAG after a second finger lands, ZOOM once the detector starts a scale.
     */
    public enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * Resets the current scale to the new minimum as well. Layout-param sizes are used because
     * this runs from onMeasure, before the child is measured.
     */
    public void setMinScale(float i) {
        scale = i;
        minScale = i;
        float maxDx = (child().getLayoutParams().width - (child().getLayoutParams().width / scale)) / 2 * scale;
        float maxDy = (child().getLayoutParams().height - (child().getLayoutParams().height / scale)) / 2 * scale;
        translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
        translateY = Math.min(Math.max(translateY, -maxDy), maxDy);
        applyTransform();
    }
}
