/*
 * Drives the home page under Robolectric against the test server that TestServer provides. Each
 * test starts the app with AppRun.start, then clicks the bottom bar, sends Back key events or
 * pushes home sessions through HomeHandlers. TestServer.idleUntil waits until the app's
 * asynchronous work shows up in HYUserSessionCacheBean, on a hall badge or in the server's stored
 * sessions. The icons helper checks all four bar icons together, and badge reads a hall counter;
 * MainActivityTest imports badge as well.
 */
package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.pb.model.HYHome;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.HomeHandlers;
import standin.TestServer;

/** The home page: its tabs, the Back exit and the pushes it registers for. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest extends TestServer {


	@Test
	public void tabsChangeTheirIconsAndTheStartLoadsTheDepartmentsAndTheVerifyPush() throws Exception {
		// After each bar click, only the clicked tab's icon takes its chosen drawable and the
		// other three go back to normal, while AppRun.tab reports the activity the tab host now
		// shows.
		HomePageActivity home = AppRun.start();
		icons(home, R.drawable.menu_hall_choose, R.drawable.menu_talk_normal, R.drawable.menu_ask_normal, R.drawable.nav_menu_my_n);
		assertTrue(AppRun.tab(home) instanceof MainActivity);
		home.findViewById(R.id.ll_online_question).performClick();
		icons(home, R.drawable.menu_hall_normal, R.drawable.menu_talk_choose, R.drawable.menu_ask_normal, R.drawable.nav_menu_my_n);
		assertTrue(AppRun.tab(home) instanceof DoctorActivity);
		home.findViewById(R.id.ll_quick_question).performClick();
		icons(home, R.drawable.menu_hall_normal, R.drawable.menu_talk_normal, R.drawable.menu_ask_choose, R.drawable.nav_menu_my_n);
		assertTrue(AppRun.tab(home) instanceof QuestionAnswerActivity);
		home.findViewById(R.id.ll_my).performClick();
		icons(home, R.drawable.menu_hall_normal, R.drawable.menu_talk_normal, R.drawable.menu_ask_normal, R.drawable.nav_menu_my_p);
		assertTrue(AppRun.tab(home) instanceof MyCenterActivity);
		home.findViewById(R.id.ll_home).performClick();
		icons(home, R.drawable.menu_hall_choose, R.drawable.menu_talk_normal, R.drawable.menu_ask_normal, R.drawable.nav_menu_my_n);
		// the forms' department choices
		TestServer.idleUntil(() -> HYUserSessionCacheBean.shareInstance().departmentList.size() == server.records("department").size());
		// The wait above compares only the count, so this check also pins the first entry by name.
		assertEquals("内科", HYUserSessionCacheBean.shareInstance().departmentList.get(0).getName());
		// the server's verify push, with the device's token
		TestServer.idleUntil(() -> HYUserSessionCacheBean.shareInstance().deviceToken != null);
	}

	/** Back twice within 2 s ends the process (System.exit), which no test can pass: here Back comes later. */
	@Test
	public void backShowsTheExitHintAndAgainAfter2Seconds() throws Exception {
		HomePageActivity home = AppRun.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Toasts shown while the app started are counted first, so the later checks compare
		// against this count rather than against zero.
		int shown = ShadowToast.shownToastCount();
		// True means the page consumed Back instead of closing; the first press only shows the
		// exit hint.
		assertTrue(home.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		// The sleep moves the wall clock and idleFor moves the paused main looper's clock, both
		// past 2 s. Whichever clock the page measures the window with, the next Back therefore
		// counts as a first press again.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(home.dispatchKeyEvent(back));
		// A second hint instead of an exit: two hints in all since the count was taken, and the
		// page keeps running.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());
	}

	@Test
	public void pushedSessionsAreStoredAnsweredAndCountedInTheHall() throws Exception {
		HomePageActivity home = AppRun.start();
		// Logged out, the hall can only show sessions pushed to everybody, which is what the user
		// id -1 below does.
		AccountTest.loggedOut();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		TestServer.idleUntil(() -> !HYUserSessionCacheBean.shareInstance().departmentList.isEmpty());
		// the day's news, for everybody
		String ids = HomeHandlers.pushHomeSessions(-1, HYHome.HomeSession.newBuilder().setMsgId("2").setAction(HYHome.HomeSessionType.Notice)
				.setTitle("健康资讯").setContent("秋季流感高发").build());
		// The one notice raises the news counter from none to 1.
		TestServer.idleUntil(() -> badge(hall, R.id.tv_health_news).equals("1"));
		// pushHomeSessions returns the pushed ids as one string, and the wait ends once the
		// server's homeSessionsStored contains it.
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(ids));
	}

	/**
	 * The four ids are the expected drawables in bar order. getCreatedFromResId compares the
	 * resource each drawable was loaded from, not its pixels.
	 */
	private static void icons(HomePageActivity home, int hall, int consult, int questions, int my) {
		assertEquals(hall, shadowOf(((ImageView) home.findViewById(R.id.iv_nav_home)).getDrawable()).getCreatedFromResId());
		assertEquals(consult, shadowOf(((ImageView) home.findViewById(R.id.iv_online_question)).getDrawable()).getCreatedFromResId());
		assertEquals(questions, shadowOf(((ImageView) home.findViewById(R.id.iv_quick_question)).getDrawable()).getCreatedFromResId());
		assertEquals(my, shadowOf(((ImageView) home.findViewById(R.id.iv_nav_my)).getDrawable()).getCreatedFromResId());
	}

	/** The unread count a hall button shows, "" for none. */
	static String badge(MainActivity hall, int id) {
		TextView badge = hall.findViewById(id);
		// A hidden counter reads as "" whatever text it still holds, so a cleared badge compares
		// equal to "".
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}
}
