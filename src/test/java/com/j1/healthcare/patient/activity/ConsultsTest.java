/*
 * Covers the consult screens under the user's centre and hall: my consults, the free-consult link,
 * consult orders and reminders. Tests log a new server user in from the hall, open a screen and
 * wait through TestServer.idleUntil for data the server sends back after the screen opens.
 * Consults, orders and reminders are created on the server side first, through doctorSays,
 * otherDevice or HomeHandlers.pushHomeSessions. Helpers from ChattingTest and DoctorsTest handle
 * login, tabs and row text.
 */
package com.j1.healthcare.patient.activity;

import static com.j1.healthcare.patient.activity.ChattingTest.doctorSays;
import static com.j1.healthcare.patient.activity.ChattingTest.logInFromHall;
import static com.j1.healthcare.patient.activity.ChattingTest.rows;
import static com.j1.healthcare.patient.activity.ChattingTest.tab;
import static com.j1.healthcare.patient.activity.DoctorsTest.logIn;
import static com.j1.healthcare.patient.activity.DoctorsTest.newUser;
import static com.j1.healthcare.patient.activity.DoctorsTest.openLink;
import static com.j1.healthcare.patient.activity.DoctorsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYUser;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.HomeHandlers;
import standin.TestServer;

/** My consults, the free consult choice, consult orders and reminders. */
@RunWith(RobolectricTestRunner.class)
public class ConsultsTest extends TestServer {


	@Before
	public void loggedOut() {
		// Login state lives in a shared singleton, so each test starts logged out no matter what
		// the test before it did.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/** My centre, with the user logged in from the hall. */
	private static MyCenterActivity centerLoggedIn(HYUser.User user) throws Exception {
		HomePageActivity home = AppRun.start();
		logInFromHall((MainActivity) AppRun.tab(home), user);
		// Login happens on the hall tab. The centre tab is then opened from the same home page.
		return (MyCenterActivity) tab(home, R.id.ll_my);
	}

	/** The load-more footer of a pull list, tapped. */
	private static void loadMore(ListView list) {
		// The pull list wraps its rows in a HeaderViewListAdapter, and its last position is the
		// load-more footer.
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		rows.getView(rows.getCount() - 1, null, list).performClick();
	}

	/**
	 * No consults: the empty view and its quick consult (the doctor list, with a back button); a consult
	 * that comes while the list is open replaces the empty view.
	 */
	@Test
	public void myConsultsEmptyThenAConsultArrives() throws Exception {
		HYUser.User user = newUser(server);
		MyCenterActivity center = centerLoggedIn(user);
		center.findViewById(R.id.rl_consult).performClick();
		MyConsultListActivity consults = AppRun.next(MyConsultListActivity.class);
		// A new user has no consults, so the empty view with its quick-consult text appears.
		TestServer.idleUntil(() -> text(consults).contains("您还没有咨询过医生"));

		// A doctor's message creates a consult while the list is open. The list then shows the
		// doctor and drops the empty view.
		doctorSays(102, user, "您好，孩子哪里不舒服？");
		TestServer.idleUntil(() -> text(consults).contains("王芳"));
		assertFalse(text(consults).contains("您还没有咨询过医生"));

		// Opening the list again shows the consult at once, with no new message needed.
		center.findViewById(R.id.rl_consult).performClick();
		MyConsultListActivity none = AppRun.next(MyConsultListActivity.class);
		TestServer.idleUntil(() -> text(none).contains("王芳"));
	}

	/** The free consult choice (a j1wireless link): the doctor list, or the questions after login. */
	@Test
	public void freeConsultChoosesDoctorsOrQuestions() throws Exception {
		AppRun.start();
		// The link goes through UrlSchemeActivity, which then opens the consult choice screen.
		openLink("j1wireless://freeconsult");
		AppRun.next(UrlSchemeActivity.class);
		MyConsultActivity choice = AppRun.next(MyConsultActivity.class);
		choice.findViewById(R.id.ll_chat).performClick();
		AppRun.next(DoctorActivity.class);
		choice.findViewById(R.id.ll_my_case).performClick();
		// While logged out, the questions entry only shows a toast. After login, the same tap
		// opens the questions.
		assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		logIn(newUser(server));
		choice.findViewById(R.id.ll_my_case).performClick();
		AppRun.next(QuestionAnswerActivity.class);
	}

	/** Consult orders, newest first, ten a page; the footer loads the next page, then tells that all are loaded. */
	@Test
	public void consultOrdersPageByPage() throws Exception {
		HYUser.User user = newUser(server);
		// Eleven verify requests, for doctors 101 to 111, give the user eleven consult orders, one
		// more than a page.
		for (int doctor = 101; doctor <= 111; doctor++) {
			TestServer.otherDevice(HYChat.ChatVerifyRequest.newBuilder().setPatientId(user.getId()).setDoctorId(doctor).build());
		}
		MyCenterActivity center = centerLoggedIn(user);
		center.findViewById(R.id.rl_chat_order).performClick();
		ChatOrderListActivity orders = AppRun.next(ChatOrderListActivity.class);
		ListView list = orders.findViewById(R.id.lv_doctor);
		// The count includes two rows beyond the orders, the ones the pull list adds around them.
		// So 12 means ten orders.
		TestServer.idleUntil(() -> list.getAdapter().getCount() == 10 + 2);
		assertTrue(rows(list).contains("孙强\n35元\n"));
		loadMore(list);
		TestServer.idleUntil(() -> list.getAdapter().getCount() == 11 + 2);
		assertTrue(rows(list).contains("李明\n免费\n"));
		// With all eleven loaded, another tap only shows the all-loaded toast and the count stays
		// at 13.
		loadMore(list);
		TestServer.idleUntil(() -> "数据已经加载完毕.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11 + 2, list.getAdapter().getCount());
	}

	/** Reminders: none shows the empty view; a reminder the server pushes shows with its content. */
	@Test
	public void remindersTheServerPushed() throws Exception {
		HYUser.User user = newUser(server);
		HomePageActivity home = AppRun.start();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		logInFromHall(hall, user);
		hall.findViewById(R.id.rl_message).performClick();
		ReminderManangerActivity none = AppRun.next(ReminderManangerActivity.class);
		TestServer.idleUntil(() -> text(none).contains("您没有消息提醒"));

		// The message id includes the user id, so each test's reminder is distinct on the shared
		// server.
		HomeHandlers.pushHomeSessions(user.getId(), HYHome.HomeSession.newBuilder().setMsgId("reminder-" + user.getId())
				.setAction(HYHome.HomeSessionType.Reminder).setTitle("咨询费待支付").setContent("您有一笔咨询费未支付")
				.setTimeStamp("2026-11-08 09:00:00").build());
		// The reminder list is loaded when its screen opens, so the test waits for the server to
		// store the session before tapping.
		TestServer.idleUntil(() -> server.homeSessionsStored.contains("reminder-" + user.getId()));
		hall.findViewById(R.id.rl_message).performClick();
		ReminderManangerActivity reminders = AppRun.next(ReminderManangerActivity.class);
		TestServer.idleUntil(() -> text(reminders).contains("咨询费待支付\n"));
		assertTrue(text(reminders).contains("您有一笔咨询费未支付"));
		assertFalse(text(reminders).contains("您没有消息提醒"));
		// A row of type Reminder keeps its go button hidden, so there is nothing to open from it.
		assertEquals(View.GONE, ChattingTest.row(reminders.findViewById(R.id.lv_message_list), "咨询费待支付")
				.findViewById(R.id.bt_message_go).getVisibility());
	}
}
