package com.j1.healthcare.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.j1.healthcare.patient.R;

/**
 * The taken-photo preview (take_photo_view): the picture with a cancel and a confirm button.
 */
public class TakePhotoView extends LinearLayout {

	public TakePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.take_photo_view, this);
	}
}
