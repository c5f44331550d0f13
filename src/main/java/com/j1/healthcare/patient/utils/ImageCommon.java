package com.j1.healthcare.patient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shrinks a picture before upload: decodes it at most MAX_SIDE pixels on its longer side and
 * writes it as JPEG to <external storage>/J1/Photo_Cache/<fileName>, the file ImgHttpUtils then
 * sends.
 */
public class ImageCommon {

	private static final int MAX_SIDE = 800;
	private static final int QUALITY = 80;

	private static Bitmap bitmap;

	public static void getimage(String srcPath, String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/J1/Photo_Cache/");
		folder.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, fileName));
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Frees the picture getimage kept, once the upload is over.
	 */
	public static void bitmapRecycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
}
