/*
 * Holds a maximum width and height in pixels and rewrites View.MeasureSpec values so their size
 * never exceeds a positive cap, keeping the original mode. MaxSizeLinearLayout and
 * MaxSizeScrollView build one from XML attributes in their constructors and pass each measure spec
 * through it in onMeasure.
 */
package com.garrotec.podcaster.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.garrotec.tomleykis.R;

public class MaxSizeMeasureSpec extends View.MeasureSpec {

    /**
     * A value of 0 or less means that dimension has no cap.
     */
    private int _maxWidth = 0;
    private int _maxHeight = 0;

    protected MaxSizeMeasureSpec(int maxWidth, int maxHeight) {
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
    }

    public static int[] attrs() {
        return R.styleable.MaxSizeMeasureSpec;
    }

    public static int heightAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxSizeHeight;
    }

    public static int widthAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxSizeWidth;
    }

    public static MaxSizeMeasureSpec withAttrs(Context context, AttributeSet attrs) {
        int maxWidth = 0;
        int maxHeight = 0;

        // Without attrs both caps stay 0. With attrs but no attribute set, Integer.MAX_VALUE is
        // used, and no size can exceed it. Either way nothing is capped.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, attrs());
            maxWidth = typedArray.getDimensionPixelSize(widthAttr(), Integer.MAX_VALUE);
            maxHeight = typedArray.getDimensionPixelSize(heightAttr(), Integer.MAX_VALUE);
            typedArray.recycle();
        }

        return withMaxSize(maxWidth, maxHeight);
    }

    public static MaxSizeMeasureSpec withMaxSize(int maxWidth, int maxHeight) {
        return new MaxSizeMeasureSpec(maxWidth, maxHeight);
    }

    public int fromHeightSpec(int heightSpec) {
        int size = View.MeasureSpec.getSize(heightSpec);
        // Example: AT_MOST 1200 with _maxHeight 600 becomes AT_MOST 600. An UNSPECIFIED spec is
        // capped the same way if its size is over the limit, and it stays UNSPECIFIED.
        if (_maxHeight > 0 && size > _maxHeight) {
            int mode = View.MeasureSpec.getMode(heightSpec);
            heightSpec = View.MeasureSpec.makeMeasureSpec(_maxHeight, mode);
        }

        return heightSpec;
    }

    public int fromWidthSpec(int widthSpec) {
        int size = View.MeasureSpec.getSize(widthSpec);
        // Same rule as fromHeightSpec: only the size shrinks, and the mode is carried over
        // unchanged.
        if (_maxWidth > 0 && size > _maxWidth) {
            int mode = View.MeasureSpec.getMode(widthSpec);
            widthSpec = View.MeasureSpec.makeMeasureSpec(_maxWidth, mode);
        }

        return widthSpec;
    }

}
