/*
 * Holds the app's open connections under the pool's lock, hands out idle ones, creates new ones up
 * to a capacity and drops those marked trash. A new connection made while isSendDeviceInfo is
 * false first sends a device-info request and only then joins the pool. The flag then stays true,
 * so later connections skip that step.
 */
package com.j1.wireless.sender.network;

import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYSystem;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.HYSender;
import com.j1.wireless.sender.HYSenderTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 连接池: 最多Constants.CONNECTION_MAX_CAPACITY个连接. 断开后第一个新连接先发送设备信息(deviceInfoRequest)
 */
public class HYConnectPool {

	private static HYConnectPool instance = null;

	public volatile boolean isSendDeviceInfo = false;

	private List<HYConnect> connects = new ArrayList<HYConnect>();

	public static synchronized HYConnectPool shareInstance() {
		if (instance == null) {
			instance = new HYConnectPool();
		}
		return instance;
	}

	public synchronized List<HYConnect> getAllConnect() {
		// Returns a copy so callers can iterate without holding the lock.
		return new ArrayList<HYConnect>(connects);
	}

	public synchronized List<HYConnect> getAllIdleConnect() {
		List<HYConnect> idle = new ArrayList<HYConnect>();
		for (HYConnect c : connects) {
			if (c.getStatus() == HYConnectStatus.idle) {
				idle.add(c);
			}
		}
		return idle;
	}

	/** 移除并关闭trash连接 */
	public synchronized void checkConnect() {
		Iterator<HYConnect> iterator = connects.iterator();
		while (iterator.hasNext()) {
			HYConnect c = iterator.next();
			if (c.getStatus() == HYConnectStatus.trash) {
				iterator.remove();
				// disconnect closes the channel again, and the selector is closed here because
				// disconnect leaves it open; close errors are ignored.
				c.disconnect();
				try {
					c.sel.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 取一个空闲连接, 没有时新建(连接时不占用连接池); 连接数已满时返回null */
	public HYConnect getObject(HYSenderTask task) throws Exception {
		synchronized (this) {
			for (HYConnect c : connects) {
				if (c.getStatus() == HYConnectStatus.idle) {
					return c;
				}
			}
			if (connects.size() >= Constants.CONNECTION_MAX_CAPACITY) {
				return null;
			}
		}
		// The connect runs outside the lock, so other callers are not blocked for up to the
		// connect timeout.
		HYConnect connect = new HYConnect(Constants.getSOCKET_SERVER_HOST(), Constants.SOCKET_SERVER_PORT,
				Constants.CONNECTION_CREATE_TIME_OUT);
		synchronized (this) {
			if (!isSendDeviceInfo) {
				HYSystem.deviceInfoRequest.Builder builder = HYSystem.deviceInfoRequest.newBuilder();
				builder.setUuid(Constants.DEVICE_UUID);
				builder.setAppVersion(Constants.APP_VERSION_CODE);
				builder.setModel(Constants.DEVICE_MODEL);
				// The channel field is optional and is set only when the code is non-null.
				if (Constants.CHANNEL_CODE != null) {
					builder.setChannel(Constants.CHANNEL_CODE);
				}
				HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(builder.build());
				requestEntity.setToken(HYSender.createRequestToken());
				try {
					connect.send(requestEntity.data());
				} catch (Exception e) {
					// On failure both the socket and its selector are closed and the flag stays
					// false, so the next new connection sends the device info again.
					connect.disconnect();
					connect.sel.close();
					throw e;
				}
				isSendDeviceInfo = true;
			}
			connects.add(connect);
		}
		return connect;
	}
}
