package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInState;
import standin.TestServer;

/** The doctors of the consult tab (stubs/data/catalogue.txt: twelve doctors, two in 北京, one 内科 there). */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTest extends TestServer {


	@Before
	public void loggedOut() {
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/** A user of the server who has consulted nobody yet; the password is 123456. */
	static HYUser.User newUser(StandInState server) {
		int id = server.nextId.incrementAndGet();
		return server.addUser(id, "1390000" + id, MD5Utils.Md5("123456"), "患者" + id, "男", 30);
	}

	/** Logs the user in on the login screen the app opened. */
	static void logIn(HYUser.User user) throws Exception {
		LoginActivity login = AppRun.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_phone_number)).setText(user.getMobile());
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		TestServer.idleUntil(login::isFinishing);
	}

	/** The row of the list that shows the doctor, as the list would draw it. */
	static View row(ListView list, String name) {
		return list.getAdapter().getView(position(list, name), null, list);
	}

	/** Taps the row that shows the doctor. */
	static void tap(ListView list, String name) {
		list.performItemClick(null, position(list, name), 0);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof HYDoctor.Doctor && ((HYDoctor.Doctor) item).getRealname().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static String text(Activity screen) {
		return AppRun.text(screen.getWindow().getDecorView());
	}

	/** Opens a j1wireless link as a banner or a page does. */
	static void openLink(String link) {
		RuntimeEnvironment.getApplication().startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The consult tab, once the home page has the departments its filter lists. */
	static DoctorActivity doctorTab() throws Exception {
		HomePageActivity home = AppRun.start();
		TestServer.idleUntil(() -> !HYUserSessionCacheBean.shareInstance().departmentList.isEmpty());
		home.findViewById(R.id.ll_online_question).performClick();
		return (DoctorActivity) AppRun.tab(home);
	}

	/** The names of the doctors the list shows, once the count is reached. */
	static List<String> shown(Activity screen, int count) throws Exception {
		ListView list = screen.findViewById(R.id.lv_doctor);
		TestServer.idleUntil(() -> doctors(list).size() == count);
		return doctors(list);
	}

	private static List<String> doctors(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof HYDoctor.Doctor) {
				names.add(((HYDoctor.Doctor) list.getItemAtPosition(i)).getRealname());
			}
		}
		return names;
	}

	/** Taps the row with the text in the drop-down's first (or second) list. */
	private static void pick(int list, String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		AdapterView<?> rows = popup.getContentView().findViewById(list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (text.equals(rows.getItemAtPosition(i))) {
				rows.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The first page, the next by the footer, then the city and department filters; one with no doctors empties the list. */
	@Test
	public void browseLoadMoreAndFilterByCityAndDepartment() throws Exception {
		DoctorActivity doctors = doctorTab();
		assertEquals(10, shown(doctors, 10).size());
		// the load-more footer asks for the page after the last doctor's key
		PullUpDownListView list = doctors.findViewById(R.id.lv_doctor);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		rows.getView(rows.getCount() - 1, null, list).performClick();
		assertEquals("马丽", shown(doctors, 12).get(11));

		doctors.findViewById(R.id.ll_city).performClick();
		pick(R.id.lv_first, "北京");
		pick(R.id.lv_second, "北京");
		assertEquals("[李明, 王芳]", shown(doctors, 2).toString());
		doctors.findViewById(R.id.ll_department).performClick();
		pick(R.id.lv_first, "内科");
		assertEquals("[李明]", shown(doctors, 1).toString());
		doctors.findViewById(R.id.ll_department).performClick();
		pick(R.id.lv_first, "眼科");
		shown(doctors, 0);
		assertEquals("没有找到符合条件的医生", ShadowToast.getTextOfLatestToast());
		assertTrue(text(doctors).contains("北京\n眼科"));

		doctors.findViewById(R.id.ll_city).performClick();
		pick(R.id.lv_first, "全部");
		pick(R.id.lv_second, "全部");
		assertEquals("[黄敏]", shown(doctors, 1).toString());
	}

	/** The profile fills in from the server (another patient's consult counts) and opens the four sections. */
	@Test
	public void profileFromTheServerAndItsSections() throws Exception {
		DoctorActivity doctors = doctorTab();
		shown(doctors, 10);
		TestServer.otherDevice(HYChat.ChatVerifyRequest.newBuilder().setPatientId(1).setDoctorId(105).build());
		tap(doctors.findViewById(R.id.lv_doctor), "陈静");
		DoctorProfileActivity profile = AppRun.next(DoctorProfileActivity.class);
		TextView consults = profile.findViewById(R.id.tv_consult_number);
		TestServer.idleUntil(() -> consults.getText().toString().equals("1"));
		assertTrue(text(profile), text(profile).contains("陈静\n主任医师\n妇产科\n中山大学附属第一医院\n咨询费：\n30.0元/次\n患者：\n1\n"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_private_doctor).getVisibility());

		int[] sections = { R.id.rl_doctor_davice, R.id.ll_doctor_good_at, R.id.ll_doctor_education, R.id.ll_doctor_achievement };
		String[] shown = { "陈静医生个人简介\n从事妇产科临床工作二十年。", "陈静医生的擅长领域\n高危妊娠、妇科肿瘤", "陈静医生的教育背景\n中山大学医学院博士",
				"陈静医生的学术研究\n获省科技进步奖一项" };
		for (int i = 0; i < sections.length; i++) {
			profile.findViewById(sections[i]).performClick();
			assertTrue(text(AppRun.next(DoctorDetailsActivity.class)).contains(shown[i]));
		}
	}

	/** A link to a doctor the server does not know: the profile closes with the server's message. */
	@Test
	public void aProfileThatFailsToLoadCloses() throws Exception {
		AppRun.start();
		openLink("j1wireless://doctorprofile?doctor_id=999");
		AppRun.next(UrlSchemeActivity.class);
		DoctorProfileActivity profile = AppRun.next(DoctorProfileActivity.class);
		TestServer.idleUntil(profile::isFinishing);
		assertEquals("该医生不存在", ShadowToast.getTextOfLatestToast());
	}

	/** Logged out, a doctor row's consult asks for login; then it opens the order and the chat, and the profile's finds that order. */
	@Test
	public void aConsultOpensTheChatWithTheDoctorAfterLogin() throws Exception {
		HYUser.User user = newUser(server);
		DoctorActivity doctors = doctorTab();
		shown(doctors, 10);
		ListView list = doctors.findViewById(R.id.lv_doctor);
		row(list, "张伟").findViewById(R.id.ll_doctor_chat).performClick();
		assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		logIn(user);
		row(list, "张伟").findViewById(R.id.ll_doctor_chat).performClick();
		ChattingActivity chat = AppRun.next(ChattingActivity.class);
		assertTrue(text(chat).startsWith("张伟\n"));
		assertEquals("[103]", consulted(user).toString());

		tap(list, "张伟");
		DoctorProfileActivity profile = AppRun.next(DoctorProfileActivity.class);
		TextView consults = profile.findViewById(R.id.tv_consult_number);
		TestServer.idleUntil(() -> consults.getText().toString().equals("1"));
		profile.findViewById(R.id.btn_chat).performClick();
		assertTrue(text(AppRun.next(ChattingActivity.class)).startsWith("张伟\n"));
		assertEquals("[103]", consulted(user).toString());

		// a second tap before the first answer: no loading dialog stays once the chats have their answers
		row(list, "张伟").findViewById(R.id.ll_doctor_chat).performClick();
		row(list, "张伟").findViewById(R.id.ll_doctor_chat).performClick();
		AppRun.next(ChattingActivity.class);
		AppRun.next(ChattingActivity.class);
		TestServer.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** The doctors the server holds orders of the user with. */
	private static List<Integer> consulted(HYUser.User user) {
		List<Integer> doctors = new ArrayList<Integer>();
		for (int[] parties : server.orderParties.values()) {
			if (parties[0] == user.getId()) {
				doctors.add(parties[1]);
			}
		}
		return doctors;
	}

	/** My doctors: none shows the empty view; pulled down after a consult, the doctor shows instead, and a tap opens the profile. */
	@Test
	public void myDoctorsAreTheConsultedOnes() throws Exception {
		HYUser.User user = newUser(server);
		MainActivity hall = (MainActivity) AppRun.tab(AppRun.start());
		hall.findViewById(R.id.rl_my_doctor).performClick();
		logIn(user);
		hall.findViewById(R.id.rl_my_doctor).performClick();
		MyDoctorActivity mine = AppRun.next(MyDoctorActivity.class);
		TestServer.idleUntil(() -> text(mine).contains("您还没有咨询过的医生"));

		// the user's other phone opens a consult with 黄敏
		TestServer.otherDevice(HYChat.ChatVerifyRequest.newBuilder().setPatientId(user.getId()).setDoctorId(108).build());
		ListView list = mine.findViewById(R.id.lv_doctor);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals("[黄敏]", shown(mine, 1).toString());
		assertTrue(!text(mine).contains("您还没有咨询过的医生"));
		tap(list, "黄敏");
		DoctorProfileActivity profile = AppRun.next(DoctorProfileActivity.class);
		assertEquals("黄敏", ((TextView) profile.findViewById(R.id.tv_doctor_name)).getText().toString());
	}

	/** Health management (a j1wireless link) leads to my doctors and my records, login first. */
	@Test
	public void healthManagementAfterLogin() throws Exception {
		AppRun.start();
		openLink("j1wireless://health");
		AppRun.next(UrlSchemeActivity.class);
		HealthManagementActivity health = AppRun.next(HealthManagementActivity.class);
		health.findViewById(R.id.lv_my_doctor).performClick();
		assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		logIn(newUser(server));
		health.findViewById(R.id.lv_my_doctor).performClick();
		AppRun.next(MyDoctorActivity.class);
		health.findViewById(R.id.lv_my_case).performClick();
		AppRun.next(DossierFolderActivity.class);
	}
}
