/*
 * Lets a screen receive a request's outcome as one HYResponseModel.
 */
package com.j1.wireless.sender;

/** 界面回调: 请求的结果, 在主线程 */
public interface HYViewSenderCallback {

	void success(HYResponseModel responseModel);

	void failure(HYResponseModel responseModel);
}
