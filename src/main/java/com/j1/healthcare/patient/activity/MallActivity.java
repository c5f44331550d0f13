/*
 * Hosts a mall web page in a WebView and gives the page a bridge object that drives native UI.
 * onCreate builds the H5Request, either from the intent extra or as a default index request, adds
 * the session token to qualifying URLs, titles the action bar and loads the page. Page script
 * calls action(name, json), and send resolves a public method of the same name on the bridge by
 * reflection. Results go back through triggerCallback, which evaluates
 * HYWirelessTriggerCallback(id, data) in the page. Buttons and loading dialogs that the page
 * creates are tracked in customViews by their id, so later calls and onDestroy can remove them.
 */
package com.j1.healthcare.patient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.annotation.UIMainThread;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MallActivity extends BaseActivity {

	private static final String ACTION_BACK = "BACK";
	
	@ViewInject(R.id.ab_title)
	private ActionBar actionBar;

	@ViewInject(R.id.wb_mall)
	private WebView webView;
	
	@ViewInject(R.id.webviewlayout)
	private RelativeLayout webviewLayout;

	private Context mContext;

	private H5Request h5Request;

	private String leftButtonAction;
	private String rightButtonAction;

	/**
	 * Created by initWebView and used by onDestroy and the confirm button, so initWebView must run
	 * before either; both onCreate branches call it.
	 */
	private hywireless hywirelessInstance;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		mContext = this;

		// Binds the @ViewInject fields, which stay null until this runs, so it has to come before
		// setActionBar and initWebView.
		ViewUtils.inject(this);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			h5Request = (H5Request) bundle.getSerializable("h5Request");
			// j1wireless://mall (scheme_config.xml) hands no h5Request: the mall's index page
			if (h5Request == null) {
				h5Request = new H5Request();
				h5Request.setTitle("商城");
				h5Request.setUrl(Constants.MALL_INDEX_URL);
			}

			if (h5Request != null) {
				// Appends the cached session token only when one exists and
				// Constants.isTokenHostUrl accepts the URL. For example, "list.html?p=2" becomes
				// "list.html?p=2&token=T" and "list.html" becomes "list.html?token=T".
				if(HYUserSessionCacheBean.shareInstance().token !=null && Constants.isTokenHostUrl(h5Request.getUrl())){
					if(h5Request.getUrl().indexOf("?") > 0){
						h5Request.setUrl(h5Request.getUrl() + "&token="+ HYUserSessionCacheBean.shareInstance().token);
					}else{
						h5Request.setUrl(h5Request.getUrl() + "?token="+HYUserSessionCacheBean.shareInstance().token);
					}
				}

				LogUtils.e(h5Request.getUrl());

				setActionBar(h5Request);
				initWebView(h5Request.getUrl());
			}
		}
		else{
			// With no extras at all, the bundled asset page is loaded and the action bar keeps its
			// layout defaults.
			initWebView("file:///android_asset/test.html");
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the buttons the page created and dismisses any open loading dialogs so none
		// outlives the activity; the entries themselves stay in customViews.
		hywirelessInstance.removeAllCustomView();
	}

	public void setActionBar(H5Request h5Request) {
		if (h5Request != null) {
			actionBar.setTitle(h5Request.getTitle());
			actionBar.setBackVisible(View.GONE);
		}
	}

	private void initWebView(String url) {
		// JavaScript must be on for the page to reach the bridge. The object is registered as
		// "hywireless", so page script calls hywireless.action(name, json).
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new webViewClient());
		webView.loadUrl(url);

		// 添加javascript接口
		hywirelessInstance = new hywireless();
		webView.addJavascriptInterface(hywirelessInstance, "hywireless");
	}

	// the right button that the page's setRightButtonItem titles
	@OnClick(R.id.bt_ab_confirm)
	public void buttonClick(View view) {
		// Sends the id stored by setRightButtonItem back to the page with an empty data object,
		// e.g. HYWirelessTriggerCallback("9", {}).
		rightButtonAction();
	}

	private void rightButtonAction() {
		hywirelessInstance.triggerCallback(
				hywirelessInstance.actionMessageId,
				new HashMap<String, String>());
	}

	class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link into this same WebView and returning true keeps navigation inside
			// the activity instead of handing the URL to another app.
			view.loadUrl(url);
			return true;
		}

	}

	class hywireless {

		/**
		 * Holds the name of the last action dispatched through send.
		 */
		String acticoType;

		// 自定义控件
		public HashMap<String, HashMap<String, Object>> customViews = new HashMap<String, HashMap<String, Object>>();

		// actionbar右text按钮点击回调messageId
		public String actionMessageId;

		/**
		 * Built lazily by getBitmapUtils the first time createCustomButton needs it, then reused.
		 */
		private BitmapUtils bitmapUtils = null;

		public void toggleCustomView(boolean visible) {
			Iterator<Map.Entry<String, HashMap<String, Object>>> lt = customViews
					.entrySet().iterator();
			while (lt.hasNext()) {

				Map.Entry<String, HashMap<String, Object>> entry = lt.next();
			}
		}

		/**
		 * Finds the entry whose key equals the page's "messageId". It removes that entry's button
		 * from the layout, dismisses its dialog if it has one, and drops the entry; an unknown id
		 * changes nothing.
		 */
		@UIMainThread
		public void removeView(JSONObject jsonObject) throws JSONException {
			String messageId = jsonObject.getString("messageId");
			View view;

			Iterator<Map.Entry<String, HashMap<String, Object>>> lt = customViews
					.entrySet().iterator();
			while (lt.hasNext()) {

				Map.Entry<String, HashMap<String, Object>> entity = lt.next();
				if (entity.getKey().equals(messageId)) {
					view = (View) entity.getValue().get("view");
					webviewLayout.removeView(view);
					if (entity.getValue().get("dialog") != null) {
						((ProgressDialog) entity.getValue().get("dialog")).dismiss();
					}
					// Removing through the iterator avoids a ConcurrentModificationException;
					// break ends the search because map keys are unique.
					lt.remove();
					break;
				}
			}
		}

		@UIMainThread
		public void removeAllView(JSONObject jsonObject) {
			removeAllCustomView();
		}

		public void removeAllCustomView() {
			View view;
			Iterator<Map.Entry<String, HashMap<String, Object>>> lt = customViews
					.entrySet().iterator();
			while (lt.hasNext()) {

				Map.Entry<String, HashMap<String, Object>> entity = lt.next();
				// Each entry holds either a button under "view", from createCustomButton, or a
				// ProgressDialog under "dialog", from showLoadding; the dialog is dismissed only
				// when present.
				view = (View) entity.getValue().get("view");
				webviewLayout.removeView(view);
				if (entity.getValue().get("dialog") != null) {
					((ProgressDialog) entity.getValue().get("dialog")).dismiss();
				}
			}
		}

		@JavascriptInterface
		public void action(final String action, final String param) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						send(action, param);
					} catch (Exception e) {
						Toast.makeText(mContext, "js2native error",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});

		}

		// triggerCallback
		public void triggerCallback(String messageId,
				HashMap<String, String> hashMap) {

			// Null data becomes an empty object so the page always gets valid JSON. For example,
			// id "5" with null yields HYWirelessTriggerCallback("5", {}).
			if (hashMap == null) {
				hashMap = new HashMap<String, String>();
			}

			JSONObject jsonObject = new JSONObject(hashMap);

			String url = String.format(
					"javascript: HYWirelessTriggerCallback(\"%s\", %s);", messageId,
					jsonObject.toString());

			webView.loadUrl(url);
		}

		public void triggerCallback(JSONObject param,
				HashMap<String, String> hashMap) throws JSONException {

			// This overload answers a request: the callback id is read from the request's "id"
			// field, and getString throws JSONException when that field is missing.
			String messageId = param.getString("id");

			JSONObject jsonObject = new JSONObject(hashMap);

			String url = String.format(
					"javascript: HYWirelessTriggerCallback(\"%s\", %s);", messageId,
					jsonObject.toString());

			webView.loadUrl(url);
		}

		// Dispatches a JS call by reflection to the method of the same name
		private void send(String string, String param)
				throws JSONException, NoSuchMethodException,
				InvocationTargetException, IllegalAccessException {

			acticoType = string;

			JSONObject jsonObject = null;
			if (param != null) {
				// A null param reaches the handler as null, so handlers that read fields from it
				// will throw.
				jsonObject = new JSONObject(param);
			}

			Method[] mm = getClass().getMethods();

			// The target must be public and take exactly one JSONObject, because getMethod finds
			// only public members with that signature. Any other name throws
			// NoSuchMethodException, which ends in action's catch.
			final Method m = getClass().getMethod(string, JSONObject.class);

			// @UIMainThread handlers are posted to the UI thread again, while others such as
			// version and getToken run at once. For example, "setTitle" with {"title":"Cart"} is
			// posted and then sets the title. Exceptions inside a posted handler are only printed
			// and show no toast.
			boolean bUIThread = m.isAnnotationPresent(UIMainThread.class);
			if (!bUIThread) {
				m.invoke(this, jsonObject);
			} else {
				final JSONObject job = jsonObject;
				final hywireless hw = this;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							m.invoke(hw, job);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		/**
		 * 关闭当前页面，回到native
		 */
		@UIMainThread
		public void close(JSONObject jsonObject) {
			finish();
			Toast.makeText(mContext, "close：", Toast.LENGTH_SHORT).show();
		}

		/**
		 * 关闭当前页面，回到native
		 */
		@UIMainThread
		public void back(JSONObject jsonObject) {
			// Behaves the same as close, so either action name ends the page.
			finish();
			Toast.makeText(mContext, "close：", Toast.LENGTH_SHORT).show();
		}

		/**
		 * 打开新的webview
		 */
		@UIMainThread
		public void openWebView(JSONObject jsonObject) throws JSONException {
			// Passes the URL, with an empty title, under the same "h5Request" key that onCreate
			// reads; "url" is required.
			Intent intent = new Intent(mContext,WebViewActivity.class);
			Bundle bundle = new Bundle();
			H5Request h5Request = new H5Request();
			h5Request.setTitle("");
			h5Request.setUrl(jsonObject.getString("url"));
			bundle.putSerializable("h5Request", h5Request);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		/**
		 * alert信息
		 */
		@UIMainThread
		public void openAlertView(JSONObject jsonObject) throws JSONException {
			// Both "title" and "message" are required; if either is missing, the call throws
			// before the dialog shows.
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(jsonObject.getString("title"));
			dialog.setMessage(jsonObject.getString("message"));
			dialog.setCancelable(true);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.show();
		}

		/**
		 * 创建自定义按钮
		 */
		@UIMainThread
		public void createCustomButton(JSONObject jsonObject)
				throws JSONException {

			if (bitmapUtils == null) {
				getBitmapUtils();
			}

			Button btnButton = new Button(mContext);

			String title = "";
			String image = null;
			String icon = null;
			String type = null;
			JSONObject frame = new JSONObject();

			if (jsonObject.has("title"))
				title = jsonObject.getString("title");

			if (jsonObject.has("image"))
				image = jsonObject.getString("image");

			if (jsonObject.has("icon"))
				icon = jsonObject.getString("icon");

			if (jsonObject.has("type"))
				type = jsonObject.getString("type");

			if (jsonObject.has("frame"))
				frame = jsonObject.getJSONObject("frame");

			if (jsonObject.has("title"))
				btnButton.setText(jsonObject.getString("title"));

			float x = 0f;
			float y = 0f;
			int width = 0;
			int height = 0;

			// Missing frame keys stay at zero, so a request without a frame gives a 0x0 button at
			// the layout origin. With {"x":10,"y":20,"width":120,"height":44}, the button sits at
			// (10, 20) and asks for 120 by 44 pixels.
			if (frame.has("x"))
				x = (float) frame.getDouble("x");

			if (frame.has("y"))
				y = (float) frame.getDouble("y");

			if (frame.has("width"))
				width = frame.getInt("width");

			if (frame.has("height"))
				height = frame.getInt("height");

			btnButton.setWidth(width);
			btnButton.setHeight(height);
			btnButton.setX(x);
			btnButton.setY(y);

			// "id" is required, because it names the callback the button fires and is the key of
			// its entry in customViews.
			final String messageId = jsonObject.getString("id");

			final hywireless hywireless = this;
			btnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click sends the button's id with empty data back to the page.
					hywireless.triggerCallback(messageId, null);
				}
			});

			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("view", btnButton);
			hashMap.put("param", jsonObject);

			if (image != null) {
				bitmapUtils.display(btnButton,
						ImgHttpUtils.setImageSize(image, 0, 0),
						BitmapHelper.setBitmapDisplayConfig(
								mContext.getResources().getDrawable(
										R.drawable.default_picture), mContext
										.getResources().getDrawable(
												R.drawable.fail_picture)));
			}
			// A repeated id overwrites the earlier entry, leaving the earlier button in the layout
			// where removeView can no longer reach it.
			customViews.put(jsonObject.getString("id"), hashMap);

			webviewLayout.addView(btnButton);

		}

		/**
		 * 移除右边按钮
		 */
		@UIMainThread
		public void removeRightButtonItem(JSONObject jsonObject) {
			actionBar.setConfirmVisible(View.GONE);
		}

		/**
		 * 打印
		 */
		@UIMainThread
		public void log(JSONObject jsonObject) {
			Toast.makeText(mContext, jsonObject.toString(), Toast.LENGTH_LONG)
					.show();
		}

		/**
		 * 标题
		 */
		@UIMainThread
		public void setTitle(JSONObject jsonObject) throws JSONException {
			actionBar.setTitle(jsonObject.getString("title"));
		}

		/**
		 * 左边按钮
		 */
		@UIMainThread
		public void setLeftButtonItem(JSONObject jsonObject)
				throws JSONException {
			actionBar.setLeftButtonText(jsonObject.getString("title"));
			leftButtonAction = jsonObject.getString("action");
		}

		/**
		 * 右边按钮
		 */
		@UIMainThread
		public void setRightButtonItem(JSONObject jsonObject)
				throws JSONException {

			actionBar.setConfirmText(jsonObject.getString("title"));
			actionBar.setConfirmVisible(View.VISIBLE);
			// buttonClick sends this id back when the confirm button is tapped; a later call
			// replaces it.
			actionMessageId = jsonObject.getString("id");
		}

		@UIMainThread
		public void getSize(JSONObject jsdata) throws JSONException {
			HashMap<String, String> jsData = new HashMap<String, String>();

			DisplayMetrics dm = new DisplayMetrics();
			// Reports the display size in physical pixels as strings, e.g.
			// {"width":"1080","height":"1920"}, under the request's id.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			jsData.put("width", "" + width);
			jsData.put("height", "" + height);

			this.triggerCallback(jsdata, jsData);

		}

		/**
		 * 加载框
		 */
		@UIMainThread
		public void showLoadding(JSONObject jsonObject) throws JSONException {

			String title = "提示";
			String message = "正在加载中...";
			String cancelmessage = null;
			// Missing keys fall back to the defaults above, so the dialog is cancelable unless the
			// page passes "cancel": false.
			boolean cancel = true;
			if (jsonObject.has("title")) {
				title = jsonObject.getString("title");
			}

			if (jsonObject.has("message")) {
				message = jsonObject.getString("message");
			}

			if (jsonObject.has("cancelmessage")) {
				cancelmessage = jsonObject.getString("cancelmessage");
			}

			if (jsonObject.has("cancel")) {
				cancel = jsonObject.getBoolean("cancel");
			}
			ProgressDialog progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(message);
			progressDialog.setTitle(title);
			progressDialog.setCancelable(cancel);
			progressDialog.show();

			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("dialog", progressDialog);

			// Stored under the request's "id", so a later removeView that passes that id as
			// "messageId" dismisses the dialog; onDestroy dismisses any dialog still open.
			customViews.put(jsonObject.getString("id"), hashMap);

		}

		/**
		 * version
		 */
		public void version(JSONObject jsdata) throws JSONException {
			HashMap<String, String> jsData = new HashMap<String, String>();
			// Answers with the app version code as a string, under the request's id.
			jsData.put("version", ""+Constants.APP_VERSION_CODE);
			this.triggerCallback(jsdata, jsData);
		}
		
		/**
		 * token
		 */
		public void getToken(JSONObject jsdata) throws JSONException {
			HashMap<String, String> jsData = new HashMap<String, String>();
			// The token is handed over only while the current page URL passes the same host check
			// used in onCreate. Otherwise, or when there is no session token, the page gets an
			// empty string.
			String token = Constants.isTokenHostUrl(webView.getUrl()) ? HYUserSessionCacheBean.shareInstance().token : null;
			if(token == null){
				token = "";
			}
			jsData.put("token", token);
			this.triggerCallback(jsdata, jsData);
		}
		
		
		
		private void getBitmapUtils() {

			AppContextObject.shareInstance();
			// Images are decoded as RGB_565 and capped at the screen size scaled down by 3.
			bitmapUtils = BitmapHelper
					.getBitmapUtils(AppContextObject.appContext);
			// 设置默认的图片加载质量
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

			// 设置图片加载的最大尺寸
			bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(mContext).scaleDown(3));

		}

	}

}
