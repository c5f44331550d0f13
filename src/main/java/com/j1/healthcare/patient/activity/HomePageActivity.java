/*
 * Hosts the app's four-tab bottom-navigation shell. onCreate builds a TabHost whose tabs each run
 * a child activity through this ActivityGroup's local activity manager. Clicks on the bottom bar
 * switch tabs by tag and then repaint the bar's icons. At startup it also configures Baidu push,
 * registers server-push receivers whose callbacks broadcast UPDATE_HOMESESSION or a logout action
 * for other screens, and posts a delayed message that loads the department list. A second Back
 * press within two seconds exits the process, and onDestroy cancels receivers and requests tied to
 * this activity and disconnects the keep-alive connection.
 */
package com.j1.healthcare.patient.activity;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.application.ApplicationController;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.BaiduPushUtils;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYHome;
import com.j1.wireless.sender.HYHomeSender;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ShowToast")
public class HomePageActivity extends ActivityGroup {

    /**
     * Message codes read by updateHandler; DEPARTMENT is the only one that onCreate posts.
     */
    private final int SHOW_ONLINE = 1;
    private final int DEPARTMENT = 2;
    /**
     * Broadcast action sent each time a chat-message or home-session push arrives, so screens
     * listening for it can refresh.
     */
    public static final String UPDATE_HOMESESSION = "com.j1.healthcare.patient.HomePageActivity.updatehomesession";

    private Context mContext;
    @ViewInject(R.id.iv_nav_home)
    private ImageView ivNavHome;// 大厅图标
    @ViewInject(R.id.iv_nav_my)
    private ImageView ivNavMy;// 我的图标
    @ViewInject(R.id.iv_quick_question)
    private ImageView ivQuickQuestion;// 问答图标
    @ViewInject(R.id.iv_online_question)
    private ImageView ivOnlineQuestion;// 咨询图标

    @ViewInject(android.R.id.tabhost)
    private TabHost tabHost;
    private Intent iHallView;// 大厅
    private Intent iOnlineQuestion;// 咨询
    private Intent iQuickQuestion;// 问答
    private Intent iMyView;// 我的

    @ViewInject(R.id.linearlayout)
    private View bottomLayout;
    /**
     * Time in milliseconds of the last Back press that showed the exit prompt. It starts at 0, so
     * the first press always prompts, because the current time is far more than 2000 past it.
     */
    private long lastPressTime;

    private SQLOperateImpl sqlOperate;
    /**
     * Only hasOnLineSuccess fills this, by appending; nothing in this class clears it.
     */
    private ArrayList<HYHome.HomeSession> noReadOnline;

    /**
     * The handler is created during construction on the main thread, so getDepartmentFromServer
     * runs there when the DEPARTMENT message is handled.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_ONLINE:
                    /* 判断底部菜单是否遮挡界面 */
                    View view = findViewById(R.id.rl_home_page);
                    if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                    }
                    break;
                // Arrives 100 ms after onCreate posts it.
                case DEPARTMENT:
                    getDepartmentFromServer();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before setContentView and injection, so it must not touch injected views; it
        // only sets the context, push setup, database helper and list.
        init();
        setContentView(R.layout.activity_home);
        // Fills the @ViewInject fields and binds clickTab; tabHost is null until this runs, so the
        // tab setup below must come after it.
        ViewUtils.inject(this);
        // Tab contents are Intents, so setup needs the local activity manager, which runs each
        // tab's activity inside this group.
        tabHost.setup(this.getLocalActivityManager());
        iHallView = new Intent(this, MainActivity.class);
        // Tags such as "iHome" are the keys that clickTab and changeMenuFocusImage compare, so a
        // renamed tag must change in all three places. Tabs are added in the order hall 0, online
        // 1, quick 2, my 3.
        tabHost.addTab(tabHost.newTabSpec("iHome").setIndicator("大厅").setContent(iHallView));

        iOnlineQuestion = new Intent(this, DoctorActivity.class);
        tabHost.addTab(tabHost.newTabSpec("iOnlineQuestion").setIndicator("咨询")
                .setContent(iOnlineQuestion));

        iQuickQuestion = new Intent(this, QuestionAnswerActivity.class);
        tabHost.addTab(tabHost.newTabSpec("iQuickQuestion").setIndicator("问答").setContent(iQuickQuestion));
        iMyView = new Intent(this, MyCenterActivity.class);
        tabHost.addTab(tabHost.newTabSpec("iMy").setIndicator("我的").setContent(iMyView));
        // Index 0 makes "iHome" current, which changeMenuFocusImage at the end of onCreate reads
        // to highlight the hall icon.
        tabHost.setCurrentTab(0);

        registerReceiverListener();

        Message msgDepartment = new Message();
        msgDepartment.what = DEPARTMENT;
        // Posting with a 100 ms delay, instead of calling directly, lets onCreate finish before
        // the department request starts.
        updateHandler.sendMessageDelayed(msgDepartment, 100);

        // Obtains the keep-alive singleton; onDestroy disconnects this same instance.
        HYKeepAliveManager.shareInstance();
        changeMenuFocusImage();
    }

    /**
     * 初始化操作
     */
    private void init() {
        mContext = this;
        StatService.setDebugOn(true);
        startBaiduPushReceiver();
        sqlOperate = new SQLOperateImpl(mContext);
        noReadOnline = new ArrayList<HYHome.HomeSession>();
    }

    /**
     * 改变底边栏菜单选择状态图片
     */
    private void changeMenuFocusImage() {
        tabHost.getCurrentTabTag();
        // Each branch sets one icon to its chosen drawable and the other three to normal. A tag
        // that matches no branch leaves all icons as they were.
        if ("iHome".equals(tabHost.getCurrentTabTag())) {
            ivNavHome.setImageResource(R.drawable.menu_hall_choose);
            ivQuickQuestion.setImageResource(R.drawable.menu_ask_normal);
            ivOnlineQuestion.setImageResource(R.drawable.menu_talk_normal);
            ivNavMy.setImageResource(R.drawable.nav_menu_my_n);
        } else if ("iQuickQuestion".equals(tabHost.getCurrentTabTag())) {
            ivQuickQuestion.setImageResource(R.drawable.menu_ask_choose);
            ivNavHome.setImageResource(R.drawable.menu_hall_normal);
            ivOnlineQuestion.setImageResource(R.drawable.menu_talk_normal);
            ivNavMy.setImageResource(R.drawable.nav_menu_my_n);
        } else if ("iOnlineQuestion".equals(tabHost.getCurrentTabTag())) {
            ivOnlineQuestion.setImageResource(R.drawable.menu_talk_choose);
            ivQuickQuestion.setImageResource(R.drawable.menu_ask_normal);
            ivNavHome.setImageResource(R.drawable.menu_hall_normal);
            ivNavMy.setImageResource(R.drawable.nav_menu_my_n);
        } else if ("iMy".equals(tabHost.getCurrentTabTag())) {
            ivNavMy.setImageResource(R.drawable.nav_menu_my_p);
            ivQuickQuestion.setImageResource(R.drawable.menu_ask_normal);
            ivOnlineQuestion.setImageResource(R.drawable.menu_talk_normal);
            ivNavHome.setImageResource(R.drawable.menu_hall_normal);
        }
    }

    /**
     * Bound by ViewUtils.inject to the four bottom-bar containers; each id selects the tab with
     * the matching tag.
     */
    @OnClick({R.id.ll_home, R.id.ll_my, R.id.ll_quick_question, R.id.ll_online_question})
    public void clickTab(View v) {
        switch (v.getId()) {
            case R.id.ll_home:
                tabHost.setCurrentTabByTag("iHome");
                break;
            case R.id.ll_quick_question:
                tabHost.setCurrentTabByTag("iQuickQuestion");
                break;
            case R.id.ll_online_question:
                tabHost.setCurrentTabByTag("iOnlineQuestion");
                break;
            case R.id.ll_my:
                tabHost.setCurrentTabByTag("iMy");
                break;
        }
        // The repaint must follow the switch because it reads the tag that is now current.
        changeMenuFocusImage();
    }


    private void startBaiduPushReceiver() {
        BaiduPushUtils.logStringCache = BaiduPushUtils.getLogText(getApplicationContext());
        Resources resource = this.getResources();
        String pkgName = this.getPackageName();
        // startWork is called only when hasBind reports no existing binding, using the value that
        // getMetaValue returns for "api_key".
        if (!BaiduPushUtils.hasBind(getApplicationContext())) {
            PushManager.startWork(getApplicationContext(), 0,
                    BaiduPushUtils.getMetaValue(mContext, "api_key"));
        }
        // Tags built from Constants.CHANNEL_CODE are registered with the push service on every
        // start.
        List<String> tags = BaiduPushUtils.getTagsList(Constants.CHANNEL_CODE);
        PushManager.setTags(mContext, tags);
        // Push: 设置自定义的通知样式
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
                getApplicationContext(),
                resource.getIdentifier("notification_custom_builder", "layout", pkgName),
                resource.getIdentifier("notification_icon", "id", pkgName),
                resource.getIdentifier("notification_title", "id", pkgName),
                resource.getIdentifier("notification_text", "id", pkgName));
        // Auto-cancel removes the notification when it is tapped; the defaults add sound and
        // vibration.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
        // Registers the custom style under notification builder id 1.
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }

    private void registerReceiverListener() {
        // Each receiveService call registers a callback for one kind of server push, scoped to a
        // context that is this activity. That lets cancelAllReceiveAndRequest(this) in onDestroy
        // remove them all.
        HYReceiveResultModel receiverModel = HYHomeSender.receiverMyMsg(HYUserSessionCacheBean
                .shareInstance());
        HYSenderManager.receiveService(receiverModel, new HYReceiveCallback() {
            @Override
            public void success() {
                LogUtils.v("Receiver all chat msg success !");
                Intent intent = new Intent();
                intent.setAction(UPDATE_HOMESESSION);
                sendBroadcast(intent);
            }

        }, this);

        HYReceiveResultModel homeSessionModel = HYHomeSender
                .receiverHomeSession(HYUserSessionCacheBean.shareInstance());
        HYSenderManager.receiveService(homeSessionModel, new HYReceiveCallback() {
            @Override
            public void success() {
                LogUtils.d("Receiver homesession from server success !");
                Intent intent = new Intent();
                intent.setAction(UPDATE_HOMESESSION);
                sendBroadcast(intent);
            }
        }, mContext);

        // On a forced logout the callback shows a toast, clears the cached session, and then
        // broadcasts the logout action.
        HYReceiveResultModel forceOfflineModel = HYUserSender
                .onForceLogout(HYUserSessionCacheBean.shareInstance());
        HYSenderManager.receiveService(forceOfflineModel, new HYReceiveCallback() {
            @Override
            public void success() {
                Toast.makeText(HomePageActivity.this, "当前被强制退出", Toast.LENGTH_LONG).show();
                HYUserSessionCacheBean.shareInstance().logout();
                sendUserLogOutBroadcast();
            }
        }, HomePageActivity.this);

        HYReceiveResultModel verifyModel = HYUserSender.onVerifyUser();
        HYSenderManager.receiveService(verifyModel, new HYReceiveCallback() {
            @Override
            public void success() {
                Toast.makeText(HomePageActivity.this, "接受到验证信息", 10);
            }
        }, HomePageActivity.this);
    }

    private void sendUserLogOutBroadcast() {
        // Other components listen for the action string "action.user.logout"; the intent carries
        // no extras.
        Intent intentBroadcastFresh = new Intent();
        intentBroadcastFresh.setAction("action.user.logout");
        sendBroadcast(intentBroadcastFresh);
    }

    /**
     * 读取未读的在线会话
     */
    private boolean hasOnLineSuccess() {
        // Queries with the arguments 5 and "0" and parses each row's "homesession" blob into a
        // HomeSession appended to noReadOnline. It returns false for a null or empty cursor, or
        // when a row fails to parse; rows parsed before that failure stay in the list. Otherwise
        // it returns true. The cursor is closed on every path.
        boolean result = false;
        Cursor cursor = sqlOperate.select(SQLOperateImpl.SELECT_HOME_NO_READ_SQL,
                new String[]{String.valueOf(5), "0"});
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } else {
            while (cursor != null && cursor.moveToNext()) {
                byte[] sessionByte =
                        cursor.getBlob(cursor.getColumnIndexOrThrow("homesession"));
                try {
                    noReadOnline.add(HYHome.HomeSession.parseFrom(sessionByte));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    return result;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            return true;
        }
    }

    /**
     * 获取科室
     */
    private void getDepartmentFromServer() {
        // The shared departmentList is emptied before each request; the callbacks below only log,
        // so nothing in this class refills it.
        HYUserSessionCacheBean.shareInstance().departmentList.clear();
        HYSenderResultModel resultModel = HYQuestionSender.senderDepartment(HYUserSessionCacheBean
                .shareInstance());
        // Marks the request so that no loading indicator is shown, since it runs in the background
        // right after startup.
        resultModel.isShowLoadding = false;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load department success !");
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load department fail,fail info = " + responseModel.errorInfo);
            }
        }, mContext);
    }

    /*监听系统返回键*/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of Back is consumed here; every other key event, including Back's
        // ACTION_UP, goes to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // Example: with lastPressTime 0, a press at 10000 gives a difference of 10000 > 2000,
            // so the prompt shows and 10000 is stored. A press at 11500 gives 1500, which is not
            // more than 2000, so the app exits. A press at 12500 instead gives 2500, which prompts
            // again.
            if ((currentTime - lastPressTime) > 2000L) {
                Toast.makeText(getBaseContext(), R.string.home_confirm_exit, Toast.LENGTH_SHORT)
                        .show();
                lastPressTime = currentTime;
                return true;
            } else {
                // ApplicationController.exit runs first, then System.exit(0) ends the process.
                ApplicationController.exit();
                System.exit(0);
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every receiver and request registered with this activity as context, including
        // those given mContext, which refers to this same object.
        HYSenderManager.cancelAllReceiveAndRequest(this);
        // Closes the connection held by the singleton obtained in onCreate.
        HYKeepAliveManager.shareInstance().disconnect();
    }
}
