package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.GridView;

/**
 * A grid for list rows and scroll views: it is as tall as all its cells and never scrolls itself.
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	/**
	 * Splits the screen width, less the grid's padding and spacing, among the columns set before.
	 */
	public void setColumnWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int columns = Math.max(getNumColumns(), 1);
		int space = getPaddingLeft() + getPaddingRight() + getHorizontalSpacing() * (columns - 1);
		setColumnWidth((metrics.widthPixels - space) / columns);
	}
}
