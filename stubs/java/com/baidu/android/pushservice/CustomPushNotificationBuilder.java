// Stands in for Baidu push's CustomPushNotificationBuilder, a service not to be had here: it accepts the calls and does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconViewId, int titleViewId, int textViewId) {
	}

	public void setNotificationFlags(int flags) {
	}

	public void setNotificationDefaults(int defaults) {
	}

	public void setStatusbarIcon(int icon) {
	}

	public void setLayoutDrawable(int drawable) {
	}
}
