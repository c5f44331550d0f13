// Stands in for Baidu push's PushManager, a service not to be had here: it accepts the calls and does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.List;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void setTags(Context context, List<String> tags) {
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
	}
}
