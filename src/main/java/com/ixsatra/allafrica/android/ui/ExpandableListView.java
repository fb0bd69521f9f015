/*
 * Changes only how the list measures: the height spec it receives is replaced by an AT_MOST bound
 * so large that the list reports the summed height of all its rows instead of scrolling.
 */
package com.ixsatra.allafrica.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the full height of its rows, so several of them can stand one under
 * another in a scrolling layout.
 */
public class ExpandableListView extends ListView {

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits the 30 size bits a MeasureSpec keeps beside its two mode
		// bits; with AT_MOST, ListView measures every child and adds their heights up.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
