/*
 * Exercises the hall tab and the lobby reached from its banner. It covers the banner's own paging,
 * taps and swipes, the section buttons before and after login, and sessions pushed to a logged-in
 * user, from the hall's reminder and badge to the intent each lobby row starts. The helpers at the
 * end build taps and swipes from raw MotionEvents, find the selected banner page from its
 * indicator drawables and read a row's unread mark as the adapter draws it. AccountTest.started
 * supplies the intent a click started.
 */
package com.j1.healthcare.patient.activity;

import static com.j1.healthcare.patient.activity.HomePageActivityTest.badge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.AdvertView;
import com.j1.pb.model.HYHome;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.HomeHandlers;
import standin.TestServer;

/** The hall tab and the lobby: banner, sections, unread sessions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestServer {


	@Test
	public void theBannerPagesByItselfAndOpensItsTargets() throws Exception {
		// a fourth banner without a link, for this test only
		server.records("banner").add(new String[] { "4", "banner2.png", "" });
		MainActivity hall = (MainActivity) AppRun.tab(AppRun.start());
		AdvertView banner = hall.findViewById(R.id.av_advert);
		ViewGroup pages = banner.findViewById(R.id.ll_indicator);
		// One indicator dot per banner record, so four dots mean the extra record was loaded.
		TestServer.idleUntil(() -> pages.getChildCount() == 4);
		server.records("banner").remove(3);
		// the first banner after 4 s, the second 3 s later
		TestServer.idleUntil(() -> shown(pages) == 1);
		// Down at 100 and up at 110 is a tap on the page shown, here page 1, whose link resolves
		// to UrlSchemeActivity.
		touch(banner, 100, 110);
		Intent link = AccountTest.started();
		assertEquals("j1wireless://doctor?", link.getDataString());
		assertEquals(UrlSchemeActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// a swipe to the left: back to the first
		touch(banner, 300, 100);
		// From page 1 the swipe steps back to page 0.
		assertEquals(0, shown(pages));
		touch(banner, 100, 110);
		Intent page = AccountTest.started();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://mobile-web.example/health/topic.html", ((H5Request) page.getSerializableExtra("h5Request")).getUrl());
		// the banner without a link opens nothing
		touch(banner, 300, 100);
		// From page 0 the same swipe wraps to page 3, the banner added above.
		assertEquals(3, shown(pages));
		touch(banner, 100, 110);
		// Nothing was started, so the tap on a banner without a link only landed on the page.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// a list that takes the finger cancels the touch: the banner pages on by itself again
		long time = SystemClock.uptimeMillis();
		banner.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_CANCEL, 100, 50, 0));
		// Auto paging resumes from page 3 and wraps round to page 0.
		TestServer.idleUntil(() -> shown(pages) == 0);
	}

	@Test
	public void sectionsOpenTheirScreensLoggingInWhereAsked() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.loggedOut();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		// Logged out, these first buttons open their screens directly; the drug shop opens a web
		// page, checked by its URL instead.
		assertEquals(MyQuestionListActivity.class, AccountTest.opens(hall, R.id.rl_question));
		assertEquals(NewsListActivity.class, AccountTest.opens(hall, R.id.rl_health_news));
		assertEquals("http://mall.healthapp.example/mall/index.html", AccountTest.page(hall, R.id.rl_drug_shop));
		assertEquals(BaikeHomeActivity.class, AccountTest.opens(hall, R.id.rl_health_wiki));
		assertEquals(ScanActivity.class, AccountTest.opens(hall, R.id.rl_scan));
		assertEquals(ChattingActivity.class, AccountTest.opens(hall, R.id.rl_j1_doctor));
		for (int needsLogin : new int[] { R.id.rl_talk_call, R.id.rl_my_doctor, R.id.rl_dossier_folder }) {
			// The reset makes the toast read below belong to this button's click and not to an
			// earlier one.
			ShadowToast.reset();
			assertEquals(LoginActivity.class, AccountTest.opens(hall, needsLogin));
			assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		}
		// Messages also lead to login, but no toast is checked for this button.
		assertEquals(LoginActivity.class, AccountTest.opens(hall, R.id.rl_message));

		AccountTest.logIn(home);
		home.findViewById(R.id.ll_home).performClick();
		hall = (MainActivity) AppRun.tab(home);
		// After login the same four buttons open their own screens instead of LoginActivity.
		assertEquals(MyConsultListActivity.class, AccountTest.opens(hall, R.id.rl_talk_call));
		assertEquals(MyDoctorActivity.class, AccountTest.opens(hall, R.id.rl_my_doctor));
		assertEquals(DossierFolderActivity.class, AccountTest.opens(hall, R.id.rl_dossier_folder));
		assertEquals(ReminderManangerActivity.class, AccountTest.opens(hall, R.id.rl_message));
	}

	@Test
	public void theLobbyListsRecentSessionsAndOpensEachAsItsTypeSays() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.logIn(home);
		int user = HYUserSessionCacheBean.shareInstance().user.getId();
		// Consult and fee sessions use the user id and a doctor id joined by an underscore as
		// msgId, and the fee carries 88 as its business id.
		String ids = HomeHandlers.pushHomeSessions(user, session(user + "_101", HYHome.HomeSessionType.Consult, "李明", ""),
				session("42", HYHome.HomeSessionType.Question, "我的提问", ""), session("1", HYHome.HomeSessionType.Notice, "康源医生", ""),
				session(user + "_102", HYHome.HomeSessionType.ServiceFee, "王芳", "88"),
				session("7", HYHome.HomeSessionType.Reminder, "用药提醒", ""));
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(ids));
		home.findViewById(R.id.ll_home).performClick();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		// Of the five sessions, only the question counts on this badge.
		TestServer.idleUntil(() -> badge(hall, R.id.tv_question).equals("1"));
		assertEquals(View.VISIBLE, hall.findViewById(R.id.rl_reminder).getVisibility());
		// The reminder names the doctor of the service-fee session, whose title is used here.
		assertEquals("您咨询的王芳医生现在在线", ((TextView) hall.findViewById(R.id.tv_reminder_text)).getText().toString());
		hall.findViewById(R.id.iv_delete_detail).performClick();
		assertEquals(View.GONE, hall.findViewById(R.id.rl_reminder).getVisibility());

		// the one unread answer opens its question, and is read from then on
		hall.findViewById(R.id.rl_question).performClick();
		Intent question = AccountTest.started();
		assertEquals(QuestionDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals("42", question.getStringExtra("questionId"));
		// Opening the question marks it read, so the badge is cleared at once.
		assertEquals("", badge(hall, R.id.tv_question));
		MainActivity again = (MainActivity) AppRun.tab(home);
		// A fresh hall shows the reminder again, while the question badge stays cleared.
		TestServer.idleUntil(() -> again.findViewById(R.id.rl_reminder).getVisibility() == View.VISIBLE);
		assertEquals("", badge(again, R.id.tv_question));

		AdvertView banner = again.findViewById(R.id.av_advert);
		// Three banners this time, as no record was added in this test.
		TestServer.idleUntil(() -> ((ViewGroup) banner.findViewById(R.id.ll_indicator)).getChildCount() == 3);
		// a swipe to the left wraps to the last banner, the lobby's link
		touch(banner, 300, 100);
		touch(banner, 100, 110);
		AppRun.next(UrlSchemeActivity.class);
		LobbyActivity lobby = AppRun.next(LobbyActivity.class);
		ListView list = lobby.findViewById(R.id.lv_lobby);
		// the header (banner) comes first, then consults, questions, notices, fees and reminders; all unread but the question
		TestServer.idleUntil(() -> list.getAdapter().getCount() == 7);
		String[] titles = { "李明", "我的提问", "康源医生", "王芳", "用药提醒" };
		for (int row = 1; row <= titles.length; row++) {
			assertEquals(titles[row - 1], ((HYHome.HomeSession) list.getItemAtPosition(row)).getTitle());
			// Only row 2, the question already opened from the hall, has its mark hidden.
			assertEquals(row == 2 ? View.GONE : View.VISIBLE, unreadMark(list, row));
		}

		question = tapRow(list, 2);
		assertEquals(QuestionDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals("42", question.getStringExtra("questionId"));
		Intent notice = tapRow(list, 3);
		assertEquals(ChattingActivity.class.getName(), notice.getComponent().getClassName());
		// A notice opens the chat by its msgId, and tapping it hides the row's unread mark.
		assertEquals("1", notice.getStringExtra("msgid"));
		assertEquals(View.GONE, unreadMark(list, 3));
		Intent fee = tapRow(list, 4);
		assertEquals(ChattingActivity.class.getName(), fee.getComponent().getClassName());
		// The fee session's business id "88" arrives as the integer extra orderid.
		assertEquals(88, fee.getIntExtra("orderid", -1));
		assertEquals(ReminderManangerActivity.class.getName(), tapRow(list, 5).getComponent().getClassName());
		// a consult asks the server for its order first
		Intent consult = tapRow(list, 1);
		assertEquals(ChattingActivity.class.getName(), consult.getComponent().getClassName());
		assertEquals(user + "_101", consult.getStringExtra("msgid"));
		// The order id comes from the server's lookup, so only a positive value is required.
		assertTrue("the consult's order", consult.getIntExtra("orderid", -1) > 0);
	}

	static HYHome.HomeSession session(String msgId, HYHome.HomeSessionType type, String title, String businessId) {
		// Content and time stamp are fixed; only the id, type, title and business id vary between
		// sessions.
		return HYHome.HomeSession.newBuilder().setMsgId(msgId).setAction(type).setTitle(title).setContent("有新消息")
				.setTimeStamp("2026-11-06 10:00:00").setBusinessId(businessId).build();
	}

	/** The banner whose page mark is selected, -1 for none. */
	static int shown(ViewGroup pages) {
		// Each dot is compared by the resource its drawable was created from; -1 means no dot is
		// selected.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (shadowOf(((ImageView) pages.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.advert_indicator_selected) {
				return i;
			}
		}
		return -1;
	}

	/** A finger down at one x and up at another: a tap when they are close, else a swipe. */
	static void touch(View view, float downX, float upX) {
		// Down and up share one down time and come 100 ms apart at y 50. Callers use a 10 px gap
		// as a tap and a 200 px gap as a swipe.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, downX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, upX, 50, 0));
	}

	static Intent tapRow(ListView list, int position) throws InterruptedException {
		// The position also serves as the row id passed to the click listener.
		list.performItemClick(null, position, position);
		return AccountTest.started();
	}

	/** Whether the row shows its unread mark, as the list draws it. */
	static int unreadMark(ListView list, int position) {
		// Returns a visibility constant such as VISIBLE or GONE from a newly drawn row, so the
		// result reflects the adapter's data at the time of the call.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.iv_img_tip).getVisibility();
	}
}
