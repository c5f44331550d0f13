package com.j1.healthcare.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch; its look comes from the layout's button drawable.
 */
public class CheckSwitchButton extends CheckBox {

	public CheckSwitchButton(Context context) {
		super(context);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
