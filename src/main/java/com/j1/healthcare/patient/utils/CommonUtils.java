/*
 * Static helpers that read network state from the connectivity service and application meta-data
 * from the package manager.
 */
package com.j1.healthcare.patient.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the app-wide context in AppContextObject.appContext, so it works only after
	 * ApplicationController.onCreate has set it. Mobile data gives false; only a connected Wi-Fi
	 * network gives true.
	 */
	public static boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) AppContextObject.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** manifest中application的meta-data, 没有时为null */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data. Values come back typed,
			// so toString turns a numeric entry such as 123 into "123".
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
