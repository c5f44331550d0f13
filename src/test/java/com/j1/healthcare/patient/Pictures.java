package com.j1.healthcare.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** For tests: the device's pictures: an SD card, the gallery (MediaStore's images) and the camera. */
public final class Pictures {

	/** Inserts the SD card and gives the device an empty gallery. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** A picture file as a camera or the gallery holds it. */
	public static File picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** A picture in an album of the gallery; returns its path. */
	public static String inGallery(String album, long albumId, String name) throws Exception {
		File file = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name), 0xff3366cc);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(albumId));
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** The camera the screen started: writes the picture where the screen asked for it and returns RESULT_OK. */
	public static String camera(Activity screen) throws Exception {
		Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Android hands the camera the file as the gallery's content URI of that file
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String path = output.getPath();
		try (Cursor file = screen.getContentResolver().query(output, null, null, null, null)) {
			if (ContentResolver.SCHEME_CONTENT.equals(output.getScheme()) && file.moveToFirst()) {
				path = file.getString(file.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		}
		picture(new File(path), 0xffcc3333);
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
		return path;
	}

	/** Gives a picked screen's result back to the screen that started it for a result. */
	public static void result(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** MediaStore's images on the device: the rows inserted, sorted as asked. */
	public static class Gallery extends ContentProvider {
		private static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID };
		private final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Object[] row = new Object[COLUMNS.length];
			row[0] = (long) rows.size() + 1;
			for (int i = 1; i < COLUMNS.length; i++) {
				row[i] = values.get(COLUMNS[i]);
			}
			rows.add(row);
			return Uri.withAppendedPath(uri, String.valueOf(row[0]));
		}

		/** scan_file: a file an app wrote enters the gallery; its content URI comes back. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			File file = new File(path);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
			values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<Object[]> sorted = new ArrayList<Object[]>();
			for (Object[] row : rows) {
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
					sorted.add(row);
				}
			}
			if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(sortOrder)) {
				sorted.sort((a, b) -> ((String) a[3]).compareTo((String) b[3]));
			}
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (Object[] row : sorted) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
