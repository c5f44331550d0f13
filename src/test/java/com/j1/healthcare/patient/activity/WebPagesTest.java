/*
 * Checks what WebViewActivity and MallActivity do with their URLs and with the hywireless
 * JavaScript interface. It covers which loaded URLs get the session token appended and where link
 * clicks go: to system intents, to UrlSchemeActivity or into the same view. It also checks how
 * bridge actions answer the page through javascript: URLs that call HYWirelessTriggerCallback with
 * the request's id. Helpers reach the about page through my centre and settings, log in on the
 * login screen, and invoke the bridge's action(name, json) by reflection. Results are read from
 * the loaded URL, title bar text, started intents, dialogs and toasts.
 */
package com.j1.healthcare.patient.activity;

import static com.j1.healthcare.patient.activity.AccountTest.SEED_MOBILE;
import static com.j1.healthcare.patient.activity.AccountTest.SEED_PASSWORD;
import static com.j1.healthcare.patient.activity.AccountTest.link;
import static com.j1.healthcare.patient.activity.AccountTest.loadedUrl;
import static com.j1.healthcare.patient.activity.AccountTest.text;
import static com.j1.healthcare.patient.activity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYUser;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TestServer;

/**
 * Web pages, the mall and j1wireless links from the app's start. The pages are not rebuilt: the
 * results are the URLs the WebViews are given and what the code does with the page's links and bridge calls.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends TestServer {


	@Test
	public void pageGetsTheTokenAndItsLinksGoToTheirApps() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.logIn(home);
		WebViewActivity about = aboutPage(home);
		// The about page is on one of the app's hosts, so the logged-in token is added as a query
		// parameter.
		assertEquals("http://app.healthvendor.example/native/about.html?token=" + HYUserSessionCacheBean.shareInstance().token,
				loadedUrl(about));
		// The title bar reads as its texts each ending in a newline; here there is only the title,
		// no right button.
		assertEquals("关于\n", AppRun.text(about.findViewById(R.id.ab_title)));
		assertTrue(about.findViewById(R.id.ib_back).isShown());
		// Each of these links starts an ACTION_VIEW intent carrying the URL as its data instead of
		// loading in the view.
		for (String url : new String[] { "tel:4008000000", "mailto:help@mobile-web.example", "geo:31.2,121.5" }) {
			link(about, url);
			Intent intent = AccountTest.started();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		link(about, "j1wireless://doctor");
		AppRun.next(UrlSchemeActivity.class);
		// A plain http link on the app's host loads in the same view exactly as given, with no
		// token added.
		link(about, "http://app.healthvendor.example/native/team.html");
		assertEquals("http://app.healthvendor.example/native/team.html", loadedUrl(about));
		// a page outside the app's hosts that a link leads to gets no token
		link(about, "http://www.outside.example/news.html");
		// getToken answers under the id from its JSON; the token is empty because the current page
		// is outside the app's hosts.
		bridge(about, "getToken", "{\"id\":\"token\"}");
		assertEquals("javascript: HYWirelessTriggerCallback(\"token\", {\"token\":\"\"});", loadedUrl(about));
	}

	@Test
	public void pageBridgeCalls() throws Exception {
		MyCenterActivity centre = AccountTest.logIn(AppRun.start());
		String token = HYUserSessionCacheBean.shareInstance().token;
		centre.findViewById(R.id.rl_patient_info).performClick();
		WebViewActivity profile = AppRun.next(WebViewActivity.class);
		// the profile page changes the name on the server, then has the app reload the user
		HYUser.User user = server.users.get(SEED_MOBILE);
		// The user message is immutable, so a changed copy is built with toBuilder and put back in
		// the server's map.
		server.users.put(SEED_MOBILE, user.toBuilder().setRealname("李四").build());
		bridge(profile, "reloadUser", "{}");
		// The centre's name label changes only after reloadUser's reply arrives, so the looper is
		// run until it does.
		TestServer.idleUntil(() -> "李四".equals(text(centre, R.id.tv_patient_name)));

		bridge(profile, "openWebView", "{\"url\":\"http://www.outside.example/address.html\"}");
		assertEquals("http://www.outside.example/address.html", loadedUrl(AppRun.next(WebViewActivity.class)));
		bridge(profile, "openWebView", "{\"url\":\"http://app.pharmacy.example/native/address.html\"}");
		// The second page's activity is built by hand from the started intent so that the test can
		// later pause, stop and destroy it.
		ActivityController<WebViewActivity> addressPage = Robolectric.buildActivity(WebViewActivity.class, AccountTest.started()).setup();
		WebViewActivity address = addressPage.get();
		// The pharmacy host also counts as the app's, so this page gets the token too.
		assertEquals("http://app.pharmacy.example/native/address.html?token=" + token, loadedUrl(address));
		bridge(address, "getToken", "{\"id\":\"token\"}");
		assertEquals("javascript: HYWirelessTriggerCallback(\"token\", {\"token\":\"" + token + "\"});", loadedUrl(address));
		bridge(address, "setTitle", "{\"title\":\"收货地址\"}");
		bridge(address, "setRightButtonItem", "{\"title\":\"保存\",\"id\":\"save\"}");
		assertEquals("收货地址\n保存\n", AppRun.text(address.findViewById(R.id.ab_title)));
		// Tapping the right button calls the page back under the button's id, with an empty
		// object.
		AppRun.click(address, "保存");
		assertEquals("javascript: HYWirelessTriggerCallback(\"save\", {});", loadedUrl(address));
		// A numeric id in the JSON comes back as a string in the callback, for example 6 becomes
		// "6".
		buttonCallsBack(address, "{\"id\":6,\"title\":\"定位\"}", "定位", "6");
		ProgressDialog loading = loadingShows(address, "{\"id\":8,\"message\":\"正在保存...\"}", "正在保存...");
		// the user leaves the page while it loads
		addressPage.pause().stop().destroy();
		// Destroying the screen takes down its loading dialog.
		assertFalse(loading.isShowing());
	}

	@Test
	public void pageOpensLoginAndHearsTheToken() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.loggedOut();
		WebViewActivity about = aboutPage(home);
		// Logged out, the about page loads with no token parameter.
		assertEquals("http://app.healthvendor.example/native/about.html", loadedUrl(about));
		bridge(about, "openLoginView", "{}");
		logInOn(AppRun.next(LoginActivity.class));
		String callback = "javascript: HYWirelessTriggerCallback(\"openLoginView\", {\"token\":\"%s\"});";
		// The expected URL is rebuilt on each poll because the token exists only once the login
		// reply has arrived.
		TestServer.idleUntil(() -> String.format(callback, HYUserSessionCacheBean.shareInstance().token).equals(loadedUrl(about)));
	}

	@Test
	public void mallFromItsLink() throws Exception {
		MyCenterActivity centre = AccountTest.logIn(AppRun.start());
		String token = HYUserSessionCacheBean.shareInstance().token;
		centre.findViewById(R.id.rl_mall).performClick();
		WebViewActivity orders = AppRun.next(WebViewActivity.class);
		assertEquals("http://app.pharmacy.example/mall/orderlist.html?token=" + token, loadedUrl(orders));
		// the orders page links to the mall
		link(orders, "j1wireless://mall");
		AppRun.next(UrlSchemeActivity.class);
		MallActivity mall = AppRun.next(MallActivity.class);
		assertEquals(Constants.MALL_INDEX_URL + "?token=" + token, loadedUrl(mall));
		assertEquals("商城", text(mall, R.id.tv_ab_title));
		bridge(mall, "getToken", "{\"id\":2}");
		assertEquals("javascript: HYWirelessTriggerCallback(\"2\", {\"token\":\"" + token + "\"});", loadedUrl(mall));

		bridge(mall, "setRightButtonItem", "{\"title\":\"购物车\",\"id\":\"cart\"}");
		AppRun.click(mall, "购物车");
		assertEquals("javascript: HYWirelessTriggerCallback(\"cart\", {});", loadedUrl(mall));
		// A frame object in the JSON does not stop the button from being found and tapped by its
		// title.
		buttonCallsBack(mall, "{\"id\":4,\"title\":\"结算\",\"frame\":{\"x\":0,\"y\":300,\"width\":200,\"height\":80}}", "结算", "4");
		buttonCallsBack(mall, "{\"id\":6,\"title\":\"客服\"}", "客服", "6");
		ProgressDialog loading = loadingShows(mall, "{\"id\":5,\"message\":\"正在下单...\",\"cancel\":false}", "正在下单...");
		// removeView with messageId 5 takes down the loading dialog that was shown with id 5.
		bridge(mall, "removeView", "{\"messageId\":5}");
		assertFalse(loading.isShowing());
		// Removing the right button leaves only the title, and setRightButtonItem with a numeric
		// id adds one back.
		bridge(mall, "removeRightButtonItem", "{}");
		assertEquals("商城\n", AppRun.text(mall.findViewById(R.id.ab_title)));
		bridge(mall, "setRightButtonItem", "{\"title\":\"购物车\",\"id\":3}");
		assertEquals("商城\n购物车\n", AppRun.text(mall.findViewById(R.id.ab_title)));
		// a page outside the app's hosts that a link in the mall leads to gets no token
		link(mall, "http://www.outside.example/sale.html");
		bridge(mall, "getToken", "{\"id\":7}");
		assertEquals("javascript: HYWirelessTriggerCallback(\"7\", {\"token\":\"\"});", loadedUrl(mall));
	}

	@Test
	public void linkOpensItsScreenWithTheParams() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.loggedOut();
		String target = "http://mobile-web.example/native/news.html?q=1%2B1";
		// The target already holds %2B, and URLEncoder encodes it once more. Because the loaded
		// URL must equal the target, the targetUrl parameter is decoded exactly once.
		link(aboutPage(home), "j1wireless://WebView?targetUrl=" + URLEncoder.encode(target, "UTF-8") + "&from=about");
		AppRun.next(UrlSchemeActivity.class);
		WebViewActivity page = AppRun.next(WebViewActivity.class);
		// The scheme's other parameters, here from=about, become string extras, and showBackButton
		// is set.
		assertTrue(page.getIntent().getBooleanExtra("showBackButton", false));
		assertEquals("about", page.getIntent().getStringExtra("from"));
		assertEquals(target, loadedUrl(page));
	}

	@Test
	public void linkThatNeedsLoginGoesThroughLogin() throws Exception {
		HomePageActivity home = AppRun.start();
		AccountTest.loggedOut();
		// This link needs a login. LoginActivity gets the original link as reDirection, and after
		// login the link goes through UrlSchemeActivity again.
		link(aboutPage(home), "j1wireless://myquestion");
		AppRun.next(UrlSchemeActivity.class);
		LoginActivity login = AppRun.next(LoginActivity.class);
		assertEquals("j1wireless://myquestion", login.getIntent().getStringExtra("reDirection"));
		logInOn(login);
		AppRun.next(UrlSchemeActivity.class);
		AppRun.next(MyQuestionListActivity.class);
	}

	@Test
	public void unknownOrMalformedLinkShowsNotFound() throws Exception {
		WebViewActivity about = aboutPage(AppRun.start());
		// Both an unknown scheme host and a URL with a space end the same way: UrlSchemeActivity
		// finishes, a not-found toast shows, and no further screen starts.
		for (String url : new String[] { "j1wireless://nowhere?a=1", "j1wireless://my question" }) {
			link(about, url);
			UrlSchemeActivity scheme = AppRun.next(UrlSchemeActivity.class);
			assertTrue(scheme.isFinishing());
			assertEquals(scheme.getString(R.string.scheme_url_not_found), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		}
	}

	/** My centre → settings → about: a page that needs no login. */
	private static WebViewActivity aboutPage(HomePageActivity home) throws Exception {
		AccountTest.myCentre(home).findViewById(R.id.rl_setting).performClick();
		AppRun.next(SettingActivity.class).findViewById(R.id.rl_about).performClick();
		return AppRun.next(WebViewActivity.class);
	}

	private static void logInOn(LoginActivity login) throws InterruptedException {
		type(login, R.id.et_phone_number, SEED_MOBILE);
		type(login, R.id.et_password, SEED_PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes only after the server's reply, so the looper is run until
		// then.
		TestServer.idleUntil(login::isFinishing);
	}

	/** The page creates a custom button; a tap on it calls the page back with its id. */
	private static void buttonCallsBack(Activity page, String json, String title, String id) throws Exception {
		bridge(page, "createCustomButton", json);
		AppRun.click(page, title);
		assertEquals("javascript: HYWirelessTriggerCallback(\"" + id + "\", {});", loadedUrl(page));
	}

	/** The page shows its loading dialog, with its message. */
	private static ProgressDialog loadingShows(Activity page, String json, String message) throws Exception {
		bridge(page, "showLoadding", json);
		// The latest dialog is the one the bridge call just showed.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(loading).getMessage().toString());
		return loading;
	}

	/** The page calls hywireless.action(name, json), as its script does. */
	private static void bridge(Activity screen, String action, String json) throws Exception {
		// The mall screen holds its WebView under a different id from the other web pages.
		WebView view = screen.findViewById(screen instanceof MallActivity ? R.id.wb_mall : R.id.wb_web);
		Object hywireless = shadowOf(view).getJavascriptInterface("hywireless");
		Method call = hywireless.getClass().getMethod("action", String.class, String.class);
		// setAccessible lets invoke reach the method even when the interface's class is not
		// public. The call runs on the test thread, not a WebView script thread.
		call.setAccessible(true);
		call.invoke(hywireless, action, json);
	}
}
