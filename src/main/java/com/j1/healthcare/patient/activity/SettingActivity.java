/*
 * Builds the settings screen: once the layout and injected views are in place, it titles the
 * action bar, wires its back button and shows the installed version name. Tapping the password,
 * feedback or rating row opens a WebViewActivity page only when the session cache reports a login,
 * and otherwise starts LoginActivity. The update and about rows open their pages either way. The
 * exit button is shown only while logged in, re-checked in every onResume; tapping it logs out,
 * broadcasts "action.user.logout" and closes the screen.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.CheckSwitchButton;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {
    /**
     * Set to this activity in setValue and used as the context for every Intent built in
     * buttonClick, which can only fire after onCreate has run.
     */
    private Context mContext;
    @ViewInject(R.id.csb_inform_switch)
    private CheckSwitchButton informSwitch;
    @ViewInject(R.id.rl_update_password)
    private RelativeLayout updatePassword;
    @ViewInject(R.id.rl_feedback)
    private RelativeLayout feesback;
    @ViewInject(R.id.rl_grade)
    private RelativeLayout grade;
    @ViewInject(R.id.rl_update_versions)
    private RelativeLayout updateVersions;
    @ViewInject(R.id.rl_about)
    private RelativeLayout about;
    /**
     * Reused by every branch of buttonClick, so it holds whichever Intent was started last.
     */
    private Intent intent;
    @ViewInject(R.id.tv_versions_currentcode)
    private TextView currentVersionCode;
    @ViewInject(R.id.btn_exit)
    private Button btnExit;
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Injection must come before setValue and setCurrentVersionCode, since both dereference
        // injected views such as titleBar and currentVersionCode, which stay null until this call.
        ViewUtils.inject(this);
        setValue();
        this.setCurrentVersionCode();
    }

    public void setValue() {
        mContext = this;
        titleBar.setTitle("设置");
        titleBar.setConfirmVisible(View.GONE);
        // clickListener is a field initializer, so it already exists when the activity is
        // constructed and is non-null by the time this line runs.
        titleBar.setOnClickListener(clickListener);
    }

    /**
     * 设置当前版本号
     */
    private void setCurrentVersionCode() {
        // Stays empty when the package lookup throws, so the label then reads "(当前版本)" with no
        // version in it.
        String version = "";
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo;
        try {
            // Flags 0 asks only for the basic PackageInfo, which already carries versionName.
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        currentVersionCode.setText(String.format("(当前版本%s)", version));
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so coming back from LoginActivity after a login
        // makes the exit button appear without recreating the activity.
        this.isLogin();
        super.onResume();
    }

    @OnClick({R.id.rl_update_password,
        R.id.rl_feedback,
        R.id.rl_grade,
        R.id.rl_update_versions,
        R.id.rl_about,
        R.id.btn_exit })
    public void buttonClick(View view) {
        // Stays null for the branches that open no web page, such as the exit button.
        H5Request h5Request = null;
        switch (view.getId()) {
        // 修改密码
            case R.id.rl_update_password:
                // Password, feedback and rating share this login gate; a guest gets LoginActivity
                // with no extras, so nothing tells it which row was tapped.
                if (HYUserSessionCacheBean.shareInstance().isLogin()) {
                    h5Request = new H5Request();
                    h5Request.setTitle("修改密码");
                    h5Request.setUrl("http://app.healthvendor.example/native/setNewPwd.html");
                    h5Request.setIsBackable(true);
                    h5Request.setIsShowActionBar(false);
                    this.intent = new Intent(mContext, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    // The H5Request travels as a Serializable extra under the key "h5Request", the
                    // same key every web-page branch of this switch uses.
                    bundle.putSerializable("h5Request", h5Request);
                    intent.putExtras(bundle);
                    this.startActivity(this.intent);
                }
                else {
                    this.intent = new Intent(mContext, LoginActivity.class);
                    this.startActivity(this.intent);
                }
                break;
            // 意见反馈
            case R.id.rl_feedback:
                if (HYUserSessionCacheBean.shareInstance().isLogin()) {
                    h5Request = new H5Request();
                    h5Request.setTitle("意见反馈");
                    h5Request.setUrl("http://app.healthvendor.example/native/feedback.html");
                    h5Request.setIsBackable(true);
                    h5Request.setIsShowActionBar(false);
                    this.intent = new Intent(mContext, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("h5Request", h5Request);
                    intent.putExtras(bundle);
                    this.startActivity(this.intent);
                }
                else {
                    this.intent = new Intent(mContext, LoginActivity.class);
                    this.startActivity(this.intent);
                }
                break;
            // 给我们评分
            case R.id.rl_grade:
                if (HYUserSessionCacheBean.shareInstance().isLogin()) {
                    h5Request = new H5Request();
                    h5Request.setTitle("给我们评分");
                    h5Request.setUrl("http://app.healthvendor.example/native/rate.html");
                    h5Request.setIsBackable(true);
                    h5Request.setIsShowActionBar(false);
                    this.intent = new Intent(mContext, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("h5Request", h5Request);
                    intent.putExtras(bundle);
                    this.startActivity(this.intent);
                }
                else {
                    this.intent = new Intent(mContext, LoginActivity.class);
                    this.startActivity(this.intent);
                }
                break;
            // 版本更新
            case R.id.rl_update_versions:
                // Unlike the three rows above, version update and about need no login check.
                h5Request = new H5Request();
                h5Request.setTitle("版本更新");
                h5Request.setUrl("http://app.healthvendor.example/native/update.html");
                h5Request.setIsBackable(true);
                h5Request.setIsShowActionBar(false);
                this.intent = new Intent(mContext, WebViewActivity.class);
                // This bundle is declared at switch scope rather than inside an if block, so it
                // stays visible to later cases; that is why the about branch below uses a
                // different name for its own bundle.
                Bundle bundle = new Bundle();
                bundle.putSerializable("h5Request", h5Request);
                intent.putExtras(bundle);
                this.startActivity(this.intent);
                break;
            // 关于
            case R.id.rl_about:
                H5Request aboutH5Request = new H5Request();
                aboutH5Request.setTitle("关于");
                aboutH5Request.setUrl("http://app.healthvendor.example/native/about.html");
                aboutH5Request.setIsBackable(true);
                aboutH5Request.setIsShowActionBar(false);
                this.intent = new Intent(mContext, WebViewActivity.class);
                Bundle aboutBundle = new Bundle();
                aboutBundle.putSerializable("h5Request", aboutH5Request);
                intent.putExtras(aboutBundle);
                this.startActivity(this.intent);
                break;
            // 退出登录
            case R.id.btn_exit:
                // The session is cleared first, so isLogin then hides the exit button and the
                // logout broadcast goes out with the session already ended; the screen closes
                // last.
                HYUserSessionCacheBean.shareInstance().logout();
                this.isLogin();
                sendUserLogoutBroadcast();
                this.finish();
                break;
            default:
                break;
        }
    }

    @OnCompoundButtonCheckedChange({
        R.id.csb_inform_switch })
    public void switchClick(CompoundButton buttonView, boolean isChecked) {
        // The switch only shows a toast for its new state; nothing here stores the choice.
        if (isChecked) {
            Toast.makeText(this, "开关已打开", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "开关已关闭", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns nothing; it only syncs the exit button with the session cache, using GONE rather
     * than INVISIBLE so the button takes no layout space when logged out.
     */
    public void isLogin() {
        if (HYUserSessionCacheBean.shareInstance().isLogin()) {
            this.btnExit.setVisibility(View.VISIBLE);
        }
        else {
            this.btnExit.setVisibility(View.GONE);
        }
    }

    /**
     * 发送用户退出登录广播
     */
    private void sendUserLogoutBroadcast() {
        Intent intentBroadcastFresh = new Intent();
        // An implicit broadcast carrying only this action and no extras, delivered to any receiver
        // registered for "action.user.logout".
        intentBroadcastFresh.setAction("action.user.logout");
        this.sendBroadcast(intentBroadcastFresh);
    }

    /**
     * 监听点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button id ib_back closes the screen; any other view id reaching this
            // listener is ignored.
            switch (v.getId()) {
                // titleBar返回键监听事件
                case R.id.ib_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
