/*
 * Pairs a service code with a screen's push callback and listener model; sendCallback notifies the
 * screen and does nothing when no callback is set.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;

/** HYServiceController.receiveQueueHashMap中一个推送监听, 按serviceCode */
public class HYServiceReceiveQueueFlags {

	public int serviceCode;

	public HYReceiveCallback receiveCallback;

	public HYReceiveResultModel resultModel;

	public void sendCallback() {
		if (receiveCallback != null) {
			receiveCallback.success();
		}
	}
}
