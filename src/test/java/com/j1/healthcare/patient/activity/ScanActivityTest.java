package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/**
	 * A preview frame without a barcode leaves the scan going; one with a barcode opens the scan
	 * result with it as "barCode".
	 */
	@Test
	public void aFrameWithABarcodeOpensTheScanResult() {
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		int width = 320, height = 120;
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		activity.decodeFrame(frame, width, height);
		assertNull(shadowOf(activity).getNextStartedActivity());

		BitMatrix barcode = new Code128Writer().encode("6901234567892", BarcodeFormat.CODE_128, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = barcode.get(x, y) ? 0 : (byte) 255;
			}
		}
		activity.decodeFrame(frame, width, height);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("6901234567892", started.getStringExtra("barCode"));
	}
}
