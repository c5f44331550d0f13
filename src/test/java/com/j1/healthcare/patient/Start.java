package com.j1.healthcare.patient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.j1.healthcare.patient.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import standin.TestServer;

/**
 * The app's start (README: mvn -q test -Dtest=Start): Robolectric, as the device, creates the application from the
 * manifest and launches the launcher screen; the stand-in server runs in the same JVM. Each screen reached is written
 * to target/screens as a PNG and its text printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestServer.start();
		try {
			showHall(AppRun.start(screen -> show(screen))).finish();
			System.out.println("== a second start");
			showHall(AppRun.start(screen -> show(screen)));
		} finally {
			TestServer.stop();
		}
	}

	/** The home page with its hall tab shown, once the banner's first picture is in. */
	private static HomePageActivity showHall(HomePageActivity home) throws Exception {
		Activity hall = AppRun.tab(home);
		// the banner's first picture, from the stand-in server, comes with the banner's first turn
		ImageView banner = hall.findViewById(R.id.iv_recommend_advert);
		TestServer.idleUntil(() -> banner.getDrawable() instanceof BitmapDrawable);
		show(home);
		return home;
	}

	private static int shown;

	private static void show(Activity screen) {
		View view = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + ++shown + "-" + screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")\n" + AppRun.text(view));
	}
}
