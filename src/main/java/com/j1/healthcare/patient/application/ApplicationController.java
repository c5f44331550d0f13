package com.j1.healthcare.patient.application;

import android.app.Application;

import com.j1.healthcare.patient.activity.WelcomeActivity;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

public class ApplicationController extends Application {

	/**
	 * Every start of the process passes here, a link's too: the device values, the socket host that
	 * WelcomeActivity saved last (until it resolves the name again) and the logged-in user.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppContextObject.appContext = getApplicationContext();
		WelcomeActivity.getDeviceInfo(this);
		Constants.setSOCKET_SERVER_HOST(getSharedPreferences(Constants.SP_FILE_NAME_USER_PROFILE, MODE_PRIVATE)
				.getString("socket_host_ip", Constants.SOCKET_SERVER_HOST));
		HYUserSessionCacheBean.shareInstance().getUserAndTokenFromDb();
	}

	/** 退出应用前关闭长连接 */
	public static void exit() {
		HYKeepAliveManager.shareInstance().close();
	}
}
