/*
 * A ScrollView whose own size is limited by the maxSizeWidth and maxSizeHeight attributes through
 * MaxSizeMeasureSpec. The parent's specs are clamped in onMeasure before ScrollView measures, so
 * the viewport stops growing at the cap while taller content can still be scrolled inside it.
 */
package com.garrotec.podcaster.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxSizeScrollView extends ScrollView {

    private MaxSizeMeasureSpec _maxSpec;

    public MaxSizeScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Null attrs from the code constructor give caps of 0, which means no limit.
        _maxSpec = MaxSizeMeasureSpec.withAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Clamping has to happen before super.onMeasure, since ScrollView sets its measured size
        // from the specs it receives.
        if (_maxSpec != null) {
            widthMeasureSpec = _maxSpec.fromWidthSpec(widthMeasureSpec);
            heightMeasureSpec = _maxSpec.fromHeightSpec(heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
