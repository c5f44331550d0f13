package com.j1.healthcare.patient.activity;

import static com.j1.healthcare.patient.activity.DoctorsTest.logIn;
import static com.j1.healthcare.patient.activity.DoctorsTest.newUser;
import static com.j1.healthcare.patient.activity.DoctorsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.Pictures;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.BonusDialog;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.HomeHandlers;
import standin.TestServer;

/** Chats with the doctors of stubs/data/catalogue.txt, the doctor's side played by its client (another connection). */
@RunWith(RobolectricTestRunner.class)
public class ChattingTest extends TestServer {


	@Before
	public void loggedOut() {
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/** The doctor's client sends the user a text in their conversation. */
	public static void doctorSays(int doctorId, HYUser.User user, String text) throws Exception {
		HYChat.MessageInfo msg = HYChat.MessageInfo.newBuilder().setMsgId(HYChatSender.getMsgId(user.getId(), doctorId))
				.setMsgType(HYChat.MsgType.text).setMsgValue(text).build();
		HYChat.SendMsgResponse sent = (HYChat.SendMsgResponse) TestServer.otherDevice(
				HYChat.SendMsgRequest.newBuilder().setFromId(doctorId).setToId(user.getId()).setMsg(msg).build());
		assertEquals(0, sent.getStatus());
	}

	/** The chat the app opens next, once its title is the first text and its messages show all the others. */
	public static ChattingActivity chatShows(String title, String... texts) throws Exception {
		ChattingActivity chat = AppRun.next(ChattingActivity.class);
		assertTrue(text(chat).startsWith(title + "\n"));
		TestServer.idleUntil(() -> {
			for (String text : texts) {
				if (!messages(chat).contains(text)) {
					return false;
				}
			}
			return true;
		});
		return chat;
	}

	/** The text of the chat's message rows. */
	static String messages(ChattingActivity chat) {
		return rows(list(chat));
	}

	static ListView list(ChattingActivity chat) {
		return chat.findViewById(R.id.listview);
	}

	/** The text of all the list's rows, as the list would draw them. */
	static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(AppRun.text(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	/** Logs the user in through the hall's my-doctors button. */
	static void logInFromHall(MainActivity hall, HYUser.User user) throws Exception {
		hall.findViewById(R.id.rl_my_doctor).performClick();
		logIn(user);
	}

	/** The home page's tab screen after a tap on the tab button. */
	static Activity tab(HomePageActivity home, int button) {
		home.findViewById(button).performClick();
		return AppRun.tab(home);
	}

	/** The row of the list whose text holds the given one, as the list would draw it. */
	static View row(ListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}

	static void tap(ListView list, String text) {
		list.performItemClick(null, position(list, text), 0);
	}

	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppRun.text(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * The hall's consult section, my consults, my doctors, a reminder and the hall's J1 doctor each open
	 * the chat with its title and its earlier messages.
	 */
	@Test
	public void eachPlaceOpensTheChatWithItsHistory() throws Exception {
		HYUser.User user = newUser(server);
		HomePageActivity home = AppRun.start();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		logInFromHall(hall, user);
		assertEquals("", HomePageActivityTest.badge(hall, R.id.tv_talk_call));
		doctorSays(104, user, "您好，请描述一下症状");
		TestServer.idleUntil(() -> HomePageActivityTest.badge(hall, R.id.tv_talk_call).equals("1"));
		hall.findViewById(R.id.rl_talk_call).performClick();
		chatShows("刘洋", "您好，请描述一下症状").finish();

		MyCenterActivity center = (MyCenterActivity) tab(home, R.id.ll_my);
		center.findViewById(R.id.rl_consult).performClick();
		MyConsultListActivity consults = AppRun.next(MyConsultListActivity.class);
		TestServer.idleUntil(() -> text(consults).contains("刘洋"));
		doctorSays(104, user, "有没有发烧？");
		tap(consults.findViewById(R.id.lv_my_consult), "刘洋");
		chatShows("刘洋", "有没有发烧？").finish();

		MainActivity hallAgain = (MainActivity) tab(home, R.id.ll_home);
		hallAgain.findViewById(R.id.rl_my_doctor).performClick();
		MyDoctorActivity doctors = AppRun.next(MyDoctorActivity.class);
		DoctorsTest.shown(doctors, 1);
		row(doctors.findViewById(R.id.lv_doctor), "刘洋").findViewById(R.id.ll_doctor_davice).performClick();
		chatShows("刘洋", "有没有发烧？").finish();

		// the server's service-fee reminder for the consult
		String msgId = HYChatSender.getMsgId(user.getId(), 104);
		HomeHandlers.pushHomeSessions(user.getId(), HYHome.HomeSession.newBuilder().setMsgId(msgId)
				.setAction(HYHome.HomeSessionType.ServiceFee).setTitle("刘洋医生的服务费").setContent("请支付咨询服务费")
				.setBusinessId(String.valueOf(orderOf(user, 104))).setTimeStamp("2026-11-08 10:00:00").build());
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(msgId));
		hallAgain.findViewById(R.id.rl_message).performClick();
		ReminderManangerActivity reminders = AppRun.next(ReminderManangerActivity.class);
		TestServer.idleUntil(() -> text(reminders).contains("请支付咨询服务费"));
		row(reminders.findViewById(R.id.lv_message_list), "请支付咨询服务费").findViewById(R.id.bt_message_go).performClick();
		chatShows("刘洋医生的服务费", "有没有发烧？").finish();

		hallAgain.findViewById(R.id.rl_j1_doctor).performClick();
		chatShows("康源医生");
	}

	/** With the server away, the J1 doctor's chat shows the records cached when it was last opened. */
	@Test
	public void cachedRecordsWhileTheServerIsAway() throws Exception {
		HYUser.User user = newUser(server);
		HYChat.MessageInfo msg = HYChat.MessageInfo.newBuilder().setMsgId("1").setMsgType(HYChat.MsgType.text).setMsgValue("欢迎使用康源医生").build();
		TestServer.otherDevice(HYChat.SendMsgRequest.newBuilder().setFromId(1).setToId(user.getId()).setMsg(msg).build());
		MainActivity hall = (MainActivity) AppRun.tab(AppRun.start());
		logInFromHall(hall, user);
		hall.findViewById(R.id.rl_j1_doctor).performClick();
		chatShows("康源医生", "欢迎使用康源医生").finish();

		TestServer.stop();
		try {
			// the app has seen its connections closed, so the request finds no server
			TestServer.idleUntil(() -> HYConnectPool.shareInstance().getAllIdleConnect().isEmpty());
			hall.findViewById(R.id.rl_j1_doctor).performClick();
			ChattingActivity chat = AppRun.next(ChattingActivity.class);
			TestServer.idleUntil(() -> "连接服务器失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(messages(chat).contains("欢迎使用康源医生"));
		} finally {
			server = TestServer.start();
		}
	}

	private static int orderOf(HYUser.User user, int doctorId) {
		for (Map.Entry<Integer, int[]> order : server.orderParties.entrySet()) {
			if (order.getValue()[0] == user.getId() && order.getValue()[1] == doctorId) {
				return order.getKey();
			}
		}
		throw new AssertionError("no order");
	}

	/** The chat with the doctor, opened from the consult tab's doctor row, the user logged in from the hall. */
	static ChattingActivity chatWith(HYUser.User user, String doctor) throws Exception {
		HomePageActivity home = AppRun.start();
		logInFromHall((MainActivity) AppRun.tab(home), user);
		DoctorActivity doctors = (DoctorActivity) tab(home, R.id.ll_online_question);
		DoctorsTest.shown(doctors, 10);
		DoctorsTest.row(doctors.findViewById(R.id.lv_doctor), doctor).findViewById(R.id.ll_doctor_chat).performClick();
		return chatShows(doctor);
	}

	/** The records the server holds for the conversation of the user and the doctor. */
	static List<HYChat.MessageRecord> stored(HYUser.User user, int doctorId) {
		List<HYChat.MessageRecord> chat = server.chats.get(HYChatSender.getMsgId(user.getId(), doctorId));
		return chat != null ? chat : new ArrayList<HYChat.MessageRecord>();
	}

	/** A blank text is not sent; a text shows at once, leaves the box and is stored by the server. */
	@Test
	public void sendAText() throws Exception {
		HYUser.User user = newUser(server);
		ChattingActivity chat = chatWith(user, "吴静");
		EditText box = chat.findViewById(R.id.et_sendmessage);
		box.setText("  ");
		chat.findViewById(R.id.btn_send).performClick();
		box.setText("头疼三天了");
		chat.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> messages(chat).contains("头疼三天了"));
		assertEquals("", box.getText().toString());
		assertEquals(1, stored(user, 110).size());
		HYChat.MessageInfo msg = stored(user, 110).get(0).getMsg();
		assertEquals("头疼三天了", msg.getMsgValue());
		assertEquals(user.getId(), msg.getFromUser().getId());
		assertEquals(110, stored(user, 110).get(0).getToId());
	}

	/** A conversation longer than a page shows its newest page; a pull on the list shows the page before, above it. */
	@Test
	public void aPullShowsTheEarlierMessages() throws Exception {
		HYUser.User user = newUser(server);
		for (int i = 1; i <= 15; i++) {
			doctorSays(103, user, "第" + i + "条");
		}
		ListView list = list(chatWith(user, "张伟"));
		TestServer.idleUntil(() -> AppRun.rows(list).getCount() == 10 && AppRun.text(list).contains("第15条"));
		assertTrue(AppRun.text(AppRun.rows(list).getView(0, null, list)).contains("第6条"));
		list.setSelection(0);
		TestServer.idleUntil(() -> AppRun.text(list).contains("第6条"));
		AppRun.pull(list);
		TestServer.idleUntil(() -> AppRun.rows(list).getCount() == 15 && AppRun.text(list).contains("第1条"));
		assertTrue(AppRun.text(AppRun.rows(list).getView(0, null, list)).contains("第1条"));
		assertTrue(AppRun.text(AppRun.rows(list).getView(5, null, list)).contains("第6条"));
		// the cache keeps the newest messages
		Cursor cached = new SQLOperateImpl(list.getContext()).select(SQLOperateImpl.SELECT_MYCHATRECORD,
				new String[] { String.valueOf(user.getId()), HYChatSender.getMsgId(user.getId(), 103) });
		assertTrue(cached.moveToLast());
		assertEquals("第15条", HYChat.MessageRecord.parseFrom(cached.getBlob(cached.getColumnIndexOrThrow("msgrecord"))).getMsg().getMsgValue());
		cached.close();
	}

	/** A message pushed for the open conversation shows in it; one for another goes to the hall's badge instead. */
	@Test
	public void receiveOnlyThisConversationsMessages() throws Exception {
		HYUser.User user = newUser(server);
		HomePageActivity home = AppRun.start();
		MainActivity hall = (MainActivity) AppRun.tab(home);
		logInFromHall(hall, user);
		DoctorActivity doctors = (DoctorActivity) tab(home, R.id.ll_online_question);
		DoctorsTest.shown(doctors, 10);
		DoctorsTest.row(doctors.findViewById(R.id.lv_doctor), "杨帆").findViewById(R.id.ll_doctor_chat).performClick();
		ChattingActivity chat = chatShows("杨帆");

		doctorSays(112, user, "孩子最近睡得好吗");
		doctorSays(106, user, "最近睡眠怎么样");
		TestServer.idleUntil(() -> messages(chat).contains("最近睡眠怎么样"));
		assertFalse(messages(chat).contains("孩子最近睡得好吗"));
		TestServer.idleUntil(() -> hall.findViewById(R.id.tv_talk_call).getVisibility() == View.VISIBLE);
		Cursor unread = new SQLOperateImpl(chat).select(SQLOperateImpl.SELECT_HOME_WITH_ID_TYPE_SQL,
				new String[] { HYChatSender.getMsgId(user.getId(), 112), "1" });
		assertTrue(unread.moveToNext());
		assertEquals(0, unread.getInt(unread.getColumnIndexOrThrow("is_read")));
		unread.close();

		// one that comes as the chat closes, once its listeners are cancelled (as at its onDestroy), is dropped
		shadowOf(Looper.getMainLooper()).idle();
		doctorSays(106, user, "请按时吃药");
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
		HYSenderManager.cancelAllReceiveAndRequest(chat);
		shadowOf(Looper.getMainLooper()).idle();

		// logged out, on a connection the server still gives the phone's user, a message still reaches the hall's list
		HYUserSessionCacheBean.shareInstance().logout();
		DoctorsTest.shown((DoctorActivity) tab(home, R.id.ll_online_question), 10);
		doctorSays(112, user, "记得复诊");
		TestServer.idleUntil(() -> {
			Cursor row = new SQLOperateImpl(chat).select(SQLOperateImpl.SELECT_HOME_WITH_ID_TYPE_SQL,
					new String[] { HYChatSender.getMsgId(user.getId(), 112), "1" });
			try {
				return row.moveToNext() && HYHome.HomeSession.parseFrom(row.getBlob(row.getColumnIndexOrThrow("homesession")))
						.getContent().equals("记得复诊");
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				row.close();
			}
		});
	}

	/** The settings open the chat records page (for this conversation and user) and the complaint page; the switch tells its state. */
	@Test
	public void settingsPagesAndSwitch() throws Exception {
		HYUser.User user = newUser(server);
		ChattingActivity chat = chatWith(user, "黄敏");
		AppRun.click(chat, "设置");
		ChatSettingActivity setting = AppRun.next(ChatSettingActivity.class);
		setting.findViewById(R.id.rl_chatting_records).performClick();
		WebViewActivity records = AppRun.next(WebViewActivity.class);
		// (the web page gets the login token appended)
		assertTrue(((H5Request) records.getIntent().getSerializableExtra("h5Request")).getUrl().startsWith(
				"http://app.clinic.example/native/talk_search.html?msgId=" + HYChatSender.getMsgId(user.getId(), 108) + "&userId=" + user.getId()));
		setting.findViewById(R.id.rl_complain).performClick();
		WebViewActivity complain = AppRun.next(WebViewActivity.class);
		assertTrue(((H5Request) complain.getIntent().getSerializableExtra("h5Request")).getUrl().startsWith("http://app.clinic.example/native/tousu.html"));
		setting.findViewById(R.id.csb_inform_switch).performClick();
		assertEquals("开关已打开", ShadowToast.getTextOfLatestToast());
		setting.findViewById(R.id.csb_inform_switch).performClick();
		assertEquals("开关已关闭", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A photo from the camera and a held-down voice are uploaded and sent; the voice plays on a tap. (The
	 * test writes the files the camera and the microphone would.)
	 */
	@Test
	public void sendAPhotoAndAVoiceThatPlaysOnTap() throws Exception {
		Pictures.device();
		HYUser.User user = newUser(server);
		ChattingActivity chat = chatWith(user, "赵磊");
		chat.findViewById(R.id.btn_select_photo).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.bt_take_photo).performClick();
		Pictures.camera(chat);
		// shown as a picture
		TestServer.idleUntil(() -> AppRun.rows(list(chat)).getCount() == 1 && AppRun.rows(list(chat)).getView(0, null, list(chat))
				.findViewById(R.id.iv_chatcontent).getVisibility() == View.VISIBLE);
		HYChat.MessageInfo picture = stored(user, 107).get(0).getMsg();
		assertEquals(HYChat.MsgType.image, picture.getMsgType());
		assertTrue(server.files.containsKey(picture.getMsgValue().substring(picture.getMsgValue().lastIndexOf('/') + 1)));

		View record = chat.findViewById(R.id.btn_rcd);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
		Files.write(new File(Environment.getExternalStorageDirectory(), "J1/Record/chat.amr").toPath(), voice);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 5, 5, 0));
		TestServer.idleUntil(() -> stored(user, 107).size() == 2 && AppRun.rows(list(chat)).getCount() == 2);
		HYChat.MessageInfo sent = stored(user, 107).get(1).getMsg();
		assertEquals(HYChat.MsgType.voice, sent.getMsgType());
		assertArrayEquals(voice, server.files.get(sent.getMsgValue().substring(sent.getMsgValue().lastIndexOf('/') + 1)));

		List<DataSource> played = new ArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		AppRun.rows(list(chat)).getView(1, null, list(chat)).findViewById(R.id.tv_chatcontent).performClick();
		assertEquals(Arrays.asList(DataSource.toDataSource(sent.getMsgValue())), played);
	}

	/**
	 * While a patient who came first waits for the doctor, the chat gives way to the waiting room; once the
	 * doctor has answered that patient, "开始聊天" stays in the chat, where a shake of the phone wins a bonus.
	 */
	@Test
	public void waitingRoomThenChatAndShake() throws Exception {
		TestServer.otherDevice(HYChat.ChatVerifyRequest.newBuilder().setPatientId(1).setDoctorId(109).build());
		HYUser.User user = newUser(server);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		HomePageActivity home = AppRun.start();
		logInFromHall((MainActivity) AppRun.tab(home), user);
		DoctorActivity doctors = (DoctorActivity) tab(home, R.id.ll_online_question);
		DoctorsTest.shown(doctors, 10);
		View row = DoctorsTest.row(doctors.findViewById(R.id.lv_doctor), "周涛");

		row.findViewById(R.id.ll_doctor_chat).performClick();
		ChattingActivity chat = AppRun.next(ChattingActivity.class);
		ChatReadyAcitivity ready = AppRun.next(ChatReadyAcitivity.class);
		assertTrue(chat.isFinishing());
		assertTrue(text(ready).contains("周涛医生等待室"));
		assertTrue(text(ready).contains("周涛\n四川大学华西医院\n"));
		AppRun.click(ready, "取消等待");
		assertTrue(ready.isFinishing());

		row.findViewById(R.id.ll_doctor_chat).performClick();
		AppRun.next(ChattingActivity.class);
		ChatReadyAcitivity again = AppRun.next(ChatReadyAcitivity.class);
		doctorSays(109, server.userById(1), "请稍等，马上为您解答");
		AppRun.click(again, "开始聊天");
		ChattingActivity chatting = chatShows("周涛");
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 24f, 3f, 9.8f }).build());
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BonusDialog);
		Dialog bonus = ShadowDialog.getLatestDialog();
		assertTrue(bonus.isShowing());
		assertEquals(server.bonuses.get(user.getId()), ((TextView) bonus.findViewById(R.id.tv_bouns_price)).getText().toString());
		assertFalse(chatting.isFinishing());
	}
}
