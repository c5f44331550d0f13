/*
 * Shows a splash image that fades in, waits two seconds, fades out and then opens either the guide
 * or the home page. onCreate fills the shared Constants with device details and loads the session
 * cache from the database. initView starts a background lookup of the server host name, whose IP
 * is saved to Constants and the "user_profile" preferences when it resolves. The fade-in's end
 * listener posts a delayed message to handler, handler starts the fade-out, and the fade-out's end
 * listener picks the next screen from the "firstLogin" preferences and finishes this activity.
 */
package com.j1.healthcare.patient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.CommonUtils;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DeviceUuidFactory;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @Description : 欢迎页面
 */
public class WelcomeActivity extends Activity {

    private Intent intent;
    private Context mContext;
    private Animation animation_out;
    private static final String CHANNEL_KYE = "J1_CHANNEL_CODE";//渠道号对应的key名称

    @ViewInject(R.id.im_welcome)
    private ImageView welcome;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mContext = this;
        StatService.setDebugOn(false);

        CommonUtils.isNetworkConnected(mContext);

        // Must run before initView, because the welcome image view is only filled in by this
        // injection and initView animates it straight away.
        ViewUtils.inject(this);
        initView();

        getDeviceInfo(mContext);
        HYUserSessionCacheBean.shareInstance().initDataFromDb();

    }

    /**
     * Fills the shared Constants with the channel code from the manifest meta key, the device UUID
     * and the app version code. If the app's own package cannot be found, the version code falls
     * back to 0. ApplicationController calls it too, for a process that a link starts.
     */
    public static void getDeviceInfo(Context context) {
        Constants.CHANNEL_CODE = CommonUtils.getMetaValue(context,CHANNEL_KYE);

        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
        Constants.DEVICE_UUID = deviceUuidFactory.getDeviceUuid().toString();

        Constants.DEVICE_MODEL = "";

        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Constants.APP_VERSION_CODE = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Constants.APP_VERSION_CODE = 0;
            e.printStackTrace();
        }

        LogUtils.d("DEVICE_UUID:" + Constants.DEVICE_UUID);
        LogUtils.d("CHANNEL_CODE:" + Constants.CHANNEL_CODE);

    }

    private void initView() {

        // 域名解析
        new HomeAddressTask().execute("api.healthapp.example");

        // The fade-out is loaded further down in the same call, long before the fade-in ends plus
        // the two-second delay, so animation_out is never null when handler uses it.
        Animation animation_in = AnimationUtils.loadAnimation(this,R.anim.welcome_fade_in);
        welcome.startAnimation(animation_in);

        animation_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // obtainMessage sets the message's what to message (1), which is the only code
                // handleMessage reacts to, and the 2000 ms delay is how long the image stays fully
                // shown.
                handler.sendMessageDelayed(handler.obtainMessage(message), 2000);
            }
        });

        animation_out = AnimationUtils.loadAnimation(this,R.anim.welcome_fade_out);
        // Keeps the image in its faded-out state after the animation ends, so it does not jump
        // back to full view before the next activity appears.
        animation_out.setFillAfter(true);

        animation_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }


            @Override
            public void onAnimationEnd(Animation animation) {
                //首次登陆如果是第一次登陆就进入引导页
                SharedPreferences sp = getSharedPreferences("firstLogin", Context.MODE_PRIVATE);
                String login = sp.getString("name", "");
                // Comparing from the constant side also covers the "" default for a missing key:
                // any stored value other than "second", or none at all, leads to the guide screen.
                if ("second".equals(login)) {
                    intent = new Intent(WelcomeActivity.this,HomePageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    intent = new Intent(WelcomeActivity.this,GuideActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
    }

    /**
     * @Description : 解析域名
     */
    class HomeAddressTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... hostNames) {
            // Stays null when the name cannot be resolved, and onPostExecute then stores nothing.
            String hostIP = null;
            try {
                // getByName can block on a DNS lookup, which is why this runs in doInBackground
                // and not on the main thread.
                InetAddress inetAddress = InetAddress.getByName(hostNames[0]);
                Log.e("getHostName:", inetAddress.getHostName()); // 获得主机名
                Log.e("getHostAddress:", inetAddress.getHostAddress()); // 获得IP
                Log.e("address:", new String(inetAddress.getAddress()));

                hostIP = inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e("getHostAddress:", e.toString());

            }

            return hostIP;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a non-blank address replaces the socket host, so a failed lookup leaves the
            // earlier Constants value and the saved preference as they were.
            if (StringUtils.isNotBlank(result)) {
                Constants.setSOCKET_SERVER_HOST(result);
                SharedPreferences preferences = getSharedPreferences(
                        "user_profile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("socket_host_ip", result);
                // commit writes the preference synchronously before onPostExecute returns.
                editor.commit();
            }

            Log.e("getHostAddress:", "--over"+result);
        }

    }


    /**
     * Built while the activity is constructed on the main thread, so the handler posts to the main
     * looper, where startAnimation has to run.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (message == msg.what) {
                welcome.startAnimation(animation_out);
            }
        }
    };

    /**
     * A compile-time constant shared by the sender in the fade-in listener and the check in
     * handleMessage; both must use the same value.
     */
    private final int message = 1;
}
