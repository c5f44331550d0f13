/*
 * Hosts an HTML page in a WebView and exposes a JavaScript bridge object named "hywireless" that
 * the page uses to ask for native work. The page calls action(name, json), and send finds the
 * public bridge method of that name taking one JSONObject by reflection and runs it, again posted
 * to the UI thread when it is marked @UIMainThread. Results go back to the page by loading a
 * javascript: URL that calls HYWirelessTriggerCallback with a message id and a JSON object.
 * Buttons and dialogs the page creates are tracked in customViews by request id so they can be
 * removed later. A login broadcast receiver is registered in onCreate, reports back through the
 * bridge, and is unregistered in onDestroy.
 */
package com.j1.healthcare.patient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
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

public class WebViewActivity extends android.app.Activity {
    @ViewInject(R.id.ab_title)
    private ActionBar actionBar;
    @ViewInject(R.id.wb_web)
    private WebView webView;
    @ViewInject(R.id.webviewlayout)
    private RelativeLayout webviewLayout;

    /**
     * The activity itself, kept so the inner bridge and callback classes can build toasts, dialogs
     * and intents.
     */
    private Context mContext;

    /**
     * Plain URL extra, used only when no H5Request extra is supplied.
     */
    private String targetUrl;

    private H5Request h5Request;

    /**
     * Set by setLeftButtonItem from the page's "action" field.
     */
    private String leftButtonAction;
    private String rightButtonAction;
    private static final String ACTION_BACK = "BACK";

    /**
     * Created in initWebView and shared by the right action bar button, the login receiver and
     * onDestroy.
     */
    private hywireless hywirelessInstance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mContext = this;
        // Must run after setContentView so the @ViewInject fields are bound from the inflated
        // layout; before it actionBar and webView are null.
        ViewUtils.inject(this);

        // Registered before the page loads so a login finished from this page is reported back;
        // paired with unregisterReceiver in onDestroy.
        loginSuccessReceiver();

        // An H5Request under "h5Request" takes priority over the "targetUrl" string; with no
        // extras at all nothing is loaded.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetUrl = bundle.getString("targetUrl");
            h5Request = (H5Request) bundle.getSerializable("h5Request");
            if (h5Request != null) {
                //添加待登录后参数
                if (HYUserSessionCacheBean.shareInstance().token != null && Constants.isTokenHostUrl(h5Request.getUrl())) {
                    if (h5Request.getUrl().indexOf("?") > 0) {
                        h5Request.setUrl(h5Request.getUrl() + "&token=" + HYUserSessionCacheBean.shareInstance().token);
                    } else {
                        h5Request.setUrl(h5Request.getUrl() + "?token=" + HYUserSessionCacheBean.shareInstance().token);
                    }
                }
                // Only this branch sets the title; a plain targetUrl keeps the layout's default
                // title.
                setActionBar(h5Request);
                initWebView(h5Request.getUrl());
            } else {
                // Wraps the plain URL in an H5Request so the same token rule applies to both
                // branches.
                h5Request = new H5Request();
                h5Request.setUrl(targetUrl);
                //添加待登录后参数
                if (HYUserSessionCacheBean.shareInstance().token != null && Constants.isTokenHostUrl(h5Request.getUrl())) {
                    if (h5Request.getUrl().indexOf("?") > 0) {
                        h5Request.setUrl(h5Request.getUrl() + "&token=" + HYUserSessionCacheBean.shareInstance().token);
                    } else {
                        h5Request.setUrl(h5Request.getUrl() + "?token=" + HYUserSessionCacheBean.shareInstance().token);
                    }
                }
                initWebView(h5Request.getUrl());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * A null request leaves the current title unchanged.
     */
    public void setActionBar(H5Request h5Request) {
        if (h5Request != null) {
            actionBar.setTitle(h5Request.getTitle());
        }
    }

    private void initWebView(String url) {

        // JavaScript must be on for the page to reach the "hywireless" bridge and for the
        // javascript: callback URLs to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new webViewClient());   //复写WebViewClient类
        webView.loadUrl(url);
        hywirelessInstance = new hywireless();
        // The name given here is the global object the page uses to call action.
        webView.addJavascriptInterface(hywirelessInstance, "hywireless");

    }

    /**
     * 右侧操作事件
     */
    private void rightButtonAction() {
        // Answers the page with an empty JSON object under the id stored by setRightButtonItem; if
        // none was stored, String.format renders the id as "null".
        hywirelessInstance.triggerCallback(hywirelessInstance.actionMessageId, new HashMap<String, String>());
    }

    /**
     * Back walks the WebView history first and finishes the activity only when no earlier page
     * exists.
     */
    @OnClick({R.id.ib_back, R.id.bt_ab_confirm})
    public void buttonClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.bt_ab_confirm:
                rightButtonAction();
                break;
        }
    }

    /**
     * Returns true for every URL, so the WebView never navigates on its own. The custom scheme
     * prefix and mailto:, geo: and tel: links are handed to other apps through ACTION_VIEW, while
     * any other URL is loaded explicitly in this same WebView.
     */
    class webViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url.startsWith("j1wireless")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Bridge object. Each of its public methods taking a single JSONObject can be called by name
     * from the page through action.
     */
    class hywireless {
        /**
         * Message id of the page-defined right button, answered when the action bar confirm button
         * is clicked.
         */
        public String actionMessageId;

        /**
         * Keyed by the page's request id. Each value holds "view" (a Button), "dialog" (a
         * ProgressDialog) or both, plus "param" for buttons.
         */
        public HashMap<String, HashMap<String, Object>> customViews = new HashMap<String, HashMap<String, Object>>();

        public void toggleCustomView(boolean visible) {
            Iterator iter = customViews.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
            }

        }

        /**
         * Looks the entry up by the request's "messageId" field, not "id". It removes the view,
         * dismisses any dialog, then drops the entry through the iterator so the map is not
         * changed under the loop; it stops after the first match because keys are unique.
         */
        @UIMainThread
        public void removeView(JSONObject requestParam) throws JSONException {
            String messageId = requestParam.getString("messageId");
            Iterator iter = customViews.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, HashMap<String, Object>> entry = (Map.Entry<String, HashMap<String, Object>>) iter.next();
                if (entry.getKey().equals(messageId)) {
                    View tempView = (View) entry.getValue().get("view");
                    WebViewActivity.this.webviewLayout.removeView(tempView);
                    if (entry.getValue().get("dialog") != null) {
                        ((ProgressDialog) entry.getValue().get("dialog")).dismiss();
                    }
                    iter.remove();
                    break;
                }
            }

        }

        /**
         * Page-facing wrapper; the request contents are ignored.
         */
        @UIMainThread
        public void removeAllView(JSONObject requestParam) {
            removeAllCustomView();
        }

        /**
         * Takes every tracked button off the layout and dismisses every tracked dialog; the map
         * entries themselves stay in place. Called from onDestroy and removeAllView.
         */
        public void removeAllCustomView() {
            Iterator iter = customViews.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, HashMap<String, Object>> entry = (Map.Entry<String, HashMap<String, Object>>) iter.next();
                View tempView = (View) entry.getValue().get("view");
                WebViewActivity.this.webviewLayout.removeView(tempView);
                if (entry.getValue().get("dialog") != null) {
                    ((ProgressDialog) entry.getValue().get("dialog")).dismiss();
                }
            }
        }


        /**
         * Holds the name of the most recent action passed to send.
         */
        String acticoType;

        /**
         * JS 调用入口
         *
         * @param action 要调用的方法名
         * @param param  JSON 格式的参数
         */
        @JavascriptInterface
        public void action(final String action, final String param) {
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        send(action, param);

                    } catch (Exception e) {
                        Toast.makeText(WebViewActivity.this.mContext, "js2native error", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        /**
         * A null map becomes an empty JSON object. For id "7" and {"width":"1080"} the loaded URL
         * is javascript: HYWirelessTriggerCallback("7", {"width":"1080"}); with the id placed
         * between quotes as given.
         */
        private void triggerCallback(String messageId, HashMap<String, String> para) {
            if (para == null) {
                para = new HashMap<String, String>();
            }
            JSONObject json = new JSONObject(para);
            String callParam = String.format("javascript: HYWirelessTriggerCallback(\"%s\", %s);", messageId, json.toString());
            WebViewActivity.this.webView.loadUrl(callParam);
        }

        /**
         * Takes the message id from the request's "id" field and throws JSONException if it is
         * absent.
         */
        public void triggerCallback(JSONObject requestParam, HashMap<String, String> para) throws JSONException {
            String messageId = requestParam.getString("id");
            JSONObject json = new JSONObject(para);
            String callParam = String.format("javascript: HYWirelessTriggerCallback(\"%s\", %s);", messageId, json.toString());
            WebViewActivity.this.webView.loadUrl(callParam);
        }

        /**
         * 总处理js
         */
        private void send(final String action, String param) throws JSONException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

            this.acticoType = action;
            JSONObject requestParam = null;
            // A null param is passed on as a null JSONObject, so the called method receives null.
            if (param != null) {
                requestParam = new JSONObject(param);

            }

            Method[] allMethods = this.getClass().getMethods();
            // getMethod finds only public methods whose single parameter is exactly JSONObject.
            // Private helpers, removeAllCustomView, toggleCustomView and both triggerCallback
            // overloads cannot be reached by name, and an unknown name throws
            // NoSuchMethodException up to action's toast.
            final Method jsMethod = this.getClass().getMethod(action, new Class<?>[]{JSONObject.class});
            //是否是在主线程执行
            boolean isMainThread = jsMethod.isAnnotationPresent(UIMainThread.class);
            if (!isMainThread) {
                // Unannotated methods such as version, channelCode and getToken run immediately on
                // the current thread.
                jsMethod.invoke(this, requestParam);
            } else {
                final JSONObject finalRequestParam = requestParam;
                final hywireless hywirelessSelf = this;
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Exceptions thrown from annotated methods are only printed here, so
                            // they produce no toast.
                            jsMethod.invoke(hywirelessSelf, finalRequestParam);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }


        }

        @UIMainThread
        public void reloadUser(JSONObject jo) {
            LogUtils.e("reloadUser----");
            // Refreshes the user profile from the server; on success the activity broadcasts
            // "action.user.update".
            loadUserInfo();
        }

        /**
         * 关闭WEBView
         *
         * @param jo
         */
        @UIMainThread
        public void close(JSONObject jo) {
            WebViewActivity.this.finish();
        }

        @UIMainThread
        public void back(JSONObject jo) {
            WebViewActivity.this.finish();
            Toast.makeText(WebViewActivity.this.mContext, "close：", Toast.LENGTH_SHORT).show();
        }

        @UIMainThread
        public void openWebView(JSONObject jsonObject) throws JSONException {
            Intent intent = new Intent(WebViewActivity.this.mContext, WebViewActivity.class);
            Bundle bundle = new Bundle();
            H5Request h5Request = new H5Request();
            h5Request.setTitle("");
            h5Request.setUrl(jsonObject.getString("url"));
            bundle.putSerializable("h5Request", h5Request);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @UIMainThread
        public void openLoginView(JSONObject jsonObject) {
            Intent intent = new Intent(WebViewActivity.this.mContext, LoginActivity.class);
            startActivity(intent);
        }

        @UIMainThread
        public void openRegisterView(JSONObject jsonObject) {
            Intent intent = new Intent(WebViewActivity.this.mContext, RegisterActivity.class);
            startActivity(intent);
        }

        @UIMainThread
        public void openAlertView(JSONObject jsonObject) throws JSONException {
            AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewActivity.this.mContext);
            dialog.setTitle(jsonObject.getString("title"));
            dialog.setMessage(jsonObject.getString("message"));
            dialog.setCancelable(true);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
        }

        /**
         * Created lazily on the first createCustomButton call.
         */
        private BitmapUtils bitmapUtils = null;

        @UIMainThread
        public void createCustomButton(JSONObject para) throws JSONException {
            if (bitmapUtils == null) {
                getBitmapUtils();
            }
            Button btnView = new Button(WebViewActivity.this.mContext);
            String title = null;

            String image = null;
            String icon = null;
            String type = null;
            JSONObject frame = new JSONObject();


            if (para.has("title")) {
                title = para.getString("title");
            }
            if (para.has("image")) {
                image = para.getString("image");
            }
            if (para.has("icon")) {
                icon = para.getString("icon");
            }
            if (para.has("type")) {
                type = para.getString("type");
            }
            if (para.has("frame")) {
                frame = para.getJSONObject("frame");
            }

            if (para.has("title")) {
                btnView.setText(para.getString("title"));
            }
            float x = 0f;
            float y = 0f;
            int width = 0;
            int height = 0;
            if (frame.has("x")) {
                x = (float) frame.getDouble("x");
            }
            if (frame.has("y")) {
                y = (float) frame.getDouble("y");
            }
            if (frame.has("width")) {
                width = frame.getInt("width");
            }
            if (frame.has("height")) {
                height = frame.getInt("height");
            }
            btnView.setWidth(width);
            btnView.setHeight(height);
            btnView.setX(x);
            btnView.setY(y);
            // "id" is required. Clicking the button answers the page under this id with an empty
            // object.
            final String messageId = para.getString("id");
            final hywireless hywirelessSelf = this;
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //通知JS
                    hywirelessSelf.triggerCallback(messageId, null);
                }
            });
            HashMap<String, Object> records = new HashMap<>();
            records.put("view", btnView);
            records.put("param", para);

            if (image != null) {
                // The image URL is loaded into the button with the default and failure drawables
                // as placeholders.
                bitmapUtils.display(btnView, image,
                        BitmapHelper.setBitmapDisplayConfig(WebViewActivity.this.mContext.getResources().getDrawable(R.drawable.default_picture),
                                WebViewActivity.this.mContext.getResources().getDrawable(R.drawable.fail_picture)));
            }


            // A repeated id replaces the earlier entry, so only the newest button under that id
            // can later be removed.
            customViews.put(para.getString("id"), records);
            WebViewActivity.this.webviewLayout.addView(btnView);

        }

        @UIMainThread
        public void removeRightButtonItem(JSONObject para) {
            WebViewActivity.this.actionBar.setConfirmVisible(View.GONE);
        }

        @UIMainThread
        public void log(JSONObject para) {
            Toast.makeText(WebViewActivity.this.mContext, para.toString(), Toast.LENGTH_LONG).show();
        }

        /**
         * 设置标题
         *
         * @param para 参数
         * @throws JSONException 解析异常
         */
        @UIMainThread
        public void setTitle(JSONObject para) throws JSONException {

            WebViewActivity.this.actionBar.setTitle(para.getString("title"));
        }

        /**
         * 设置左侧按钮
         *
         * @param para 参数
         * @throws JSONException 解析异常
         */
        @UIMainThread
        public void setLeftButtonItem(JSONObject para) throws JSONException {

            WebViewActivity.this.actionBar.setLeftButtonText(para.getString("title"));
            WebViewActivity.this.leftButtonAction = para.getString("action");
        }

        /**
         * 设置右侧按钮
         *
         * @param para 参数
         * @throws JSONException 解析异常
         */
        @UIMainThread
        public void setRightButtonItem(JSONObject para) throws JSONException {
            WebViewActivity.this.actionBar.setConfirmText(para.getString("title"));
            WebViewActivity.this.actionBar.setConfirmVisible(View.VISIBLE);
            actionMessageId = para.getString("id");
        }


        @UIMainThread
        public void getSize(JSONObject para) throws JSONException {
            HashMap<String, String> result = new HashMap<String, String>();
            DisplayMetrics dm = new DisplayMetrics();
            WebViewActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;      //屏幕密度（0.75 / 1.0 / 1.5）
            int screenWidth = dm.widthPixels;  //屏幕宽（像素，如：480px）
            int screenHeight = dm.heightPixels;  //屏幕高（像素，如：800p）

            result.put("width", screenWidth + "");
            result.put("height", screenHeight + "");
            triggerCallback(para, result);

        }

        @UIMainThread
        public void showLoadding(JSONObject para) throws JSONException {
            String title = "提示";
            String message = "正在加载中...";
            String cancelmessage = null;
            boolean isCancel = true;
            if (para.has("title")) {
                title = para.getString("title");
            }
            if (para.has("message")) {
                message = para.getString("message");
            }
            if (para.has("cancelmessage")) {
                cancelmessage = para.getString("cancelmessage");
            }
            if (para.has("cancel")) {
                isCancel = para.getBoolean("cancel");
            }
            ProgressDialog pd = new ProgressDialog(WebViewActivity.this.mContext);
            pd.setMessage(message);
            pd.setTitle(title);
            pd.setCancelable(isCancel);
            pd.show();
            HashMap<String, Object> records = new HashMap<>();
            records.put("dialog", pd);
            customViews.put(para.getString("id"), records);
        }

        public void version(JSONObject para) throws JSONException {

            HashMap<String, String> records = new HashMap<>();
            records.put("version", Constants.APP_VERSION_CODE + "");
            triggerCallback(para, records);
        }

        public void channelCode(JSONObject para) throws JSONException {

            HashMap<String, String> records = new HashMap<>();
            records.put("channelCode", Constants.CHANNEL_CODE);
            triggerCallback(para, records);
        }

        public void getToken(JSONObject para) throws JSONException {

            HashMap<String, String> records = new HashMap<>();
            // The token is revealed only when the currently shown page URL passes the host check;
            // otherwise the page receives an empty string.
            String token = Constants.isTokenHostUrl(WebViewActivity.this.webView.getUrl()) ? HYUserSessionCacheBean.shareInstance().token : null;
            token = token == null ? "" : token;
            records.put("token", token);
            triggerCallback(para, records);
        }

        private void getBitmapUtils() {
            // Built from the application context; bitmaps are decoded as RGB_565 and capped at the
            // screen size scaled down by 3.
            bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
            // 调用bitmapUtils实例的configDefaultBitmapConfig方法设置bitmapUtils的属性
            bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
            // 专门获取bitmap实例大小的工具方法
            bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(WebViewActivity.this.mContext).scaleDown(3));
        }


    }

    private void loadUserInfo() {
        // Reads the user id from the session, so a user must be present when the page calls
        // reloadUser.
        HYSenderResultModel resultModel = HYUserSender.sendUserDetail(HYUserSessionCacheBean.shareInstance(), HYUserSessionCacheBean.shareInstance().user.getId());
        resultModel.isShowLoadding = false;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
                    @Override
                    public void success(HYResponseModel responseModel) {
                        // Broadcasts only if the session still holds a user when the response
                        // arrives.
                        if (HYUserSessionCacheBean.shareInstance().user != null) {
                            LogUtils.e("loadUserInfo----success");
                            sendUserLoginBroadcast();
                        }
                    }

                    @Override
                    public void failure(HYResponseModel responseModel) {
                        // On failure the error text is shown and the session is logged out.
                        Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
                        LogUtils.e("loadUserInfo----failure");
                        HYUserSessionCacheBean.shareInstance().logout();
                    }
                }
                , this);
    }

    private void sendUserLoginBroadcast() {
        Intent intentBroadcastFresh = new Intent();
        // This action differs from "action.user.login", so this activity's own receiver does not
        // fire on it.
        intentBroadcastFresh.setAction("action.user.update");
        sendBroadcast(intentBroadcastFresh);
    }

    private void loginSuccessReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.user.login");
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    /**
     * 登录成功广播接收
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers the page under the fixed message id "openLoginView", sending the token only
            // when the current URL passes the host check and an empty string otherwise.
            if (intent.getAction().equals("action.user.login")) {
                HashMap<String, String> para = new HashMap<String, String>();
                para.put("token", Constants.isTokenHostUrl(webView.getUrl()) ? HYUserSessionCacheBean.shareInstance().token : "");
                hywirelessInstance.triggerCallback("openLoginView", para);
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate; removing the custom views also
        // dismisses open dialogs so they do not outlive the activity.
        unregisterReceiver(mRefreshBroadcastReceiver);
        hywirelessInstance.removeAllCustomView();
    }
}
