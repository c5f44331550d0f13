// Stands in for xUtils 2.x BitmapUtils: display loads an image from a file path, a file:// URI or an
// http(s) URL on a background thread, decodes it with BitmapFactory (scaled down to the max size)
// and shows it in the view on the main thread; a memory cache keeps what was shown.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike xUtils BitmapUtils, which keeps decoded images in both a memory cache and a disk cache,
 * this stub keeps them only in a static memory LruCache that all instances share, so an image is
 * read or downloaded again once it is evicted.
 */
public class BitmapUtils {

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, r -> {
		Thread thread = new Thread(r, "BitmapUtils");
		thread.setDaemon(true);
		return thread;
	});
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// the uri each view is to show last, so that a recycled view skips the images asked for before
	private static final Map<View, String> SHOWING = new WeakHashMap<View, String>();

	private final Context context;
	private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	private BitmapSize maxSize;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
		return this;
	}

	public BitmapUtils configDefaultBitmapMaxSize(BitmapSize size) {
		maxSize = size;
		return this;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		defaultDisplayConfig.setLoadingDrawable(context.getDrawable(resId));
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		defaultDisplayConfig.setLoadFailedDrawable(context.getDrawable(resId));
		return this;
	}

	/**
	 * Only the memory cache is emptied, since this stub has no disk cache, whereas xUtils'
	 * clearCache empties its disk cache too.
	 */
	public void clearCache() {
		CACHE.evictAll();
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, defaultDisplayConfig, new DefaultBitmapLoadCallBack<T>());
	}

	public <T extends View> void display(T container, String uri, BitmapDisplayConfig config) {
		display(container, uri, config, new DefaultBitmapLoadCallBack<T>());
	}

	public <T extends View> void display(T container, String uri, DefaultBitmapLoadCallBack<T> callBack) {
		display(container, uri, defaultDisplayConfig, callBack);
	}

	private <T extends View> void display(final T container, final String uri, final BitmapDisplayConfig config,
			final DefaultBitmapLoadCallBack<T> callBack) {
		if (container == null) {
			return;
		}
		SHOWING.put(container, uri);
		if (config.getLoadingDrawable() != null) {
			DefaultBitmapLoadCallBack.show(container, config.getLoadingDrawable());
		}
		callBack.onLoadStarted(container, uri, config);
		if (uri == null || uri.trim().length() == 0) {
			callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
			return;
		}
		Bitmap cached = CACHE.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final Bitmap.Config decodeConfig = bitmapConfig;
		final BitmapSize decodeSize = maxSize;
		LOADER.execute(() -> {
			final Bitmap bitmap = load(uri, decodeConfig, decodeSize);
			main.post(() -> {
				if (bitmap != null) {
					CACHE.put(uri, bitmap);
				}
				if (!uri.equals(SHOWING.get(container))) {
					return;
				}
				if (bitmap != null) {
					callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
				} else {
					callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
				}
			});
		});
	}

	private static Bitmap load(String uri, Bitmap.Config config, BitmapSize maxSize) {
		try {
			InputStream in;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15 * 1000);
				conn.setReadTimeout(15 * 1000);
				if (conn.getResponseCode() >= 300) {
					return null;
				}
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				HttpUtils.copy(in, bytes);
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			while (maxSize != null && maxSize.getWidth() > 0 && maxSize.getHeight() > 0
					&& (options.outWidth / options.inSampleSize > maxSize.getWidth()
					|| options.outHeight / options.inSampleSize > maxSize.getHeight())) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = config;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		}
	}
}
