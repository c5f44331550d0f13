/*
 * A spinner progress dialog in the loading_dialog style, with its message taken from the string
 * resources; showDialog only shows it.
 */
package com.j1.healthcare.patient.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.j1.healthcare.patient.R;

/** 加载中的对话框, 样式同LoadingDialog */
public class MyLoadingDialog extends ProgressDialog {

	public MyLoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		setMessage(context.getResources().getString(R.string.loding_dialog_message));
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	public void showDialog() {
		show();
	}
}
