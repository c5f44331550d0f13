package com.j1.healthcare.patient.application;

import android.app.Application;

import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.wireless.sender.HYKeepAliveManager;

public class ApplicationController extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContextObject.appContext = getApplicationContext();
	}

	/** 退出应用前关闭长连接 */
	public static void exit() {
		HYKeepAliveManager.shareInstance().close();
	}
}
