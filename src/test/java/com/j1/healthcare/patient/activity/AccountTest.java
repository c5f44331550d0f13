/*
 * Drives the account screens of the launched app against the test server running in the same JVM,
 * and checks toasts, dialogs, the session singleton, the user_profile preferences, the local user
 * table and the server's maps. Each test starts with AppRun.start, moves from screen to screen
 * with AppRun.next and AppRun.click, and waits for asynchronous results with TestServer.idleUntil
 * instead of reading them at once. HYUserSessionCacheBean keeps its login across test methods, so
 * each test first calls loggedOut or logIn to begin from a known state.
 */
package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HomeHandlers;
import standin.TestServer;

/** The account screens from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestServer {

	/** The user of stubs/data/catalogue.txt. */
	static final String SEED_MOBILE = "13800000000";
	/**
	 * Plain text as the user types it; the server compares against its MD5, as the request built
	 * in secondLoginElsewhereForcesOffline shows.
	 */
	static final String SEED_PASSWORD = "123456";


	@Test
	public void registerInThreeSteps() throws Exception {
		// The home page this returns is already past the splash and the guide, so the my centre
		// tab can be reached from it directly.
		HomePageActivity home = AppRun.start();
		loggedOut();
		AppRun.click(myCentre(home), "登录/注册");
		AppRun.click(AppRun.next(LoginActivity.class), "注册");
		RegisterActivity register = AppRun.next(RegisterActivity.class);
		AppRun.click(register, "服务条款");
		// The terms link opens a WebViewActivity, and loadedUrl reads the page that its WebView
		// last loaded.
		assertEquals("http://app.healthapp.example/native/terms.html", loadedUrl(AppRun.next(WebViewActivity.class)));

		// Seven digits, with the agreement unchecked, so both checks fail together: the expected
		// toast joins both messages, each ending in a newline.
		type(register, R.id.et_phone_number, "1390000");
		((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(false);
		AppRun.click(register, "下一步");
		assertEquals("别耍我了，您输入的是手机号码吗？\n请同意服务条款中的内容\n", ShadowToast.getTextOfLatestToast());
		// A random 139 number with eight zero-padded digits, for example 139 followed by 00042137,
		// so that a repeated run does not hit a number the server already knows.
		String mobile = "139" + String.format("%08d", new Random().nextInt(100000000));
		type(register, R.id.et_phone_number, mobile);
		((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(true);
		AppRun.click(register, "下一步");

		VerificationCodeActivity verification = AppRun.next(VerificationCodeActivity.class);
		assertEquals(register.getString(R.string.reg_sms_send_success), ShadowToast.getTextOfLatestToast());
		assertEquals(mobile, ((TextView) verification.findViewById(R.id.tv_phone_number)).getText().toString());
		TextView resend = verification.findViewById(R.id.tv_resend_verify);
		// The resend label counts down from the sixties; the match accepts anything from 50 to 59
		// seconds, and the button stays disabled while the count runs.
		TestServer.idleUntil(() -> resend.getText().toString().matches("重发验证码 5\\d 秒"));
		assertFalse(resend.isEnabled());
		// With an empty code field, the next button only toasts that a code is required and does
		// not call the server.
		AppRun.click(verification, "下一步");
		assertEquals(register.getString(R.string.reg_sms_code_required), ShadowToast.getTextOfLatestToast());
		// the code the server's SMS log holds
		String code = server.smsCodes.get(mobile);
		// Picks a six-digit code that is certainly not the real one, so the server must answer
		// with a wrong-code error.
		type(verification, R.id.et_verification_code, "000000".equals(code) ? "111111" : "000000");
		AppRun.click(verification, "下一步");
		toast("验证码错误");
		type(verification, R.id.et_verification_code, code);
		AppRun.click(verification, "下一步");

		PasswordSettingActivity password = AppRun.next(PasswordSettingActivity.class);
		// Five characters is too short, and the confirm field differs, so the toast lists both
		// errors.
		type(password, R.id.et_password, "12345");
		type(password, R.id.et_confirm_password, "123456");
		AppRun.click(password, "完成");
		assertEquals("请输入有效的密码\n两次输入的密码不一致\n", ShadowToast.getTextOfLatestToast());
		type(password, R.id.et_password, "secret6");
		type(password, R.id.et_confirm_password, "secret6");
		AppRun.click(password, "完成");
		// Registration ends in an asynchronous dialog; the wait checks its title so that an older
		// dialog from an earlier step does not count.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "注册成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
		assertEquals(mobile, session.user.getMobile());
		// server.tokens maps each issued token to the id of its user, so this ties the app's
		// session token to the new account.
		assertEquals(Integer.valueOf(session.user.getId()), server.tokens.get(session.token));
		assertEquals(MD5Utils.Md5("secret6"), server.passwords.get(mobile));
		// the phone keeps a salted hash of the password, not the MD5 that logs in
		String[] stored = userProfile().getString("md5password", "").split(":");
		// Stored as salt:hash in Base64; deriving PBKDF2 again from the typed password and the
		// stored salt, with 10000 iterations and a 256-bit key, must reproduce the stored hash.
		PBEKeySpec spec = new PBEKeySpec("secret6".toCharArray(), Base64.decode(stored[0], Base64.NO_WRAP), 10000, 256);
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.decode(stored[1], Base64.NO_WRAP));
		// the key the next start restores the session by
		assertEquals(session.user.getId(), userProfile().getInt("id", -1));
		// Both screens of the registration chain must have closed before the dialog is confirmed,
		// which leaves the home page as the next screen.
		TestServer.idleUntil(() -> register.isFinishing() && verification.isFinishing());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.next(HomePageActivity.class);
	}

	@Test
	public void logInWithMobileAndPassword() throws Exception {
		HomePageActivity home = AppRun.start();
		loggedOut();
		MyCenterActivity centre = myCentre(home);
		AppRun.click(centre, "登录/注册");
		LoginActivity login = AppRun.next(LoginActivity.class);
		// The forgotten-password link is checked before any login attempt.
		assertEquals("https://app.patient.example/native/forgetpwd.html", page(login, R.id.tv_forget_password));
		login.findViewById(R.id.btn_login).performClick();
		// Both fields empty: two messages, and unlike registration there is no trailing newline.
		assertEquals("请输入手机号码\n" + login.getString(R.string.login_pwd_required), ShadowToast.getTextOfLatestToast());
		// Eleven digits but starting with 2, so only the number check fails; the password is
		// filled in, so its message does not appear.
		type(login, R.id.et_phone_number, "23800000000");
		type(login, R.id.et_password, "x");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone_number, SEED_MOBILE);
		login.findViewById(R.id.btn_login).performClick();
		// The seed number with the password x: the server rejects it, and the login screen stays
		// open with no session.
		toast("密码错误");
		assertFalse(login.isFinishing());
		assertFalse(HYUserSessionCacheBean.shareInstance().isLogin());

		type(login, R.id.et_password, SEED_PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen closes itself on success; the toast is read only after that.
		TestServer.idleUntil(login::isFinishing);
		assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		// The centre fills in the phone number asynchronously after login; the name must equal the
		// seed user's real name held by the server.
		TestServer.idleUntil(() -> SEED_MOBILE.equals(text(centre, R.id.tv_patient_phone)));
		assertEquals(server.users.get(SEED_MOBILE).getRealname(), text(centre, R.id.tv_patient_name));
	}

	@Test
	public void myCentreShowsTheAccountAndItsLinks() throws Exception {
		HomePageActivity home = AppRun.start();
		loggedOut();
		MyCenterActivity centre = myCentre(home);
		assertEquals(View.VISIBLE, centre.findViewById(R.id.ll_login_or_register).getVisibility());
		// While logged out, each of these rows sends the user to the login screen instead of its
		// own page.
		for (int row : new int[] { R.id.rl_question, R.id.rl_mall, R.id.rl_chat_order, R.id.rl_vouchers, R.id.rl_consult,
				R.id.rl_notifications }) {
			assertEquals(LoginActivity.class, opens(centre, row));
		}
		// Settings open without a login.
		assertEquals(SettingActivity.class, opens(centre, R.id.rl_setting));

		// Keeps the tab screen obtained before logging in, to check that it also updates once the
		// user logs in.
		MyCenterActivity before = centre;
		centre = logIn(home);
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.ll_login_or_register).getVisibility());
		assertEquals(SEED_MOBILE, text(centre, R.id.tv_patient_phone));
		// the centre created before shows the account too
		assertEquals(View.INVISIBLE, before.findViewById(R.id.ll_login_or_register).getVisibility());
		assertEquals(SEED_MOBILE, text(before, R.id.tv_patient_phone));
		// the seed user has no picture: the default head
		assertEquals(R.drawable.patient_head_male_0_20,
				shadowOf(((ImageView) centre.findViewById(R.id.iv_user_image)).getDrawable()).getCreatedFromResId());
		assertEquals(WebViewActivity.class, opens(centre, R.id.rl_patient_info));
		assertEquals(MyQuestionListActivity.class, opens(centre, R.id.rl_question));
		assertEquals(WebViewActivity.class, opens(centre, R.id.rl_mall));
		assertEquals(ChatOrderListActivity.class, opens(centre, R.id.rl_chat_order));
		assertEquals(MyConsultListActivity.class, opens(centre, R.id.rl_consult));
		assertEquals(ReminderManangerActivity.class, opens(centre, R.id.rl_notifications));
		// The vouchers row opens no screen; it only shows a toast.
		centre.findViewById(R.id.rl_vouchers).performClick();
		assertEquals("你点击了我的抵用券", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsPagesAndLogOut() throws Exception {
		HomePageActivity home = AppRun.start();
		loggedOut();
		myCentre(home).findViewById(R.id.rl_setting).performClick();
		SettingActivity setting = AppRun.next(SettingActivity.class);
		assertEquals("(当前版本1.0)", text(setting, R.id.tv_versions_currentcode));
		// The exit button is hidden while logged out.
		assertEquals(View.GONE, setting.findViewById(R.id.btn_exit).getVisibility());
		for (int needsLogin : new int[] { R.id.rl_update_password, R.id.rl_feedback, R.id.rl_grade }) {
			assertEquals(LoginActivity.class, opens(setting, needsLogin));
		}
		// The version and about pages open without a login, so their addresses are checked in both
		// states.
		assertEquals("http://app.healthvendor.example/native/update.html", page(setting, R.id.rl_update_versions));
		assertEquals("http://app.healthvendor.example/native/about.html", page(setting, R.id.rl_about));

		MyCenterActivity centre = logIn(home);
		centre.findViewById(R.id.rl_setting).performClick();
		setting = AppRun.next(SettingActivity.class);
		assertEquals("http://app.healthvendor.example/native/setNewPwd.html", page(setting, R.id.rl_update_password));
		assertEquals("http://app.healthvendor.example/native/feedback.html", page(setting, R.id.rl_feedback));
		assertEquals("http://app.healthvendor.example/native/rate.html", page(setting, R.id.rl_grade));

		// Read before the log-out, while the session still holds the user, to query the local user
		// table afterwards.
		String id = String.valueOf(HYUserSessionCacheBean.shareInstance().user.getId());
		AppRun.click(setting, "退出登录");
		assertTrue(setting.isFinishing());
		assertFalse(HYUserSessionCacheBean.shareInstance().isLogin());
		// Logging out empties the whole user_profile file, including the id that a later start
		// would restore the session from.
		assertTrue(userProfile().getAll().isEmpty());
		Cursor row = new SQLOperateImpl(RuntimeEnvironment.getApplication()).select(SQLOperateImpl.SELECT_USER_SQL, new String[] { id });
		// The user's row is deleted from the local database.
		assertEquals(0, row.getCount());
		row.close();
		TestServer.idleUntil(() -> centre.findViewById(R.id.ll_login_or_register).getVisibility() == View.VISIBLE);
	}

	@Test
	public void secondLoginElsewhereForcesOffline() throws Exception {
		MyCenterActivity centre = logIn(AppRun.start());
		// Logs the same account in from another client on the server, which is what pushes this
		// device offline.
		HYUser.LoginResponse other = (HYUser.LoginResponse) TestServer.otherDevice(HYUser.LoginRequest.newBuilder()
				.setMobile(SEED_MOBILE).setPassword(MD5Utils.Md5(SEED_PASSWORD)).build());
		// A status of 0 is what this test treats as the other device's login succeeding.
		assertEquals(0, other.getStatus());
		toast("当前被强制退出");
		assertFalse(HYUserSessionCacheBean.shareInstance().isLogin());
		TestServer.idleUntil(() -> centre.findViewById(R.id.ll_login_or_register).getVisibility() == View.VISIBLE);
	}

	@Test
	public void termsOfServiceShowTheirText() throws Exception {
		HomePageActivity home = AppRun.start();
		loggedOut();
		AppRun.click(myCentre(home), "登录/注册");
		AppRun.click(AppRun.next(LoginActivity.class), "注册");
		AppRun.click(AppRun.next(RegisterActivity.class), "服务条款");
		// the terms page links to the terms in the app
		link(AppRun.next(WebViewActivity.class), "j1wireless://agreement");
		AppRun.next(UrlSchemeActivity.class);
		AgreementActivity terms = AppRun.next(AgreementActivity.class);
		assertTrue(AppRun.text(terms.getWindow().getDecorView()).startsWith("服务条款\n本协议是您与"));
	}

	/** After a log-out the next account's reminders are its own. */
	@Test
	public void nextAccountSeesOnlyItsReminders() throws Exception {
		MyCenterActivity centre = logIn(AppRun.start());
		// pushHomeSessions returns an id for the pushed reminder; the wait makes sure the server
		// has stored it before the account changes.
		String first = HomeHandlers.pushHomeSessions(server.users.get(SEED_MOBILE).getId(),
				MainActivityTest.session("r1", HYHome.HomeSessionType.Reminder, "请按时服药", "1"));
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(first));
		loggedOut();
		HYUser.User other = DoctorsTest.newUser(server);
		// Tapped while logged out, so it leads to the login screen, where the new user then logs
		// in.
		centre.findViewById(R.id.rl_notifications).performClick();
		DoctorsTest.logIn(other);
		String second = HomeHandlers.pushHomeSessions(other.getId(), MainActivityTest.session("r2", HYHome.HomeSessionType.Reminder, "复诊提醒", "2"));
		TestServer.idleUntil(() -> server.homeSessionsStored.contains(second));
		centre.findViewById(R.id.rl_notifications).performClick();
		ReminderManangerActivity reminders = AppRun.next(ReminderManangerActivity.class);
		// Waits for the new account's reminder, then checks that the first account's reminder is
		// absent.
		TestServer.idleUntil(() -> DoctorsTest.text(reminders).contains("复诊提醒"));
		assertFalse(DoctorsTest.text(reminders).contains("请按时服药"));
	}

	/** The my centre tab. */
	static MyCenterActivity myCentre(HomePageActivity home) {
		// Switches the home page to the my centre tab; AppRun.tab then returns the activity shown
		// in that tab.
		home.findViewById(R.id.ll_my).performClick();
		return (MyCenterActivity) AppRun.tab(home);
	}

	/** Logs the seed user in through my centre's login button; returns the my centre tab showing the account. */
	static MyCenterActivity logIn(HomePageActivity home) throws Exception {
		// Starts from a logged-out session so that the login button is present.
		loggedOut();
		MyCenterActivity centre = myCentre(home);
		AppRun.click(centre, "登录/注册");
		LoginActivity login = AppRun.next(LoginActivity.class);
		type(login, R.id.et_phone_number, SEED_MOBILE);
		type(login, R.id.et_password, SEED_PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// Returns only once the centre shows the seed number, so callers may check the account at
		// once.
		TestServer.idleUntil(() -> SEED_MOBILE.equals(text(centre, R.id.tv_patient_phone)));
		return centre;
	}

	/** Test methods share the session: log out where a test needs a logged-out user. */
	static void loggedOut() {
		// Logs out only when a session exists, so calling this twice has no further effect.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUserSessionCacheBean.shareInstance().logout();
		}
	}

	/**
	 * Sets the field's text directly, as if the user had typed it.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The view's current text as a plain String, which the assertions compare.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the latest toast has exactly this text, since toasts that follow a server reply
	 * appear later.
	 */
	static void toast(String text) throws InterruptedException {
		TestServer.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen the app starts next, as an intent. */
	static Intent started() throws InterruptedException {
		// Peeks without consuming the intent, then takes it, so the next call sees the following
		// started screen.
		TestServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen a tap on the view opens. */
	static Class<?> opens(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// Turns the started intent's component into its class for assertEquals.
		return Class.forName(started().getComponent().getClassName());
	}

	/** The page that a tap on the view opens in a WebViewActivity. */
	static String page(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Intent intent = started();
		// Fails unless the tap opens a WebViewActivity; the page address comes from its h5Request
		// extra.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return ((H5Request) intent.getSerializableExtra("h5Request")).getUrl();
	}

	static String loadedUrl(Activity screen) {
		// MallActivity holds its WebView under a different id from the other web screens.
		return shadowOf((WebView) screen.findViewById(screen instanceof MallActivity ? R.id.wb_mall : R.id.wb_web)).getLastLoadedUrl();
	}

	/** The user taps a link on the page. */
	static void link(Activity screen, String url) {
		WebView page = screen.findViewById(screen instanceof MallActivity ? R.id.wb_mall : R.id.wb_web);
		// Calls the WebView client directly with the address, as a tap on the link would, and
		// requires that the client handles it itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}

	static SharedPreferences userProfile() {
		// Mode 0 is private mode; these are the preferences that registration fills and log-out
		// empties.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", 0);
	}
}
