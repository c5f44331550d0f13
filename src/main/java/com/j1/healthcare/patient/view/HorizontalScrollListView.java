package com.j1.healthcare.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The hall's message list. Unlike PullUpDownListView it adds no header of its own.
 */
public class HorizontalScrollListView extends ListView {

	public HorizontalScrollListView(Context context) {
		super(context);
	}

	public HorizontalScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
