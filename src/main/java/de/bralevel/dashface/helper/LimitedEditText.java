/*
 * An `EditText` that can draw a "current/max" character counter in its top-right corner. The limit
 * comes from the XML `android:maxLength` or from `setMaxTextSize`. A text watcher keeps the count
 * current and redraws on each edit. The value -100 means "no limit", and with it nothing is drawn.
 */
package de.bralevel.dashface.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class LimitedEditText extends EditText {

    public Paint paint;

    public int currentLength;
    /**
     * -100 marks "no limit"; any other value is shown as the counter's maximum.
     */
    public int maxLength;

    public LimitedEditText(final Context context) {
        super(context);
        readAttributes(null);
    }

    public LimitedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public LimitedEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public final void readAttributes(AttributeSet attrs) {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(25);
        paint.setTypeface(Typeface.MONOSPACE);

        // Defaults to no limit; code-created views keep it until `setMaxTextSize` is called.
        maxLength = -100;
        currentLength = 0;

        if (attrs != null) {
            // Reads the standard `android:maxLength` attribute, which the `EditText` itself also
            // enforces as a length filter.
            maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", -100);
        }

        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (maxLength != -100) {
                    // The count is only tracked while a limit is set; `invalidate` then redraws
                    // the counter.
                    currentLength = getText().toString().length();
                }

                invalidate();
            }

        });
    }

    /**
     * Sets the counter maximum and replaces all input filters. With -100 it removes every filter;
     * otherwise it installs one `LengthFilter` of that length.
     */
    public void setMaxTextSize(int textSize) {
        maxLength = textSize;

        if (maxLength == -100) {
            setFilters(new InputFilter[0]);
        } else {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(textSize)});
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // With no limit, only the normal text is drawn.
        if (maxLength == -100) {
            return;
        }

        // The full text that is shown as a helper text.
        final String text = currentLength + "/" + maxLength;

        final float strokeWidth = 0;

        // The width of the helper text (we need this later to draw it on the right position).
        final float[] widths = new float[text.length()];
        // The counter width is the sum of the per-character widths, so it can be right-aligned.
        // For example, "3/20" gives four widths added together.
        paint.getTextWidths(text, widths);
        float textWidth = strokeWidth;

        for (float w : widths) {
            textWidth += w;
        }

        final int width = getWidth();

        // The scroll offsets keep the counter fixed in the visible area. It sits 10 px from the
        // right edge with its baseline 25 px from the top.
        canvas.drawText(text, getScrollX() + width - textWidth - 10, getScrollY() + 25, paint);

    }
}
