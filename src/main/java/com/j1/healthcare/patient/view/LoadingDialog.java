/*
 * Static factories that build spinner-style ProgressDialogs in the loading_dialog theme but do not
 * show them, using the default loading text when no message is given. Each call replaces the
 * shared static progressDialog, so it refers only to the dialog created last.
 */
package com.j1.healthcare.patient.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.StringUtils;

public class LoadingDialog {

	private static ProgressDialog progressDialog;

	public static ProgressDialog CreateDialog(Context context) {

		progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getResources().getString(R.string.loding_dialog_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return progressDialog;
	}

	public static ProgressDialog CreateCancelableDialog(Context context, String message) {

		progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		progressDialog.setCancelable(true);
		// When StringUtils.isNotBlank rejects the message, the default loading text is used
		// instead.
		if (StringUtils.isNotBlank(message)) {
			progressDialog.setMessage(message);
		}else {
			progressDialog.setMessage(context.getResources().getString(R.string.loding_dialog_message));
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return progressDialog;
	}
	public static ProgressDialog CreateCancelableDialog(Context context) {

		// setCancelable is not called here, so the dialog keeps the Dialog default, under which
		// back cancels it.
		progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		progressDialog.setMessage(context.getResources().getString(R.string.loding_dialog_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return progressDialog;
	}


}
