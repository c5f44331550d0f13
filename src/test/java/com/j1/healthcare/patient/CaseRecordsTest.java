/*
 * Drives the case-record screens from the launcher icon, the way a user would, against the
 * in-process TestServer. Each test seeds that server directly: server.ills holds records per user
 * id and server.courses holds courses per record id. Every test makes its own user, logs in
 * through folder(), acts on the screens, and then checks both what the lists show and what the
 * server stored. Server replies arrive asynchronously, so each check that depends on one waits
 * with TestServer.idleUntil instead of asserting at once.
 */
package com.j1.healthcare.patient;

import static com.j1.healthcare.patient.AppRun.menu;
import static com.j1.healthcare.patient.AppRun.pull;
import static com.j1.healthcare.patient.AppRun.rows;
import static com.j1.healthcare.patient.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.patient.activity.AddDossierFolderActivity;
import com.j1.healthcare.patient.activity.AddNewCourseActivity;
import com.j1.healthcare.patient.activity.DossierDetailActivity;
import com.j1.healthcare.patient.activity.DossierFolderActivity;
import com.j1.healthcare.patient.activity.HomePageActivity;
import com.j1.healthcare.patient.activity.LoginActivity;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TestServer;

/** Case records: the list, a new record, a record's courses and recovery, a new course; from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CaseRecordsTest extends TestServer {

	/**
	 * The server keeps only this password's MD5 hex (see newUser), while the login screen is given
	 * the plain text.
	 */
	private static final String PASSWORD = "123456";
	/**
	 * Counts users across the class so that each newUser call gets a distinct id and phone number.
	 */
	private static int users;

	@Before
	public void loggedOut() {
		Pictures.device();
		// The session lives in a shared instance and may still hold an earlier test's login;
		// logging out makes folder() always meet the login screen first.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/** Job 1: after a login, the sample record then mine, newest first; a pull reloads; a tap opens one; a long press deletes one, the sample too; "new" opens the form. */
	@Test
	public void myRecords() throws Exception {
		HYUser.User user = newUser("男", 35);
		HYDossier.SingleIll flu = record(user, "2026-09-01", "感冒");
		record(user, "2026-10-01", "咳嗽");
		HomePageActivity home = AppRun.start();
		DossierFolderActivity folder = folder(home, user);
		ListView list = folder.findViewById(R.id.lv_dossier_folder);
		// There are three rows: the app's sample record plus the two seeded ones.
		TestServer.idleUntil(() -> rows(list).getCount() == 3);
		assertEquals(Constants.CASE_ID, ill(list, 0).getId());
		// Below the sample the records run newest first, so 咳嗽 of 2026-10-01 comes before 感冒 of
		// 2026-09-01.
		assertEquals("咳嗽", ill(list, 1).getIllness());

		// This record is seeded after the list loaded, so only a reload can show it.
		record(user, "2026-11-01", "胃炎");
		pull(list);
		TestServer.idleUntil(() -> rows(list).getCount() == 4);
		// The rows are now sample, 胃炎, 咳嗽, 感冒, so the newest start date takes index 1.
		assertEquals("胃炎", ill(list, 1).getIllness());

		// Adapter positions count the header views, so headers + 2 is row 2, which is 咳嗽.
		tap(list, list.getHeaderViewsCount() + 2);
		DossierDetailActivity detail = AppRun.next(DossierDetailActivity.class);
		assertEquals("咳嗽", detail.getIntent().getStringExtra("illness"));

		// headers + 3 is row 3, which is 感冒; the listener is called directly with that row's
		// on-screen child.
		int position = list.getHeaderViewsCount() + 3;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要删除此病例吗？", Shadows.shadowOf(confirm).getMessage());
		// The negative button is the one that deletes here, as the server check below shows.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the sample record, deleted while the server still deletes that one, goes at once; the reply then removes that one
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), list.getHeaderViewsCount());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Both the sample and 感冒 are gone, leaving 胃炎 then 咳嗽.
		TestServer.idleUntil(() -> rows(list).getCount() == 2 && ill(list, 0).getIllness().equals("胃炎"));
		assertEquals("咳嗽", ill(list, 1).getIllness());
		// Only 感冒 left the server and the sample was never there, so two of the three seeded
		// records remain.
		assertEquals(2, server.ills.get(user.getId()).size());
		assertTrue(server.ills.get(user.getId()).stream().noneMatch(ill -> ill.getId() == flu.getId()));

		AppRun.click(folder, "新建");
		AppRun.next(AddDossierFolderActivity.class);
	}

	/** Job 2: a new record with a photo (uploaded first) and two drugs; the list that opened the form shows it; a second 发布 sends them once. */
	@Test
	public void createARecord() throws Exception {
		HYUser.User user = newUser("女", 28);
		HomePageActivity home = AppRun.start();
		DossierFolderActivity folder = folder(home, user);
		ListView list = folder.findViewById(R.id.lv_dossier_folder);
		AppRun.click(folder, "新建");
		AddDossierFolderActivity form = AppRun.next(AddDossierFolderActivity.class);
		// The form starts with the logged-in user's gender and age.
		assertEquals("女", text(form, R.id.tv_patient_sex));
		assertEquals("28", text(form, R.id.tv_clinic_age));

		form.findViewById(R.id.ll_clinic_date).performClick();
		// date() takes a one-based month, so 11 means November.
		date(2026, 11, 3);
		assertEquals("2026-11-03", text(form, R.id.tv_clinic_date));
		form.findViewById(R.id.ll_clinic_laboratory).performClick();
		choose("外科");
		form.findViewById(R.id.ll_clinic_type).performClick();
		radio("复诊");
		fill(form, R.id.et_disease, "腰椎间盘突出");
		fill(form, R.id.et_hospital, "北京协和医院");
		fill(form, R.id.et_doctor, "张伟");
		// Tapping the first photo cell opens a pop-up menu whose take-photo button starts the
		// camera; Pictures.camera returns the shot's path.
		tap(form.findViewById(R.id.gv_disease_img), 0);
		menu().getContentView().findViewById(R.id.bt_take_photo).performClick();
		String shot = Pictures.camera(form);
		fill(form, R.id.ed_medicine_name, "布洛芬");
		fill(form, R.id.et_medicine_price, "25");
		fill(form, R.id.et_medicine_dosage, "2");
		// Adds a second drug row, which becomes the second child of ll_layout.
		form.findViewById(R.id.b_abb_medicine).performClick();
		View second = ((ViewGroup) form.findViewById(R.id.ll_layout)).getChildAt(1);
		((EditText) second.findViewById(R.id.ed_medicine_name)).setText("维生素C");
		((EditText) second.findViewById(R.id.et_medicine_price)).setText("5");
		((EditText) second.findViewById(R.id.et_medicine_dosage)).setText("1");
		AppRun.click(form, "发布");

		// 发布 opens a fresh folder screen, but the checks below use the list of the folder that
		// opened the form.
		AppRun.next(DossierFolderActivity.class);
		// There are two rows: the sample and the new record.
		TestServer.idleUntil(() -> rows(list).getCount() == 2);
		HYDossier.SingleIll made = ill(list, 1);
		assertEquals("腰椎间盘突出", made.getIllness());
		// Comparing two lists shows all seven fields in one failure message.
		assertEquals(Arrays.asList("2026-11-03", "外科", "复诊", "女", 28, "北京协和医院", "张伟"), Arrays.asList(made.getStartDate(),
				made.getDepartment(), made.getIllType(), made.getGender(), made.getAge(), made.getHospital(), made.getDoctor()));
		// The drugs travel on the record's first course, and the first row's values come back in
		// order.
		HYDossier.SingleTreatment course = server.courses.get(made.getId()).get(0);
		assertEquals("布洛芬 25 2", course.getDrugList(0).getName() + " " + course.getDrugList(0).getPrice() + " " + course.getDrugList(0).getAmount());
		// The photo copy kept under J1/Photo_Cache must match, byte for byte, what the course's
		// image address serves, so the upload reached the server before the course that refers to
		// it.
		File sent = new File(Environment.getExternalStorageDirectory(), "J1/Photo_Cache/" + new File(shot).getName());
		assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()), new URL(course.getImages()).openStream().readAllBytes()));
		// back on the form, a second 发布 sends its two drugs once
		AppRun.click(form, "发布");
		AppRun.next(DossierFolderActivity.class);
		// The second record is index 1 on the server; its course holds two drugs rather than a
		// repeated set.
		assertEquals(2, server.courses.get(server.ills.get(user.getId()).get(1).getId()).get(0).getDrugListCount());
	}

	/** Job 2's checks in the code's order, each with its message; a started drug row must be complete. */
	@Test
	public void recordFormChecksInOrder() throws Exception {
		// An empty gender leaves the form's sex unset, which the second check needs.
		HYUser.User user = newUser("", 30);
		HomePageActivity home = AppRun.start();
		AppRun.click(folder(home, user), "新建");
		AddDossierFolderActivity form = AppRun.next(AddDossierFolderActivity.class);

		// With nothing chosen, the department check comes first.
		assertEquals("请选择科室", publish(form));
		form.findViewById(R.id.ll_clinic_laboratory).performClick();
		choose("内科");
		assertEquals("请选择性别", publish(form));
		form.findViewById(R.id.ll_patient_sex).performClick();
		radio("男");
		form.findViewById(R.id.ll_clinic_age).performClick();
		// The age dialog's view is an EditText; the dialog takes 130, but 发布 refuses it.
		AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(age).getView()).setText("130");
		age.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the posted work so the chosen age reaches the form before 发布.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("年龄不合法", publish(form));
		form.findViewById(R.id.ll_clinic_age).performClick();
		age = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(age).getView()).setText("30");
		age.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入您生的病", publish(form));
		fill(form, R.id.et_disease, "头痛");
		assertEquals("请输入您的医院", publish(form));
		fill(form, R.id.et_hospital, "北京协和医院");
		assertEquals("请输入您的医生", publish(form));
		fill(form, R.id.et_doctor, "李明");
		// Either text or a photo is required; this test adds text only.
		assertEquals("请输入您的化验报告、处单方及其他信息或者添加照片", publish(form));
		fill(form, R.id.et_other_information, "血常规正常");
		// A price alone counts as a started drug row, which then needs a name.
		fill(form, R.id.et_medicine_price, "12");
		assertEquals("请输入药品名称", publish(form));
		fill(form, R.id.ed_medicine_name, "止痛片");
		// Clearing the price while the name is set brings up the price message.
		fill(form, R.id.et_medicine_price, "");
		assertEquals("请输入药品价格", publish(form));
		fill(form, R.id.et_medicine_price, "12");
		assertEquals("请输入药品数量", publish(form));
		// With the row complete, 发布 goes through and the drug reaches the server.
		fill(form, R.id.et_medicine_dosage, "1");
		AppRun.click(form, "发布");
		AppRun.next(DossierFolderActivity.class);
		assertEquals("止痛片", server.courses.get(server.ills.get(user.getId()).get(0).getId()).get(0).getDrugList(0).getName());
	}

	/** Job 3: a record's courses in time order with their drugs and photos; recovered on a date after its start, which the list shows. */
	@Test
	public void recordDetailAndRecovery() throws Exception {
		HYUser.User user = newUser("男", 40);
		// The courses are seeded out of order, 2026-10-20 before 2026-10-01; only the later one
		// has a drug and a photo.
		HYDossier.SingleIll cough = record(user, "2026-10-01", "咳嗽",
				course("2026-10-20", "复诊", "好转", "止咳糖浆", picture("x-ray.jpg")), course("2026-10-01", "首诊", "咳嗽一周", null, ""));
		HomePageActivity home = AppRun.start();
		DossierFolderActivity folder = folder(home, user);
		ListView list = folder.findViewById(R.id.lv_dossier_folder);
		TestServer.idleUntil(() -> rows(list).getCount() == 2);
		// Row 1, below the sample, is the record 咳嗽.
		tap(list, list.getHeaderViewsCount() + 1);
		DossierDetailActivity detail = AppRun.next(DossierDetailActivity.class);
		ListView courses = detail.findViewById(R.id.lv_cases);
		TestServer.idleUntil(() -> rows(courses).getCount() == 2);
		// The detail lists courses by date, reversing the seeded order.
		assertEquals("2026-10-01", ((HYDossier.SingleTreatment) rows(courses).getItem(0)).getBeginDate());
		assertEquals("2026-10-20", ((HYDossier.SingleTreatment) rows(courses).getItem(1)).getBeginDate());
		TestServer.idleUntil(() -> AppRun.text(courses).contains("止咳糖浆"));
		// Row 1 after the headers is the 2026-10-20 course, the only one with a picture, so its
		// grid shows one image.
		GridView photos = courses.getChildAt(courses.getHeaderViewsCount() + 1 - courses.getFirstVisiblePosition()).findViewById(R.id.image_gridview);
		TestServer.idleUntil(() -> photos.getChildCount() == 1);

		detail.findViewById(R.id.tv_recovery).performClick();
		// 2026-09-20 is before the record's start of 2026-10-01, so it is refused with a toast.
		date(2026, 9, 20);
		assertEquals("您选择的时间有误，比就诊时间早了", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.tv_recovery).performClick();
		// 2026-10-25 is accepted: the detail closes and a fresh folder screen opens.
		date(2026, 10, 25);
		DossierFolderActivity after = AppRun.next(DossierFolderActivity.class);
		assertTrue(detail.isFinishing());
		ListView recovered = after.findViewById(R.id.lv_dossier_folder);
		// Waits for the reloaded row to carry an end date, then for the 康复 label.
		TestServer.idleUntil(() -> rows(recovered).getCount() == 2 && !ill(recovered, 1).getEndDate().isEmpty());
		TestServer.idleUntil(() -> AppRun.text(recovered).contains("康复"));
		assertEquals("2026-10-25", server.ills.get(user.getId()).get(0).getEndDate());
		// Recovery changes the end date only; the illness stays the same.
		assertEquals(cough.getIllness(), server.ills.get(user.getId()).get(0).getIllness());
	}

	/** Job 4: a new course of a record on a date after its start; the form closes onto the record, which shows it. */
	@Test
	public void addACourse() throws Exception {
		HYUser.User user = newUser("女", 33);
		// The record has one course, on the record's start date.
		HYDossier.SingleIll ill = record(user, "2026-10-01", "湿疹", course("2026-10-01", "首诊", "手臂红疹", null, ""));
		HomePageActivity home = AppRun.start();
		DossierFolderActivity folder = folder(home, user);
		ListView list = folder.findViewById(R.id.lv_dossier_folder);
		TestServer.idleUntil(() -> rows(list).getCount() == 2);
		tap(list, list.getHeaderViewsCount() + 1);
		DossierDetailActivity detail = AppRun.next(DossierDetailActivity.class);
		ListView courses = detail.findViewById(R.id.lv_cases);
		TestServer.idleUntil(() -> rows(courses).getCount() == 1);

		detail.findViewById(R.id.tv_new_cases).performClick();
		AddNewCourseActivity form = AppRun.next(AddNewCourseActivity.class);
		// The new-course form takes its department and hospital from the record, as set by
		// record().
		assertEquals("内科", text(form, R.id.tv_clinic_laboratory));
		assertEquals("协和医院", ((EditText) form.findViewById(R.id.et_hospital)).getText().toString());
		form.findViewById(R.id.ll_clinic_date).performClick();
		// 2026-09-01 comes before the record's start of 2026-10-01, so the form refuses it.
		date(2026, 9, 1);
		assertEquals("您选择的时间有误，比就诊时间早了", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.ll_clinic_date).performClick();
		date(2026, 10, 10);
		assertEquals("2026-10-10", text(form, R.id.tv_clinic_date));
		form.findViewById(R.id.ll_clinic_type).performClick();
		radio("复诊");
		fill(form, R.id.et_other_information, "红疹消退");
		AppRun.click(form, "发布");

		// The form closes back onto the same detail screen, whose course list reloads to two.
		TestServer.idleUntil(form::isFinishing);
		TestServer.idleUntil(() -> rows(courses).getCount() == 2);
		// Time order puts 2026-10-10 after the first course's 2026-10-01.
		assertEquals("2026-10-10", ((HYDossier.SingleTreatment) rows(courses).getItem(1)).getBeginDate());
		// The server appends new courses, so the new course is index 1 there too.
		assertEquals("复诊", server.courses.get(ill.getId()).get(1).getIllType());
		assertNull("no other screen opens", Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** 大厅 → 病历夹, which asks for a login first. */
	private static DossierFolderActivity folder(HomePageActivity home, HYUser.User user) throws Exception {
		// Builds the hall screen from the home page's current tab.
		Activity hall = AppRun.tab(home);
		// While logged out, this tap leads to the login screen instead of the folder.
		hall.findViewById(R.id.rl_dossier_folder).performClick();
		LoginActivity login = AppRun.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_phone_number)).setText(user.getMobile());
		((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// Waits until the login reply closes the login screen.
		TestServer.idleUntil(login::isFinishing);
		// Now that the user is logged in, the same entry opens the folder itself.
		hall.findViewById(R.id.rl_dossier_folder).performClick();
		return AppRun.next(DossierFolderActivity.class);
	}

	/** A user of its own for each test. */
	private static HYUser.User newUser(String gender, int age) {
		users++;
		// The n-th user gets id 6000 + n and phone 1370000 followed by n in four digits, so the
		// first user is 6001 with 13700000001.
		return server.addUser(6000 + users, String.format("1370000%04d", users), MD5Utils.Md5(PASSWORD), "患者" + users, gender, age);
	}

	/** A record the user made before (on the server), with its courses. */
	private static HYDossier.SingleIll record(HYUser.User user, String start, String illness, HYDossier.SingleTreatment... courses) {
		// Ids come from the server's shared counter, so record and course ids never repeat. The
		// department, type, hospital and doctor are fixed, and addACourse relies on 内科 and 协和医院.
		HYDossier.SingleIll ill = HYDossier.SingleIll.newBuilder().setId(server.nextId.incrementAndGet()).setStartDate(start)
				.setIllness(illness).setDepartment("内科").setIllType("首诊").setHospital("协和医院").setDoctor("李明")
				.setGender(user.getGender()).setAge(user.getAge()).build();
		// Copy-on-write lists let other threads iterate over them while the test adds.
		server.ills.computeIfAbsent(user.getId(), k -> new CopyOnWriteArrayList<HYDossier.SingleIll>()).add(ill);
		// The courses are stored in the given order, unsorted.
		server.courses.put(ill.getId(), new CopyOnWriteArrayList<HYDossier.SingleTreatment>(Arrays.asList(courses)));
		return ill;
	}

	private static HYDossier.SingleTreatment course(String date, String type, String description, String drug, String images) {
		HYDossier.SingleTreatment.Builder course = HYDossier.SingleTreatment.newBuilder().setId(server.nextId.incrementAndGet())
				.setBeginDate(date).setIllType(type).setDescription(description).setImages(images);
		// A null drug leaves the course without drugs; otherwise the course gets one drug at price
		// 18, amount 1.
		if (drug != null) {
			course.addDrugList(HYDossier.Drug.newBuilder().setName(drug).setPrice("18").setAmount("1"));
		}
		return course.build();
	}

	/** A picture on the stand-in's file service; returns its URL. */
	private static String picture(String name) throws Exception {
		File file = Pictures.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 0xff888888);
		// The bytes are stored under the same name that the returned address ends with.
		server.files.put(name, Files.readAllBytes(file.toPath()));
		return "http://files.example/upload/files/" + name;
	}

	/** Taps 发布 and returns the message it shows. */
	private static String publish(Activity form) {
		// Resetting makes sure the returned text comes from this tap alone.
		ShadowToast.reset();
		AppRun.click(form, "发布");
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fill(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Sets the date dialog's picker and taps its 确定. */
	private static void date(int year, int month, int day) {
		// DatePicker months run from 0, so date(2026, 11, 3) sets month 10, shown as 2026-11-03.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.dp_time)).updateDate(year, month - 1, day);
		dialog.findViewById(R.id.dialog_button_ok).performClick();
	}

	/** Picks an item of the department list. */
	private static void choose(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the item by the index of its text in the dialog's items.
		Shadows.shadowOf(dialog).clickOnItem(Arrays.asList(Shadows.shadowOf(dialog).getItems()).indexOf(item));
	}

	/** Picks an item of a DialogUtil radio dialog and taps its 确定. */
	private static void radio(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(dialog).clickOnItem(Arrays.asList(Shadows.shadowOf(dialog).getItems()).indexOf(item));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the posted work so the choice reaches the form before the next step.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static HYDossier.SingleIll ill(ListView list, int i) {
		// Index 0 is the first row after the headers.
		return (HYDossier.SingleIll) rows(list).getItem(i);
	}
}
