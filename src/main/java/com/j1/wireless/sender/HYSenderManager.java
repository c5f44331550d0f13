/*
 * Gives each Context its own HYServiceController, created on first use by either senderService or
 * receiveService, and routes requests and push listeners to it.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.wireless.Business.HYServiceController;

import java.util.HashMap;
import java.util.Map;

/** 界面发请求和监听推送的入口, 每个Context一个HYServiceController; 在主线程调用 */
public class HYSenderManager {

	/**
	 * This is a plain HashMap with no locking, so every call has to come from the same thread.
	 */
	private static Map<Context, HYServiceController> controllers = new HashMap<Context, HYServiceController>();

	private static HYServiceController controller(Context context) {
		HYServiceController controller = controllers.get(context);
		if (controller == null) {
			controller = new HYServiceController(context);
			controllers.put(context, controller);
		}
		return controller;
	}

	public static void senderService(HYSenderResultModel resultModel, HYViewSenderCallback callback, Context context) {
		controller(context).addRequest(resultModel, callback);
	}

	public static void receiveService(HYReceiveResultModel resultModel, HYReceiveCallback callback, Context context) {
		controller(context).addListener(resultModel, callback);
	}

	public static void cancelAllReceiveAndRequest(Context context) {
		// The controller is removed first, so a later call for the same Context starts a fresh
		// one; the map keeps each Context until this is called.
		HYServiceController controller = controllers.remove(context);
		if (controller != null) {
			controller.cancelAllRequestAndReceive();
			controller.clean();
		}
	}
}
