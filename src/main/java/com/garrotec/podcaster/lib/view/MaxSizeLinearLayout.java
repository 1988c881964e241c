/*
 * A LinearLayout capped by the maxSizeWidth and maxSizeHeight XML attributes. Each constructor
 * builds a MaxSizeMeasureSpec from the attributes, and onMeasure shrinks the parent's width and
 * height specs to those caps before LinearLayout measures its children.
 */
package com.garrotec.podcaster.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxSizeLinearLayout extends LinearLayout {

    private MaxSizeMeasureSpec _maxSpec;

    public MaxSizeLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxSizeLinearLayout(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Null attrs from the code constructor give caps of 0, which means no limit.
        _maxSpec = MaxSizeMeasureSpec.withAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_maxSpec != null) {
            // Example: a parent spec of EXACTLY 800px with a maxWidth of 500px becomes EXACTLY
            // 500px. Specs already under the cap pass through unchanged.
            widthMeasureSpec = _maxSpec.fromWidthSpec(widthMeasureSpec);
            heightMeasureSpec = _maxSpec.fromHeightSpec(heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
