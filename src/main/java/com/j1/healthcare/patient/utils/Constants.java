/*
 * Gathers app-wide settings: broadcast action names, storage folders, server endpoints and
 * connection limits as constants, plus public mutable statics for device details, the socket host
 * and a case id. getSOCKET_SERVER_HOST falls back to a fixed IP while no host is set.
 * isTokenHostUrl matches a URL against the listed token hosts by scheme and host prefix.
 */
package com.j1.healthcare.patient.utils;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {
	// Broadcast action
	public static final String BROADCAST_ACTION_RECOVERY = "action.recovery";
	public static final String BROADCAST_ACTION_ADD_DOSSIER_FOLDER = "action.add.dossier.folder";
	public static final String BROADCAST_ACTION_ADD_NEW_COURSE = "action.add.new.course";
	public static final String BROADCAST_ACTION_USER_LOGIN = "action.user.login";
	public static final String BROADCAST_ACTION_USER_LOGOUT = "action.user.logout";
	public static final String BROADCAST_ACTION_USER_UPDATE = "action.user.update";
	
	public static final String BROADCAST_ACTION_MY_QUESTION = "action.my.question";
	

	// sharedPreference data
	public static final String SP_FILE_NAME_USER_PROFILE = "user_profile";

	// connection type
	public static final String NETWORK_CONNECTION_TYPE_NONE = null;
	public static final String NETWORK_CONNECTION_TYPE_2G = "2G";
	public static final String NETWORK_CONNECTION_TYPE_3G = "3G";
	public static final String NETWORK_CONNECTION_TYPE_WIFI = "WIFI";

	//files path
	public static final String APP_PICTURE_FOLDER = "J1/Picture/";
	public static final String APP_DOWNLOAD_PHOTO_CACHE_FOLDER = "J1/Download_Photo_Cache/";
	public static final String APP_PHOTO_CACHE_FOLDER = "J1/Photo_Cache/";

	// page size
	public static final Integer PAGE_SIZE = 10;

	// resource server
	public static final String UPLOAD_RESOURCE_SERVER_HOST = "http://files.example/upload";
	
	/**
	 * Appends another "/upload" to the host value, so the path ends in /upload/upload.
	 */
	public static final String UPLOAD_RESOURCE_SERVER_URL = UPLOAD_RESOURCE_SERVER_HOST + "/upload";
	public static final String DOWNLOAD_RESOURCE_SERVER_URL = "";

	//设备的UUID
	public static String DEVICE_UUID = "";
	//app的version 

	public static Integer APP_VERSION_CODE = 1;

	public static String DEVICE_MODEL = "";
	public static String DEVICE_SYSTEM_VERSION = "";
	public static String  DEVICE_MAC = "";
	public static String CHANNEL_CODE = "";
	public static List<String> CONNECT_TYPE = new ArrayList<String>();

	// 病历页面Id
	public static int CASE_ID = -10;
	//语音存放路径
	public static String CHAT_AUDIO_FILE_PATH = "J1/Record";

	//日志位置
	public static String PATIENT_LOG_FILE_PATH = "J1/PatientLog";

	// socket server
	public static final String SOCKET_SERVER_HOST_NAME = "socket-server.example";
	public static final String SOCKET_SERVER_HOST_DEFAULT_IP = "203.0.113.5";
	public static String SOCKET_SERVER_HOST ;
	/**
	 * Returns the stored host when StringUtils.isNotBlank accepts it, and
	 * SOCKET_SERVER_HOST_DEFAULT_IP otherwise; the field stays null until setSOCKET_SERVER_HOST
	 * assigns it.
	 */
	public static String getSOCKET_SERVER_HOST() {
		if(StringUtils.isNotBlank(SOCKET_SERVER_HOST)){
			// Both branches log at error level, so every lookup leaves a log line.
			LogUtils.e("isNotBlank getSOCKET_SERVER_HOST");
			return SOCKET_SERVER_HOST;
		}else{
			LogUtils.e("default getSOCKET_SERVER_HOST");
			return SOCKET_SERVER_HOST_DEFAULT_IP;}
	}
	/**
	 * @param sOCKET_SERVER_HOST the sOCKET_SERVER_HOST to set
	 */
	public static void setSOCKET_SERVER_HOST(String sOCKET_SERVER_HOST) {
		// A blank value is stored as given; the getter decides whether to use it.
		SOCKET_SERVER_HOST = sOCKET_SERVER_HOST;
	}

	public static final Integer SOCKET_SERVER_PORT = 443;

	public static final Integer CONNECTION_CREATE_TIME_OUT = 6000;
	public static final Integer CONNECTION_IDLE_TIME_OUT = 360000;
	public static final Integer CONNECTION_MAX_CAPACITY = 6;

	public static final String H5_HOST = "http://mobile-web.example/native";
	public static final String MY_ORDER_LIST_URL = "http://mobile-web.example/mall/orderlist.html";
	public static final String MALL_INDEX_URL = "http://mobile-web.example/mall/index.html";

	/** The hosts of the app's own web pages: only their pages are given the session token */
	public static final List<String> H5_TOKEN_HOSTS = Arrays.asList("mobile-web.example", "app.vendor.example",
			"app.healthvendor.example", "app.pharmacy.example", "app.healthapp.example", "mall.healthapp.example",
			"app.patient.example", "app.clinic.example");

	/** Whether url is a page of H5_TOKEN_HOSTS, read from its start as every URL parser reads it */
	public static boolean isTokenHostUrl(String url) {
		// Tries each listed host in turn and returns on the first match.
		for (String host : H5_TOKEN_HOSTS) {
			// Requiring "/" right after the host keeps three kinds of URL from matching: a longer
			// host that merely begins with a listed name, a host followed by a port, and a bare
			// host with no path. The test is case-sensitive, so an upper-case scheme or host also
			// fails.
			if (url != null && (url.startsWith("http://" + host + "/") || url.startsWith("https://" + host + "/"))) {
				return true;
			}
		}
		// Also reached for a null url, after the loop skips every host.
		return false;
	}
}
