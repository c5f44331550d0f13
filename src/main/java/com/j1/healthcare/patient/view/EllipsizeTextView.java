package com.j1.healthcare.patient.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that ends its last allowed line with "…" when the (styled) text is longer.
 */
public class EllipsizeTextView extends TextView {

	public EllipsizeTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
