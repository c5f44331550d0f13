package com.j1.healthcare.patient.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the Baidu push start in HomePageActivity: the cached push log, the bind flag, the
 * manifest meta values and the tags.
 */
public class BaiduPushUtils {

	public static String logStringCache = "";

	/**
	 * 读取保存的推送日志，没有时为""
	 */
	public static String getLogText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
	}

	/**
	 * 是否已绑定推送：绑定成功时 bind_flag 记为 "ok"
	 */
	public static boolean hasBind(Context context) {
		return "ok".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", ""));
	}

	public static String getMetaValue(Context context, String metaKey) {
		return CommonUtils.getMetaValue(context, metaKey);
	}

	/**
	 * 以逗号或空格分隔的标签；null 或空串得到空列表
	 */
	public static List<String> getTagsList(String originalText) {
		List<String> tags = new ArrayList<String>();
		if (originalText == null) {
			return tags;
		}
		for (String tag : originalText.split("[,\\s]+")) {
			if (tag.length() > 0) {
				tags.add(tag);
			}
		}
		return tags;
	}
}
