/*
 * Uploads one audio file by multipart POST to the upload URL while a non-cancelable progress
 * dialog is shown. The outcome goes to one static listener set beforehand: SUCCESS with the
 * response body, or FAIL with the error message. Setting a listener replaces the previous one for
 * all later uploads.
 */
package com.j1.healthcare.patient.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

public class AudioHttpUtils {

	/**
	 * Holds the dialog from the latest onStart; whichever callback finishes dismisses the dialog
	 * held at that moment.
	 */
	private static ProgressDialog progressDialog;

	private static IUploadAudioResult updateResult;

	/**
	 * <pre>
	 * 设置上传音频结果监听器
	 * <pre>
	 * @param {IUploadAudioResult} iUploadAudioResult 上传音频结果侦听器
	 */
	public static void setUpdateAudioResultListener(IUploadAudioResult iUploadAudioResult) {
		AudioHttpUtils.updateResult = iUploadAudioResult;
	}

	/**
	 * 调用此方法上传音频
	 * 
	 * @param audioPaths 音频文件路径
	 * @param mContext 显示上传进度框的上下文
	 */
	public static void setAudioToServer(String audioPaths, final Context mContext) {
		RequestParams params = new RequestParams();
		// Sent as the multipart part named "file".
		params.addBodyParameter("file", new File(audioPaths));

		HttpUtils http = new HttpUtils();
		// 180000 ms is three minutes.
		http.configTimeout(180000);
		http.send(HttpRequest.HttpMethod.POST, Constants.UPLOAD_RESOURCE_SERVER_URL,
				params,
				new RequestCallBack<String>() {

			@Override
			public void onStart() {

				LogUtils.d("conn...");
				// The final false makes the dialog non-cancelable, so only onSuccess or onFailure
				// closes it.
				progressDialog = ProgressDialog.show(mContext, "",
						"正在上传语音...",
						false);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// True while the request body is being sent, false while the reply is being read.
				if (isUploading) {
					LogUtils.d("upload: " + current + "/" + total);
				} else {
					LogUtils.d("reply: " + current + "/" + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("upload response:" + responseInfo.result);
				LogUtils.d("上传音频成功");
				progressDialog.dismiss();
				// With no listener set, the result is only logged.
				if (updateResult != null) {
					updateResult.uploadResult(IUploadAudioResult.SUCCESS,
							responseInfo.result);
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

				LogUtils.d(msg);
				progressDialog.dismiss();
				if (updateResult != null) {
					updateResult.uploadResult(IUploadAudioResult.FAIL, msg);
				}
			}
		});
	}

	public static interface IUploadAudioResult {

		static final int SUCCESS = 1;
		static final int FAIL = 2;

		public void uploadResult(int status, String result);

	}

}
