package app.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import de.bralevel.dashface.DashfaceApplication;

import app.util.ZoomLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Free-hand drawing surface of a fixed image size. Each finished stroke is rendered into a bitmap
 * on the undo stack, and the top bitmap is shown whenever no stroke is in progress.
 */
public class DrawingView extends View {
    public final Map<Path, Paint> pathPaints = new HashMap<>(); // Paths with the paint used for them

    public final Paint paint; // Used for drawing operations of the path
    public final Path path; // Actual parent path we are drawing to
    public Stack undoStack; // Undo stack of bitmaps, holds at most 30 entries
    public int width, height;
    public boolean canUndo = false;
    public Matrix matrix; // Used when drawing the current bitmap
    /**
     * Static, so setStrokeWidth also changes the width that later DrawingViews start with.
     */
    public static float defaultStrokeWidth = 5; // Standard stroke width
    public ZoomLayout tool;

    /*
     * Current draw operation:
     *
     * 0 - none, 1 - draw, 2 - zooming/scrolling
     * */
    public int drawMode;

    /*
     * Constructor
     *
     * @widthPixels - width of the image
     * @heightPixels - height of the image
     * @tool - drawing only happens while its mode is NONE
     * */
    @SuppressLint("NewApi")
    public DrawingView(Context context, int widthPixels, int heightPixels, ZoomLayout tool) {
        super(context);
        new RectF();
        matrix = new Matrix();
        drawMode = 0;

        width  = widthPixels;
        height = heightPixels;

        // Needs width and height already set; createBitmap throws if either is 0 or less.
        initUndoStack();

        paint = new Paint();
        path  = new Path();

        paint.setAntiAlias(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(defaultStrokeWidth);

        setBackgroundColor(Color.WHITE);

        pathPaints.put(path, paint);

        setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        this.tool = tool;
    }

    public void pushUndo(Bitmap bitmap) {

        // Stack is a Vector, so remove(0) drops the oldest state. After 30 pushes, even the blank
        // start bitmap is discarded.
        if (undoStack.size() >= 30)
            undoStack.remove(0); // Remove the bottom most item


	    undoStack.push(bitmap);
    }

    @SuppressLint("NewApi")
    public void clearPath() {
	    // Clears only the current stroke; the undo stack and background stay.
	    path.reset();
        invalidate();
    }

    // Creates the undo stack with a blank white bitmap
    public void initUndoStack() {
        undoStack = new Stack<Bitmap>();
        Bitmap initBitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas startCanvas = new Canvas(initBitmap);
        startCanvas.drawColor(Color.WHITE);
	    pushUndo(initBitmap);
    }

    public boolean getCanUndo() {
        return canUndo;
    }

    public Stack getStack() {
        return undoStack;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // During a stroke only the path is drawn over the background; otherwise only the top undo
        // bitmap is drawn.
        if (drawMode == 1) {
            canvas.drawPath(path, paint);
        }
        else {
            // Only draw the current bitmap for all other operations
            if (!undoStack.empty())
                canvas.drawBitmap((Bitmap) undoStack.lastElement(), matrix, paint);
        }
    }

    /*
    * Fits the view to the available space:
    * if the image is taller than the space, the width is scaled by screenHeight / height;
    * if the image is wider than the space, the height is scaled by screenWidth / width.
     * */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Example: a 2000x600 image in 1000x800 of space. The height fits, so the width is 1000;
    	// the width is too wide, so the height becomes 600 * 0.5 = 300.
    	int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        int viewWidth, viewHeight;

        if (height > screenHeight) {
            float ratio = (float)screenHeight / height;
            viewWidth = (int) (width * ratio);
        }
        else
            viewWidth = screenWidth;

        if (width > screenWidth) {
            float ratio = (float)screenWidth / width;
            viewHeight = (int) (height * ratio);
        }
        else
            viewHeight = screenHeight;

    	setMeasuredDimension(viewWidth, viewHeight);
    }

    /*
    * Motion Event States:
    * 0 - down
    * 1 - up
    * 2 - moving
    * 5 - secondary pointer down
    * */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	PointF viewTouch = new PointF(ev.getX(), ev.getY());
	    int pointerIndex = MotionEventCompat.getActionIndex(ev);

        float posx = ev.getX();
        float posy = ev.getY();
        Bitmap current;

        // While the zoom layout is active, the stroke is marked as started. Later moves and the up
        // then neither draw nor push undo until the next down resets it. Returning false leaves
        // the event to others.
        if (tool.getMode() != ZoomLayout.Mode.NONE) {
	        captureBackground();
	        path.reset();
	        path.moveTo(posx, posy);
	        strokeStarted = true;
            drawMode = 0;
	        return false;
        }

        switch(ev.getAction()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            return false;

	        case MotionEvent.ACTION_DOWN:
		        strokeStarted = false;
		        path.moveTo(posx, posy);
                drawMode = 0;
	            // Returning true on down is what delivers the following move and up events to this
	            // view.
	            return true;
        case MotionEvent.ACTION_UP:
                    ((Activity)getContext()).invalidateOptionsMenu(); // refresh the options menu

                    current = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(current); // Create a canvas from the current bitmap

                    // Lays the view out at its layout-param size so draw renders into the width x
                    // height bitmap.
                    layout(0, 0, getLayoutParams().width, getLayoutParams().height);
                    draw(canvas);

                    // push the current state onto the undo stack
                    if (drawMode != 2 && !strokeStarted) {
                        canUndo = true;
                        pushUndo(current);
                    }

                    if (drawMode == 1 && !strokeStarted) {
                        posx = ev.getX();
                        posy = ev.getY();
                        path.lineTo(posx, posy);
                    }


                break;

        case MotionEvent.ACTION_MOVE:
            // Multi-touch moves restart the path at the touch point and leave drawing mode.
            if (ev.getPointerCount() > 1) {
                // Secondary pointer is detected, don't do any drawing
                posx = ev.getX();
                posy = ev.getY();

                path.moveTo(posx, posy);
                drawMode = 0;
                return false;
            }

            // The first single-finger move after a down switches into drawing mode.
            if ((drawMode == 1 || drawMode == 0) && !strokeStarted) {
                drawMode = 1;
                posx = ev.getX();
                posy = ev.getY();
                path.lineTo(posx, posy);
            }

            break;
        default:
            break;
        }

        // postInvalidate works from any thread and redraws on the UI thread.
        new Thread() {
            @Override
            public void run() {
                postInvalidate();
            }
        }.start();

        return false;
    }

    /**
     * Sets the path color, keeping the current alpha.
     * @param color - the new color
     */
    public void setColor(int color) {
    	// Called before path.reset so the stroke drawn so far stays visible in the background.
    	captureBackground();
        path.reset();

        // Keeps the current alpha: alpha 0x80 with new color red gives 0x80FF0000.
        int newColor = Color.argb(Color.alpha(paint.getColor()), Color.red(color), Color.green(color), Color.blue(color));

        paint.setColor(newColor);
    }

    public boolean strokeStarted;

    public void setColorAlpha(int alpha) {
        captureBackground();
        path.reset();

        int color = paint.getColor();
        // The alpha is inverted: 0 gives fully opaque, 255 fully transparent, and 64 gives alpha
        // 191.
        int baseColor = Color.argb(255 -  alpha, Color.red(color), Color.green(color), Color.blue(color));
        paint.setColor(baseColor);
    }

    public void setStrokeWidth(float newWidth) {
        captureBackground();
        path.reset();
        paint.setStrokeWidth(newWidth);
        // Also becomes the width for DrawingViews created later.
        defaultStrokeWidth = newWidth;
    }

    // Renders the view into a bitmap and uses it as the background
    public final void captureBackground() {
        // Bakes what is currently drawn into the background, so resetting the path or changing the
        // paint does not lose or recolor earlier strokes.
        final Bitmap backgroundToUse = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final  Canvas canvas = new Canvas(backgroundToUse); // Create a canvas from the current bitmap

        layout(0,0, getLayoutParams().width, getLayoutParams().height);
        draw(canvas);
        setBackground(new BitmapDrawable(DashfaceApplication.instance.getResources(),backgroundToUse));
    }


    public void setCanUndo(boolean b) {
        this.canUndo = b;
    }
}
