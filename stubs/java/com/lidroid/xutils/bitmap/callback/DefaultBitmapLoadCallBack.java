// Stands in for xUtils 2.x DefaultBitmapLoadCallBack: shows what BitmapUtils.display loaded, or the
// failure drawable, in the view (an ImageView's image, any other view's background).
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public class DefaultBitmapLoadCallBack<T extends View> {

	public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
	}

	public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
		show(container, new BitmapDrawable(container.getResources(), bitmap));
	}

	public void onLoadFailed(T container, String uri, Drawable drawable) {
		if (drawable != null) {
			show(container, drawable);
		}
	}

	public static void show(View container, Drawable drawable) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(drawable);
		} else {
			container.setBackground(drawable);
		}
	}
}
