package com.j1.healthcare.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.j1.healthcare.patient.R;

/**
 * The taken-photo preview (take_photo_view): the picture with a cancel and a confirm button,
 * either of which closes the preview.
 */
public class TakePhotoView extends LinearLayout implements View.OnClickListener {

	public TakePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.take_photo_view, this);
		findViewById(R.id.bt_take_cancel).setOnClickListener(this);
		findViewById(R.id.bt_take_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setVisibility(View.GONE);
	}
}
