/*
 * Runs a barcode scan loop on the camera. onResume opens the camera once the preview surface
 * exists, either at once or later from surfaceCreated, and onPause stops and releases it. Frames
 * are requested one at a time with a one-shot preview callback, so onPreviewFrame runs once per
 * request. decodeFrame either ends the screen on a hit or asks for one more frame. The shared
 * camera field is null while no camera is held, and both onPause and decodeFrame check it before
 * use.
 */
package com.j1.healthcare.patient.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 扫描条码: shows the camera preview and decodes its frames one at a time. The first barcode found
 * beeps and opens ScanResultActivity with it as "barCode".
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	@ViewInject(R.id.preview_view)
	private SurfaceView previewView;

	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it lets onResume open the camera at once
	 * when the surface is already there, instead of waiting for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * One reader serves every frame; decodeFrame resets it after each attempt.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scann);
		ViewUtils.inject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		if (hasSurface) {
			openCamera(holder);
		} else {
			// The camera needs a surface to preview on, so opening waits for surfaceCreated.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Clearing the preview callback before release keeps onPreviewFrame from running against a
		// released camera.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Turns the shown preview by 90 degrees; the frame bytes handed to onPreviewFrame keep
			// the sensor's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Asks for a single frame; decodeFrame renews the request after each frame without a
			// barcode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The byte array carries no dimensions, so the preview size is read from the camera for
		// each frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		decodeFrame(data, size.width, size.height);
	}

	/**
	 * Decodes one preview frame (YUV, its luminance plane first). Without a barcode in it, the
	 * camera is asked for the next frame.
	 */
	private void decodeFrame(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The crop is the whole frame (left 0, top 0, full width and height), and false means
			// the luminance is not mirrored horizontally.
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			// 这一帧没有条码
		} finally {
			// Runs after both a hit and a miss, so no state from one frame is left for the next.
			reader.reset();
		}
		if (result != null) {
			playBeep();
			Intent intent = new Intent(this, ScanResultActivity.class);
			intent.putExtra("barCode", result.getText());
			startActivity(intent);
			// Finishing ends the loop; onPause then releases the camera.
			finish();
		} else if (camera != null) {
			// After onPause has released the camera this field is null, so no new frame is
			// requested then.
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void playBeep() {
		// create returns null when the sound can't be loaded, and then no beep plays.
		MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each beep has its own player, released as soon as the sound ends.
					mp.release();
				}
			});
			player.start();
		}
	}

	@OnClick(R.id.btn_cancel_scan)
	public void clickView(View v) {
		finish();
	}
}
