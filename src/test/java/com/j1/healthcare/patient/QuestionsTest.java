/*
 * Drives the app through Robolectric from its home screen to check questions, answers and attached
 * pictures against the TestServer base class, whose shared `server` fields (questions, askers,
 * users, files, homeSessionsStored) the tests seed before acting and read back afterwards. Each
 * test steps through screens with AppRun and then waits with TestServer.idleUntil for the screen
 * or the server to catch up. The private helpers hold the repeated steps: opening tabs, logging
 * in, registering users, filling the quick-question form and reading list rows. The static `users`
 * counter is shared by every test in the run.
 */
package com.j1.healthcare.patient;

import static com.j1.healthcare.patient.AppRun.menu;
import static com.j1.healthcare.patient.AppRun.pull;
import static com.j1.healthcare.patient.AppRun.rows;
import static com.j1.healthcare.patient.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j1.healthcare.patient.activity.BigPictureActivity;
import com.j1.healthcare.patient.activity.ChattingActivity;
import com.j1.healthcare.patient.activity.ChattingTest;
import com.j1.healthcare.patient.activity.DoctorProfileActivity;
import com.j1.healthcare.patient.activity.HomePageActivity;
import com.j1.healthcare.patient.activity.LoginActivity;
import com.j1.healthcare.patient.activity.MyQuestionListActivity;
import com.j1.healthcare.patient.activity.PickPictureActivity;
import com.j1.healthcare.patient.activity.QuestionAnswerActivity;
import com.j1.healthcare.patient.activity.QuestionDetailActivity;
import com.j1.healthcare.patient.activity.QuickQuestionActivity;
import com.j1.healthcare.patient.activity.UrlSchemeActivity;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.PhotoAlumb;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.j1.util.MD5Utils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TestServer;

/** Questions and answers with pictures, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest extends TestServer {

	/**
	 * newUser registers the MD5 of this value with the server and login types it in plain, so both
	 * depend on this one constant.
	 */
	private static final String PASSWORD = "123456";
	/** A stored question cut short: its first field says 5 bytes follow, and none do. */
	private static final byte[] BROKEN = { 0x0a, 0x05 };
	/**
	 * Never reset between tests, so each newUser call in the run gets its own mobile and id; the
	 * first call makes mobile 13900000001 with id 5001.
	 */
	private static int users;

	/**
	 * Runs before every test: a fresh, empty Gallery provider and mounted storage, then no
	 * logged-in user.
	 */
	@Before
	public void loggedOut() {
		Pictures.device();
		// The session object is a singleton that can outlive a test, so a login from an earlier
		// test is cleared here; tests that need a user create one and log in themselves.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/** Job 1: past a cached question that no longer parses, newest first a page at a time, more from the footer, a pull reloads, a row opens its question, a link's keyword filters. */
	@Test
	public void browseAllQuestions() throws Exception {
		// a cached question that no longer parses, before one that does
		SQLOperateImpl cache = new SQLOperateImpl(RuntimeEnvironment.getApplication());
		// Both cache rows go in before AppRun.start, so the questions tab's first load reads them.
		cache.insert(SQLOperateImpl.INSERT_QUESTION_SQL, new Object[] { "0", BROKEN, null });
		cache.insert(SQLOperateImpl.INSERT_QUESTION_SQL, new Object[] { "1", server.questions.get(0).toByteArray(), null });
		HomePageActivity home = AppRun.start();
		QuestionAnswerActivity tab = questionsTab(home);
		ListView list = tab.findViewById(R.id.lv_question);
		// The server's list is oldest first, so its last entry is the question the app should show
		// as row 0.
		int asked = server.questions.size();
		HYQuestion.SingleQuestion newest = server.questions.get(asked - 1);
		// The first page holds 10 rows.
		TestServer.idleUntil(() -> rows(list).getCount() == 10);
		assertEquals(newest.getId(), row(list, 0).getId());

		// Selecting the last position makes the list lay out its footer; its parent view is the
		// clickable part that loads the next page.
		list.setSelection(list.getCount() - 1);
		TestServer.idleUntil(() -> list.findViewById(R.id.xlistview_footer_content) != null);
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		// Two pages of 10 unless the server has fewer; with 15 questions the list stops at 15.
		TestServer.idleUntil(() -> rows(list).getCount() == Math.min(asked, 20));
		// Rows run newest first, so the last row is the server entry that many places back: with
		// 25 questions and 20 rows, row 19 is server.questions.get(5).
		assertEquals(server.questions.get(asked - rows(list).getCount()).getId(), row(list, rows(list).getCount() - 1).getId());

		// A question added after loading appears only on reload; the pull fetches the first page
		// again, now 10 rows with "40" first.
		question("40", 0, "");
		pull(list);
		TestServer.idleUntil(() -> rows(list).getCount() == 10 && row(list, 0).getId().equals("40"));

		// Row 1 after the header, because "40" now sits at row 0 and the earlier newest moved down
		// one.
		tap(list, list.getHeaderViewsCount() + 1);
		QuestionDetailActivity detail = AppRun.next(QuestionDetailActivity.class);
		assertEquals(newest.getId(), detail.getIntent().getStringExtra("questionId"));
		assertTrue(AppRun.text(detail.getWindow().getDecorView()).contains(newest.getQuestionInfo()));

		// The link opens a filtered QuestionAnswerActivity; exactly one match, id "1", is expected
		// from the server's data for this keyword.
		Robolectric.buildActivity(UrlSchemeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("j1wireless://question?keywords=" + Uri.encode("血压")))).setup();
		QuestionAnswerActivity found = AppRun.next(QuestionAnswerActivity.class);
		ListView foundList = found.findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(foundList).getCount() == 1);
		assertEquals("1", row(foundList, 0).getId());
	}

	/** Job 2: the text, department, age and sex, a photo (taken while the screen was recreated) uploaded first, then the question: in my questions and on the server. */
	@Test
	public void askAQuestionWithAPhoto() throws Exception {
		HomePageActivity home = AppRun.start();
		// The user logs in through the my-questions entry; that list is closed so the
		// quick-question screen opens from home.
		String mobile = newUser();
		myQuestions(home, mobile).finish();
		QuickQuestionActivity quick = quickQuestion(home);

		// With no pictures yet, cell 0 is the add cell; tapping it shows the popup menu that
		// menu() returns.
		tap(grid(quick), 0);
		menu().getContentView().findViewById(R.id.bt_take_photo).performClick();
		// the system recreates the screen while the camera is in front
		Bundle saved = new Bundle();
		// Saving state and building a new instance from the bundle stands for a recreation while
		// the camera is in front; the camera's result then reaches the new instance, which must
		// still know where the picture was written.
		new Instrumentation().callActivityOnSaveInstanceState(quick, saved);
		quick = Robolectric.buildActivity(QuickQuestionActivity.class, quick.getIntent()).setup(saved).get();
		// Reads the capture intent the screen started, writes a picture at its output location and
		// delivers RESULT_OK to the new instance.
		String shot = Pictures.camera(quick);
		// fill chooses the department by its label and sex item 1, which the assertions below
		// expect.
		fill(quick, "胃疼三天，饭后加重", "33");

		// Submitting uploads the photo, posts the question and opens the user's question list.
		AppRun.click(quick, "提交");
		MyQuestionListActivity mine = AppRun.next(MyQuestionListActivity.class);
		ListView list = mine.findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(list).getCount() == 1);
		HYQuestion.SingleQuestion posted = row(list, 0);
		assertEquals("胃疼三天，饭后加重", posted.getQuestionInfo());
		assertEquals("内科", posted.getDepartment());
		assertEquals("33", posted.getAge());
		assertEquals("女", posted.getSex());
		// askers maps question id to the asker's user id; the cast unboxes it for
		// assertEquals(long, long).
		assertEquals(server.users.get(mobile).getId(), (int) server.askers.get(posted.getId()));
		// the uploaded photo is the one the upload made of the camera's picture, served where the question says
		File sent = new File(Environment.getExternalStorageDirectory(), "J1/Photo_Cache/"
				+ new File(shot).getName());
		// The upload's cached copy keeps the camera file's name; its bytes must equal those served
		// at the question's image URL.
		assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()), new URL(posted.getQuestionImg()).openStream().readAllBytes()));
		// The new post must also head the public questions tab.
		ListView all = questionsTab(home).findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(all).getCount() > 0 && row(all, 0).getId().equals(posted.getId()));

		// a doctor's answer raises the hall's question badge
		answer(posted.getId(), "注意饮食");
		// The home tab is opened only after the server has stored the home session for this
		// question.
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(posted.getId()));
		home.findViewById(R.id.ll_home).performClick();
		TextView badge = AppRun.tab(home).findViewById(R.id.tv_question);
		// The badge counts one answered question.
		TestServer.idleUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
	}

	/** Job 2's checks, in the code's order, each with its warning; the age dialog takes 0 to 120, and cancel closes it after a wrong age. */
	@Test
	public void quickQuestionWarnsOfEachMissingFieldInTurn() throws Exception {
		HomePageActivity home = AppRun.start();
		QuickQuestionActivity quick = quickQuestion(home);

		// Each submit shows an AlertDialog naming the first missing field; text, department, age
		// and sex are checked in that order.
		AppRun.click(quick, "提交");
		assertEquals("请描述您的病情", Shadows.shadowOf(dialog()).getMessage());
		((EditText) quick.findViewById(R.id.et_disease_detail)).setText("头痛");
		AppRun.click(quick, "提交");
		assertEquals("请选择科室", Shadows.shadowOf(dialog()).getMessage());
		quick.findViewById(R.id.rl_department).performClick();
		// Any department passes this check, so the first item will do.
		Shadows.shadowOf(dialog()).clickOnItem(0);
		AppRun.click(quick, "提交");
		assertEquals("请输入年龄", Shadows.shadowOf(dialog()).getMessage());
		// 121 is above the range: a toast explains it and the dialog stays open.
		AlertDialog ageDialog = age(quick, "121");
		assertEquals("请输入0到120之间的年龄", ShadowToast.getTextOfLatestToast());
		assertTrue(ageDialog.isShowing());
		// In this dialog the positive button cancels, while age() confirms with the negative one.
		ageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse("cancel closes it", ageDialog.isShowing());
		// 0 is the lowest age accepted and appears as "0".
		age(quick, "0");
		assertEquals("0", ((TextView) quick.findViewById(R.id.tv_age_result)).getText().toString());
		AppRun.click(quick, "提交");
		assertEquals("请选择性别", Shadows.shadowOf(dialog()).getMessage());
	}

	/** Job 3: photos picked album by album (at most 9 in all), one taken with the camera, one seen large and deleted. */
	@Test
	public void pickPhotosByAlbumTakeOneDeleteOne() throws Exception {
		// Three files in two albums, Camera (bucket 11) with two and Screenshots (bucket 22) with
		// one, so the picker lists 2 albums.
		String a = Pictures.inGallery("Camera", 11, "a.jpg");
		Pictures.inGallery("Camera", 11, "b.jpg");
		String c = Pictures.inGallery("Screenshots", 22, "c.jpg");
		HomePageActivity home = AppRun.start();
		QuickQuestionActivity quick = quickQuestion(home);
		tap(grid(quick), 0);
		menu().getContentView().findViewById(R.id.bt_pick_photo).performClick();
		PickPictureActivity pick = AppRun.next(PickPictureActivity.class);
		ListView albums = pick.findViewById(R.id.lv_photo_album);
		TestServer.idleUntil(() -> albums.getAdapter().getCount() == 2);

		// openAlbum waits until every cell has a view, so checkBox can find a cell by position.
		GridView photos = openAlbum(pick, "Camera");
		check(photos, 0);
		// The counter reads picked count over the limit of 9.
		assertEquals("1/9", ((TextView) pick.findViewById(R.id.tv_selected_num)).getText().toString());
		// Back returns from the photo grid to the album list and keeps what was picked.
		pick.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		photos = openAlbum(pick, "Screenshots");
		// Picks follow the photo, not the grid position, so position 0 of another album starts
		// unchecked.
		assertFalse("another album's first photo is not picked", checkBox(photos, 0).isChecked());
		check(photos, 0);
		assertEquals("2/9", ((TextView) pick.findViewById(R.id.tv_selected_num)).getText().toString());
		AppRun.click(pick, "发送");
		// Paths come back in the order picked, under the extra "selected_path".
		assertEquals(Arrays.asList(a, c), Shadows.shadowOf(pick).getResultIntent().getStringArrayListExtra("selected_path"));
		// Hands the picker's result code and intent to the quick-question screen; two pictures
		// plus the add cell make 3 cells.
		Pictures.result(pick, quick);
		assertEquals(3, grid(quick).getAdapter().getCount());

		// After two pictures, cell 2 is the add cell.
		tap(grid(quick), 2);
		menu().getContentView().findViewById(R.id.bt_take_photo).performClick();
		String taken = Pictures.camera(quick);
		// pictures() drops the add cell; the new shot is appended after the picked ones.
		assertEquals(Arrays.asList(a, c, taken), pictures(grid(quick)));

		// Tapping a picture instead of the add cell shows a popup that loads it large and offers
		// delete; deleting removes a.
		tap(grid(quick), 0);
		PopupWindow view = menu();
		TestServer.idleUntil(() -> ((ImageView) view.getContentView().findViewById(R.id.iv_view_picture)).getDrawable() != null);
		view.getContentView().findViewById(R.id.iv_delete_pic).performClick();
		assertEquals(Arrays.asList(c, taken), pictures(grid(quick)));
	}

	/** Job 4: a question with its pictures and its answers in order; a picture opens large; "ask too" asks for a login first. */
	@Test
	public void questionDetailWithPicturesAndAnswers() throws Exception {
		// Question "20" with one picture on the file service, and two answers posted in this
		// order.
		question("20", 0, picture("q20.jpg"));
		answer("20", "多喝水，注意休息");
		answer("20", "建议查血常规");
		HomePageActivity home = AppRun.start();
		ListView list = questionsTab(home).findViewById(R.id.lv_question);
		// question() appends, so "20" is the newest and row 0.
		TestServer.idleUntil(() -> rows(list).getCount() > 0 && row(list, 0).getId().equals("20"));
		tap(list, list.getHeaderViewsCount());
		QuestionDetailActivity detail = AppRun.next(QuestionDetailActivity.class);
		ListView answers = detail.findViewById(R.id.lv_answer);
		TestServer.idleUntil(() -> AppRun.text(answers).contains("建议查血常规"));
		String shown = AppRun.text(answers);
		// The message argument prints the whole text on failure; "(男,40)" comes from the sex and
		// age that question() sets.
		assertTrue(shown, shown.contains("头疼发热(男,40)") && shown.indexOf("多喝水，注意休息") < shown.indexOf("建议查血常规"));

		// the first answer's row repeats the question and its pictures
		GridView pictures = answers.getChildAt(answers.getHeaderViewsCount() - answers.getFirstVisiblePosition()).findViewById(R.id.gv_ques_img);
		TestServer.idleUntil(() -> pictures.getChildCount() == 1);
		pictures.getChildAt(0).findViewById(R.id.im_gridview).performClick();
		BigPictureActivity big = AppRun.next(BigPictureActivity.class);
		ImageView large = big.findViewById(R.id.iv_big_picure);
		// The picture counts as loaded once the view holds a bitmap.
		TestServer.idleUntil(() -> large.getDrawable() instanceof BitmapDrawable);

		// Without a login this only toasts; after logging in the same click opens the
		// quick-question screen and finishes the detail.
		detail.findViewById(R.id.ll_ask_layout).performClick();
		assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		login(newUser());
		detail.findViewById(R.id.ll_ask_layout).performClick();
		AppRun.next(QuickQuestionActivity.class);
		assertTrue(detail.isFinishing());
	}

	/** A question opened by its id alone (a link) gets its pictures from the server. */
	@Test
	public void questionOpenedByIdShowsItsPictures() throws Exception {
		// Only the id travels in the link, so the picture URL must come from the server's
		// question.
		question("21", 0, picture("q21.jpg"));
		AppRun.start();
		Robolectric.buildActivity(UrlSchemeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("j1wireless://questiondetail?questionId=21"))).setup();
		QuestionDetailActivity detail = AppRun.next(QuestionDetailActivity.class);
		GridView pictures = detail.findViewById(R.id.gv_ques_img);
		// The grid must be visible before its one cell is counted.
		TestServer.idleUntil(() -> pictures.isShown());
		TestServer.idleUntil(() -> pictures.getChildCount() == 1);
	}

	/**
	 * Job 6: a doctor's client answers my question: my questions and its detail show the answer, and the doctor is one I
	 * know, whose chat opens with its earlier messages.
	 */
	@Test
	public void aDoctorsAnswerReachesThePatient() throws Exception {
		HomePageActivity home = AppRun.start();
		String mobile = newUser();
		// Question "30" belongs to this user, so it is listed under my questions.
		question("30", server.users.get(mobile).getId(), "");
		MyQuestionListActivity mine = myQuestions(home, mobile);
		ListView list = mine.findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(list).getCount() == 1);
		assertEquals(0, row(list, 0).getAnswerCount());

		// Status 0 on the response from the doctor's client.
		assertEquals(0, answer("30", "可以先吃点胃药").getStatus());
		// A pull reloads the list with the answer count, the answer text and the doctor's name.
		pull(list);
		TestServer.idleUntil(() -> row(list, 0).getAnswerCount() == 1);
		TestServer.idleUntil(() -> AppRun.text(list).contains("可以先吃点胃药"));
		assertTrue(AppRun.text(list).contains("王芳"));
		tap(list, list.getHeaderViewsCount());
		QuestionDetailActivity detail = AppRun.next(QuestionDetailActivity.class);
		assertEquals("30", detail.getIntent().getStringExtra("questionId"));
		TestServer.idleUntil(() -> AppRun.text(detail.getWindow().getDecorView()).contains("可以先吃点胃药"));

		// Once this user has an answering doctor, the questions tab shows that known doctor;
		// "20.0元/次" comes from the consultPrice 20f that answer() sets.
		QuestionAnswerActivity tab = questionsTab(home);
		View known = tab.findViewById(R.id.rl_know);
		TestServer.idleUntil(known::isShown);
		assertEquals("20.0元/次", ((TextView) tab.findViewById(R.id.tv_price)).getText().toString());
		// Sends a message from doctor 102 to this user first, so the chat opened from the known
		// row shows it as an earlier message.
		ChattingTest.doctorSays(102, server.users.get(mobile), "胃好些了吗？");
		known.performClick();
		ChattingActivity chat = ChattingTest.chatShows("王芳", "胃好些了吗？");
		// The chat's "doctor" extra carries the doctor who answered, id 102.
		assertEquals(102, ((HYDoctor.Doctor) chat.getIntent().getSerializableExtra("doctor")).getId());
	}

	/** Job 5: my questions: none yet offers asking and others' questions; an open list shows a question posted meanwhile; a cached one that no longer parses keeps none from loading. */
	@Test
	public void myQuestionsEmptyThenRefreshedByAPost() throws Exception {
		HomePageActivity home = AppRun.start();
		MyQuestionListActivity mine = myQuestions(home, newUser());
		// With no questions the list shows a prompt; its quick-question button opens that screen
		// and finishes the list.
		TestServer.idleUntil(() -> AppRun.text(mine.findViewById(R.id.lv_question)).contains("您还没有提过问题"));
		AppRun.click(mine, "快速提问");
		AppRun.next(QuickQuestionActivity.class).finish();
		assertTrue(mine.isFinishing());

		// null: the user from the call above is still logged in, so no login screen appears.
		MyQuestionListActivity again = myQuestions(home, null);
		TestServer.idleUntil(() -> AppRun.text(again.findViewById(R.id.lv_question)).contains("看看别人的问题"));
		AppRun.click(again, "看看别人的问题");
		QuestionAnswerActivity others = AppRun.next(QuestionAnswerActivity.class);
		// Opened as its own screen rather than as a tab, the questions list shows a back button.
		assertTrue(others.findViewById(R.id.ib_back).isShown());
		assertTrue(again.isFinishing());

		// This list stays open while a question is posted from another screen.
		MyQuestionListActivity open = myQuestions(home, null);
		ListView list = open.findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> AppRun.text(list).contains("您还没有提过问题"));
		QuickQuestionActivity quick = quickQuestion(home);
		fill(quick, "夜里总是咳醒", "33");
		AppRun.click(quick, "提交");
		// the post opens a new list too; both lists refresh, each showing the question once
		ListView added = AppRun.next(MyQuestionListActivity.class).findViewById(R.id.lv_question);
		// Both lists must refresh; exactly one row each shows the post was not added twice.
		TestServer.idleUntil(() -> rows(added).getCount() > 0 && rows(list).getCount() > 0);
		assertEquals(1, rows(added).getCount());
		assertEquals(1, rows(list).getCount());
		assertEquals("夜里总是咳醒", row(list, 0).getQuestionInfo());
		// The my-question cache table holds that one question.
		try (Cursor cached = new SQLOperateImpl(open).select(SQLOperateImpl.SELECT_MYQUESTION_SQL, null)) {
			assertEquals(1, cached.getCount());
		}
		// a cached question that no longer parses, before one that does
		new SQLOperateImpl(open).insert(SQLOperateImpl.INSERT_MYQUESTION_SQL, new Object[] { "0", BROKEN });
		// The good row's bytes are the displayed question serialized again.
		new SQLOperateImpl(open).insert(SQLOperateImpl.INSERT_MYQUESTION_SQL, new Object[] { "1", row(list, 0).toByteArray() });
		ListView reloaded = myQuestions(home, null).findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(reloaded).getCount() == 1);
	}

	/** The user logged in before the app's process ended is logged in at the next start, and asks as that user. */
	@Test
	public void aNewProcessAsksAsTheUserLoggedInBefore() throws Exception {
		// this device's own process: an earlier test's connection is another device's
		AppRun.newProcess();
		String mobile = newUser();
		myQuestions(AppRun.start(), mobile).finish();
		// The token saved for this user must be restored unchanged at the next start.
		String token = HYUserSessionCacheBean.shareInstance().token;
		AppRun.newProcess();
		HomePageActivity home = AppRun.start();
		assertEquals(token, HYUserSessionCacheBean.shareInstance().token);
		// The my tab shows the restored user's mobile.
		home.findViewById(R.id.ll_my).performClick();
		assertEquals(mobile, ((TextView) AppRun.tab(home).findViewById(R.id.tv_patient_phone)).getText().toString());
		QuickQuestionActivity quick = quickQuestion(home);
		fill(quick, "腰疼一周", "45");
		AppRun.click(quick, "提交");
		ListView list = AppRun.next(MyQuestionListActivity.class).findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(list).getCount() == 1);
		// The server records this user as the asker.
		assertEquals(server.users.get(mobile).getId(), (int) server.askers.get(row(list, 0).getId()));
	}

	/** In a new process, links alone (no launcher) reach the server and the session: a doctor's profile, my questions. */
	@Test
	public void linksAloneInANewProcess() throws Exception {
		String mobile = newUser();
		// The user and the question exist before the links, and the earlier start leaves a saved
		// login behind.
		question("50", server.users.get(mobile).getId(), "");
		myQuestions(AppRun.start(), mobile).finish();
		AppRun.newProcess();
		Activity profile = link("j1wireless://DoctorProfile?doctor_id=101", DoctorProfileActivity.class);
		// (?s) lets .* cross lines; the text must hold the doctor's name and then the hospital,
		// each ending a line.
		TestServer.idleUntil(() -> AppRun.text(profile.getWindow().getDecorView()).matches("(?s).*李明\n.*北京协和医院\n.*"));
		ListView list = link("j1wireless://myquestion", MyQuestionListActivity.class).findViewById(R.id.lv_question);
		TestServer.idleUntil(() -> rows(list).getCount() == 1);
		assertEquals("50", row(list, 0).getId());
	}

	/**
	 * Builds UrlSchemeActivity with a VIEW intent for the URL and returns the next started
	 * activity, which must be of the given class.
	 */
	private static <T extends Activity> T link(String url, Class<T> screen) throws Exception {
		Robolectric.buildActivity(UrlSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		return AppRun.next(screen);
	}

	/**
	 * Appends, so the question becomes the newest; asker 0 is used for questions no test user
	 * asked. The text, department, sex and age are fixed values that Job 4's checks read.
	 */
	private static void question(String id, int asker, String pictures) {
		server.questions.add(HYQuestion.SingleQuestion.newBuilder().setId(id).setQuestionInfo("头疼发热").setDepartment("内科")
				.setSex("男").setAge("40").setCreateDate("2026-12-01 08:00:00").setQuestionImg(pictures).build());
		server.askers.put(id, asker);
	}

	/** A picture on the stand-in's file service; returns its URL. */
	private static String picture(String name) throws Exception {
		// Writes a JPEG in the cache dir and registers its bytes in server.files under the same
		// name the returned URL ends with.
		File file = Pictures.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 0xff33aa33);
		server.files.put(name, Files.readAllBytes(file.toPath()));
		return "http://files.example/upload/files/" + name;
	}

	/** The doctor's client answers. */
	private static HYQuestion.PostAnswerResponse answer(String questionId, String content) throws Exception {
		// Doctor 102 with consultPrice 20f; the price text and the chat's doctor extra in Job 6
		// both come from here.
		HYDoctor.Doctor doctor = HYDoctor.Doctor.newBuilder().setId(102).setRealname("王芳").setLevel("副主任医师").setConsultPrice(20f).build();
		// Sent as another client, so the app learns of the answer only through the server.
		return (HYQuestion.PostAnswerResponse) TestServer.otherDevice(HYQuestion.PostAnswerRequest.newBuilder().setQuestionId(questionId)
				.setAnswer(HYQuestion.SingleAnswer.newBuilder().setDoctor(doctor).setContentType(HYChat.MsgType.text).setContent(content)).build());
	}

	private static QuestionAnswerActivity questionsTab(HomePageActivity home) {
		// This tab shows QuestionAnswerActivity, which AppRun.tab returns.
		home.findViewById(R.id.ll_quick_question).performClick();
		return (QuestionAnswerActivity) AppRun.tab(home);
	}

	private static QuickQuestionActivity quickQuestion(HomePageActivity home) throws Exception {
		// The ask button on the questions tab opens QuickQuestionActivity.
		AppRun.click(questionsTab(home), "提问");
		return AppRun.next(QuickQuestionActivity.class);
	}

	/** 我的 → 我的提问, which asks for a login first (none when the mobile is null: logged in already). */
	private static MyQuestionListActivity myQuestions(HomePageActivity home, String mobile) throws Exception {
		// Without a login the first click opens the login screen; after logging in, the same row
		// is clicked again to open the list.
		home.findViewById(R.id.ll_my).performClick();
		Activity center = AppRun.tab(home);
		center.findViewById(R.id.rl_question).performClick();
		if (mobile != null) {
			login(mobile);
			center.findViewById(R.id.rl_question).performClick();
		}
		return AppRun.next(MyQuestionListActivity.class);
	}

	/** Logs in on the login screen the app opened. */
	static void login(String mobile) throws Exception {
		// Waits until the login screen finishes, which happens once the server accepts the login.
		LoginActivity login = AppRun.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_phone_number)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		TestServer.idleUntil(login::isFinishing);
	}

	/** A user of its own for each test. */
	private static String newUser() {
		// "%04d" pads the counter: users = 12 gives 13900000012.
		String mobile = String.format("1390000%04d", ++users);
		// Id 5000 plus the counter, with the password stored as its MD5, sex 女 and age 30.
		server.addUser(5000 + users, mobile, MD5Utils.Md5(PASSWORD), "患者" + users, "女", 30);
		return mobile;
	}

	/** The text, 内科, the age and 女. */
	private static void fill(QuickQuestionActivity quick, String text, String age) {
		((EditText) quick.findViewById(R.id.et_disease_detail)).setText(text);
		// The department list is a dialog; the item is found by its label, so the order of
		// departments does not matter.
		quick.findViewById(R.id.rl_department).performClick();
		Shadows.shadowOf(dialog()).clickOnItem(Arrays.asList(Shadows.shadowOf(dialog()).getItems()).indexOf("内科"));
		age(quick, age);
		quick.findViewById(R.id.rl_sex).performClick();
		// Item 1 is the sex that askAQuestionWithAPhoto asserts.
		Shadows.shadowOf(dialog()).clickOnItem(1);
	}

	/**
	 * Opens the age dialog, types the value and confirms with the negative button; idling runs
	 * posted work so the toast and result are visible.
	 */
	private static AlertDialog age(QuickQuestionActivity quick, String age) {
		quick.findViewById(R.id.rl_age).performClick();
		AlertDialog dialog = dialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText(age);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Every call reads the most recent dialog, so each must come right after the click that opens
	 * it.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The quick-question screen's picture grid; the picker's and camera's pictures land here.
	 */
	private static GridView grid(Activity screen) {
		return screen.findViewById(R.id.gv_disease_img);
	}

	/** The grid's pictures without its "add" cell. */
	private static List<String> pictures(GridView grid) {
		// Adapter items are path strings, and the add cell is the add_picture resource id as a
		// string.
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			paths.add((String) grid.getAdapter().getItem(i));
		}
		// remove takes out only the first match.
		paths.remove(String.valueOf(R.drawable.add_picture));
		return paths;
	}

	private static GridView openAlbum(PickPictureActivity pick, String name) throws Exception {
		ListView albums = pick.findViewById(R.id.lv_photo_album);
		// Each adapter item is a PhotoAlumb; the row whose name matches is clicked.
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			if (((PhotoAlumb) albums.getAdapter().getItem(i)).getAlumbName().equals(name)) {
				albums.performItemClick(null, i, i);
			}
		}
		GridView photos = pick.findViewById(R.id.gv_photo);
		// Waits until every cell has a view, so child positions match adapter positions.
		TestServer.idleUntil(() -> photos.getChildCount() == photos.getAdapter().getCount());
		return photos;
	}

	private static CheckBox checkBox(GridView photos, int position) {
		// Finds the cell by child index, which equals the adapter position while cell 0 is the
		// first one shown.
		return photos.getChildAt(position).findViewById(R.id.cb_photo_check);
	}

	private static void check(GridView photos, int position) {
		// A click on the box picks the photo and updates the counter.
		checkBox(photos, position).performClick();
	}

	private static HYQuestion.SingleQuestion row(ListView list, int i) {
		// Casts the adapter item at i; rows(list) supplies the row adapter.
		return (HYQuestion.SingleQuestion) rows(list).getItem(i);
	}
}
