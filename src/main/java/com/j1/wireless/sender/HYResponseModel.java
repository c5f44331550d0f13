/*
 * Reduces a finished task's response to what a screen needs; isSuccess is simply the inverse of
 * isError.
 */
package com.j1.wireless.sender;

/** 交给界面的请求结果 */
public class HYResponseModel {

	public String errorInfo;

	public boolean isSuccess;

	public static HYResponseModel modelWithTask(HYReceiveTask task) {
		HYResponseModel model = new HYResponseModel();
		model.errorInfo = task.responseEntity.errorInfo;
		model.isSuccess = !task.responseEntity.isError;
		return model;
	}
}
