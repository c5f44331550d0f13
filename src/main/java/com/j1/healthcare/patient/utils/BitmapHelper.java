package com.j1.healthcare.patient.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Gives each caller its own BitmapUtils (callers change its defaults) and builds display configs
 * with a loading and a failure picture.
 */
public class BitmapHelper {

	public static BitmapUtils getBitmapUtils(Context context) {
		return new BitmapUtils(context);
	}

	public static BitmapDisplayConfig setBitmapDisplayConfig(Drawable loadingDrawable, Drawable failedDrawable) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingDrawable(loadingDrawable);
		config.setLoadFailedDrawable(failedDrawable);
		return config;
	}
}
