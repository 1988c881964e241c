/*
 * Makes an expandable list measure itself at the full height of its rows, so it can sit inside a
 * scrolling parent instead of scrolling on its own.
 */
package com.garrotec.podcaster.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class NoScrollExpandableListView extends ExpandableListView {

	public NoScrollExpandableListView(Context context) {
		super(context);
	}
	public NoScrollExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NoScrollExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Measure with an effectively unbounded height so every row is laid out
		int height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		
		// The top two bits of a MeasureSpec hold the mode, so shifting MAX_VALUE right by two
		// keeps the size within its bits.
		super.onMeasure(widthMeasureSpec, height);
	
		// Calculate the new height
		ViewGroup.LayoutParams params  = getLayoutParams();
		// Writing the measured height into the layout params makes the parent lay the list out at
		// full content height.
		params.height = getMeasuredHeight();
	}
}
