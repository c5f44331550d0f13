package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.TestServer;

/** Scanning a barcode from the hall; the test hands the scan screen the camera's preview frames. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends TestServer {

	private static final int WIDTH = 320, HEIGHT = 120;

	@Test
	public void aScannedCodeOpensItsPage() throws Exception {
		ScanActivity scan = open();
		// a frame without a barcode leaves the scan going: the camera is asked for the next frame, which preview checks
		byte[] blank = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(blank, (byte) 255);
		preview(scan, blank);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		preview(scan, frame("6901234567892"));
		ScanResultActivity result = AppRun.next(ScanResultActivity.class);
		Intent page = AccountTest.started();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://mobile-web.example/baike/drug/1.html", ((H5Request) page.getSerializableExtra("h5Request")).getUrl());
		assertTrue(scan.isFinishing() && result.isFinishing());
	}

	@Test
	public void anUnknownCodeGetsTheSorryScreenWhichScansAgain() throws Exception {
		preview(open(), frame("1234567890"));
		ScanResultActivity result = AppRun.next(ScanResultActivity.class);
		TestServer.idleUntil(() -> result.findViewById(R.id.btn_scan_again).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, result.findViewById(R.id.tv_empty_sorry).getVisibility());
		AppRun.click(result, "重新扫描");
		AppRun.next(ScanActivity.class);
		assertTrue(result.isFinishing());
	}

	/** The server's refusal of a code (no scan yields a blank one) replaces the sorry text. */
	@Test
	public void aBlankCodeShowsTheServersMessage() throws Exception {
		AppRun.start();
		ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class).putExtra("barCode", " ")).setup().get();
		TextView sorry = result.findViewById(R.id.tv_empty_sorry);
		TestServer.idleUntil(() -> sorry.getVisibility() == View.VISIBLE);
		assertEquals("条码为空，请重新扫描", sorry.getText().toString());
	}

	/** The scan screen from the hall, its preview's surface created, so that it opens the camera. */
	static ScanActivity open() throws Exception {
		AppRun.tab(AppRun.start()).findViewById(R.id.rl_scan).performClick();
		ScanActivity scan = AppRun.next(ScanActivity.class);
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return scan;
	}

	/**
	 * The camera the screen opened hands a frame of WIDTH x HEIGHT to the one-shot preview callback it was given,
	 * which it forgets as it does so.
	 */
	private static void preview(ScanActivity scan, byte[] frame) {
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		camera.setParameters(parameters);
		Camera.PreviewCallback asked = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		assertNotNull("the camera was not asked for a frame", asked);
		camera.setOneShotPreviewCallback(null);
		asked.onPreviewFrame(frame, camera);
	}

	/** A preview frame (its luminance plane first) holding the code as a barcode. */
	static byte[] frame(String code) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		BitMatrix barcode = new Code128Writer().encode(code, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				frame[y * WIDTH + x] = barcode.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
