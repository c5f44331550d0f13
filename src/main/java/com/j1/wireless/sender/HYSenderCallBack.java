package com.j1.wireless.sender;

/** 数据层回调: 处理应答(写缓存, 数据库), 返回是否更新界面 */
public interface HYSenderCallBack {

	boolean senderSuccess(HYReceiveTask task);

	boolean senderFailure(HYReceiveTask task);
}
