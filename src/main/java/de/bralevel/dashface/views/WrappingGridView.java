/*
 * GridView that, when its layout height is WRAP_CONTENT, measures against a very large upper
 * bound, so it can take the full height of its rows. Any other height uses the parent's spec
 * unchanged.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class WrappingGridView extends GridView {

    public WrappingGridView(Context context) {
        super(context);
    }

    public WrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        ViewGroup.LayoutParams param = getLayoutParams();
        if (param.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps the mode in the top two bits, so Integer.MAX_VALUE shifted right
            // by 2 is the largest size that fits. AT_MOST with that bound lets the grid size
            // itself to all of its rows.
            height =MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        } else {
            height = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, height);
    }

}
