package com.j1.healthcare.patient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.j1.healthcare.patient.activity.GuideActivity;
import com.j1.healthcare.patient.activity.HomePageActivity;
import com.j1.healthcare.patient.activity.WelcomeActivity;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.TestServer;

/** For tests and the start: the app started as its users start it, Robolectric standing in for the device. */
public final class AppRun {

	/** Taps the launcher icon and follows the splash (and, on a first run, the guide's start button) to the home page. */
	public static HomePageActivity start() throws Exception {
		return start(screen -> {
		});
	}

	/** As start(), handing each screen on the way (the splash, the guide) to the given one. */
	public static HomePageActivity start(Consumer<Activity> shown) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		shown.accept(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get());
		Activity next = next(Activity.class);
		if (next instanceof GuideActivity) {
			shown.accept(next);
			((ViewPager) next.findViewById(R.id.vp_guide_image)).setCurrentItem(2);
			click(next, "立即体验");
			next = next(HomePageActivity.class);
		}
		return (HomePageActivity) next;
	}

	/** Waits for the screen the app starts next and creates it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
		assertTrue(name, type.isAssignableFrom(screen));
		return (T) Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The app's process ends and a new one starts, as the system does: the app's singletons and statics fresh, its
	 * preferences and database kept, the application created again.
	 */
	public static void newProcess() throws Exception {
		HYKeepAliveManager.shareInstance().close();
		for (Class<?> type : new Class<?>[] { HYKeepAliveManager.class, HYConnectPool.class, HYBusinessController.class,
				HYUserSessionCacheBean.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Constants.SOCKET_SERVER_HOST = null;
		Constants.DEVICE_UUID = "";
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * The home page's current tab: its screen created from the tab's intent and shown in the tab content,
	 * which a device's ActivityGroup does and Robolectric's TabHost leaves out.
	 */
	public static Activity tab(HomePageActivity home) {
		TabHost tabHost = home.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		Activity screen = Robolectric.buildActivity(classOf(intent), intent).create().start().postCreate(null).resume().get();
		ViewGroup content = home.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(screen.getWindow().getDecorView());
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the shown view whose text is the given one. */
	public static void click(Activity screen, String text) {
		View view = find(screen.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, view != null);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text a user sees on the screen, line by line. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The pop-up window shown last (a menu). */
	public static PopupWindow menu() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A finger taps the item's view. */
	public static void tap(AdapterView<?> view, int position) throws Exception {
		TestServer.idleUntil(() -> view.getChildCount() > position - view.getFirstVisiblePosition());
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
	}

	/** A list's own rows, without the headers and footers. */
	public static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** A finger drags the list down from its top and lets go. */
	public static void pull(ListView list) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 810; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 810, 0));
	}
}
