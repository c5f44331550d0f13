package com.j1.wireless.sender;

/** 界面回调: 收到服务器推送 */
public interface HYReceiveCallback {

	void success();
}
