/*
 * Sends one keep-alive request with the fixed token 1 on the connection, which must be set first,
 * then marks the connection idle again; if building or sending fails, the connection is
 * disconnected and so becomes trash for HYConnectPool.checkConnect to remove.
 */
package com.j1.wireless.sender;

import com.j1.pb.model.HYSystem;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectStatus;

/** 在一个空闲过久的连接上发心跳(token 1), 之后连接回到空闲 */
public class HYKeepAlive {

	public HYConnect connect;

	public void send() {
		HYSystem.KeepLiveRequest request = HYSystem.KeepLiveRequest.newBuilder().setStatus(1).build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);
		requestEntity.setToken(1);
		try {
			connect.send(requestEntity.data());
			connect.setStatus(HYConnectStatus.idle);
		} catch (Exception e) {
			connect.disconnect();
		}
	}
}
