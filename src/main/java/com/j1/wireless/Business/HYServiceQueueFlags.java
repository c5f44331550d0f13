/*
 * Holds the display options and view callback for one pending request, stored by token in the
 * controller; sendSuccess and sendFailure forward a response to the callback and do nothing when
 * it is null.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYViewSenderCallback;

public class HYServiceQueueFlags {

	public int token;

	public HYViewSenderCallback callback;

	public boolean isShowLoaddingAnyway;

	/** 是否显示加载框 */
	public boolean isShowLoading;

	public String textLoading;

	public boolean isShowError;

	public boolean isShowCancel;


	public void sendSuccess(HYResponseModel model) {

		if (callback != null) {
			callback.success(model);
		}
	}

	public void sendFailure(HYResponseModel model) {

		if (callback != null) {
			callback.failure(model);
		}
	}



}
