package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import com.j1.healthcare.patient.AppRun;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TestServer;

/** Back twice within 2 s on the home page ends the app (a class of its own: the app's process is gone after it). */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends TestServer {

	@Test
	public void backTwiceWithin2SecondsExits() throws Exception {
		HomePageActivity home = AppRun.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		int shown = ShadowToast.shownToastCount();
		// System.exit is held here, so that the test's JVM lives on
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			home.dispatchKeyEvent(back);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
