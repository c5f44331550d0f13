package com.j1.wireless.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.j1.healthcare.patient.application.ApplicationController;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

import standin.StandInState;
import standin.TestServer;

/** The account requests through HYUserSender and HYSenderManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationController.class)
public class HYUserSenderTest {

	/** The user of stubs/data/catalogue.txt. */
	private static final String SEED_MOBILE = "13800000000";
	private static final String SEED_PASSWORD = "123456";

	private static StandInState server;
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@Before
	public void setUp() {
		// SQLOperateImpl's helper is static: point it at this test's application
		new SQLOperateImpl(AppContextObject.appContext);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as HomePageActivity.onCreate: its poll thread reads every reply
		HYKeepAliveManager.shareInstance();
	}

	@After
	public void tearDown() {
		// as HomePageActivity.onDestroy
		HYSenderManager.cancelAllReceiveAndRequest(activity);
		HYKeepAliveManager.shareInstance().disconnect();
	}

	private HYResponseModel send(HYSenderResultModel resultModel) throws Exception {
		final HYResponseModel[] result = new HYResponseModel[1];
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				result[0] = responseModel;
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				result[0] = responseModel;
			}
		}, activity);
		TestServer.idleUntil(() -> result[0] != null);
		return result[0];
	}

	private static String newMobile() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	@Test
	public void registerThenLogin() throws Exception {
		HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
		String mobile = newMobile();
		assertTrue(send(HYUserSender.getSMSCode(null, mobile)).isSuccess);
		// the code the server's SMS log holds
		String code = server.smsCodes.get(mobile);
		assertTrue(send(HYUserSender.getUserNameByMmsCode(session, mobile, code)).isSuccess);
		assertTrue(send(HYUserSender.setPassword(session, mobile, "secret6")).isSuccess);

		// LoginActivity hashes the password before sendLogin
		assertTrue(send(HYUserSender.sendLogin(session, mobile, MD5Utils.Md5("secret6"))).isSuccess);
		assertEquals(mobile, session.user.getMobile());
		assertEquals(Integer.valueOf(session.user.getId()), server.tokens.get(session.token));
		Cursor row = new SQLOperateImpl(AppContextObject.appContext).select(SQLOperateImpl.SELECT_USER_SQL,
				new String[] { String.valueOf(session.user.getId()) });
		assertTrue(row.moveToNext());
		assertEquals(session.token, row.getString(row.getColumnIndexOrThrow("user_token")));
		row.close();
	}

	@Test
	public void wrongPasswordGetsServerMessage() throws Exception {
		HYResponseModel login = send(HYUserSender.sendLogin(HYUserSessionCacheBean.shareInstance(), SEED_MOBILE,
				MD5Utils.Md5("wrong-password")));
		assertFalse(login.isSuccess);
		assertEquals("密码错误", login.errorInfo);
	}

	@Test
	public void wrongSmsCodeGetsServerMessage() throws Exception {
		String mobile = newMobile();
		assertTrue(send(HYUserSender.getSMSCode(null, mobile)).isSuccess);
		String wrong = "000000".equals(server.smsCodes.get(mobile)) ? "111111" : "000000";
		HYResponseModel check = send(HYUserSender.getUserNameByMmsCode(HYUserSessionCacheBean.shareInstance(), mobile, wrong));
		assertFalse(check.isSuccess);
		assertEquals("验证码错误", check.errorInfo);
	}

	@Test
	public void forceOfflinePushLogsOut() throws Exception {
		HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
		final boolean[] pushed = { false };
		// as HomePageActivity.registerReceiverListener
		HYSenderManager.receiveService(HYUserSender.onForceLogout(session), () -> pushed[0] = true, activity);
		assertTrue(send(HYUserSender.sendLogin(session, SEED_MOBILE, MD5Utils.Md5(SEED_PASSWORD))).isSuccess);
		assertTrue(session.isLogin());

		// the same mobile logs in on another device
		HYUser.LoginResponse other = (HYUser.LoginResponse) TestServer.otherDevice(HYUser.LoginRequest.newBuilder()
				.setMobile(SEED_MOBILE).setPassword(MD5Utils.Md5(SEED_PASSWORD)).build());
		assertEquals(0, other.getStatus());
		TestServer.idleUntil(() -> pushed[0]);
		assertFalse(session.isLogin());
		assertNull(session.user);
	}
}
