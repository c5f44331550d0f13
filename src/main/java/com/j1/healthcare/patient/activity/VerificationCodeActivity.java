/*
 * Drives the SMS-code step for a phone number passed in the "phoneNumber" extra. On creation it
 * registers a receiver that closes the screen on an "action.user.login" broadcast, and it starts a
 * 60-second countdown that keeps the resend link disabled. A Timer thread decrements a shared
 * counter once a second and posts a message; the main-thread Handler turns that message into label
 * text and re-enables the link at zero. The verify button checks that the code is not blank, sends
 * it with the phone number and, on success, opens PasswordSettingActivity with the same number.
 * onDestroy stops the countdown and unregisters the receiver, pairing the setup done in onCreate.
 */
package com.j1.healthcare.patient.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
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

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证码的页面
 */
public class VerificationCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 设置重新发送验证码的时常
     */
    private static int MAXTIME = 60;
    private Context mContext;
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    /**
     * Holds the PasswordSettingActivity intent started from verifySMSCode's success callback.
     */
    private Intent intent;
    private Dialog dialog;
    private RegisterDialog registerDialog;
    /**
     * 定义计时器
     */
    private Timer timer;
    /**
     * 定义定时器任务
     */
    private TimerTask task;
    /**
     * 发送验证码
     */
    @ViewInject(R.id.tv_resend_verify)
    private TextView resendVerify;
    /**
     * 确认发送短信
     */
    @ViewInject(R.id.btn_verify)
    private Button btnVerify;
    // 验证码
    @ViewInject(R.id.et_verification_code)
    private EditText verificationCode;
    /**
     * Filled by validateSMSCode from the input field and read by verifySMSCode, so validation must
     * run first.
     */
    private String verifyCode;
    /**
     * 错误信息提示
     */
    private StringBuffer valiateErrorMsg;
    // 手机号码
    private String phoneNumber;
    @ViewInject(R.id.tv_phone_number)
    private TextView tvPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 实例化mContext
        mContext = this;
        setContentView(R.layout.activity_verification_code);
        ViewUtils.inject(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that was never registered.
        this.loginSuccessReceiver();
        // Runs after inject, because setValue uses the injected titleBar and startTask disables
        // the injected resendVerify.
        this.setValue();
        Bundle b = getIntent().getExtras();
        // Without extras, phoneNumber stays null and is passed as null to both server requests.
        if (b != null) {
            phoneNumber = b.getString("phoneNumber");
            tvPhoneNumber.setText(phoneNumber);
        }
    }

    /**
     * 设置值
     */
    public void setValue() {
        // 设置标题
        titleBar.setTitle("输入验证码");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
        registerDialog = new RegisterDialog();
        // 开启计时器
        this.startTask();
    }

    /**
     * 监听登录成功广播
     */
    private void loginSuccessReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.user.login");
        // 接收登录成功的时候,发回来的信息
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    /**
     * 接收login中广播的值
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action closes the screen, so it does not stay behind once a
            // login completes.
            if (intent.getAction().equals("action.user.login")) {
                LogUtils.e("receive broadcast!");
                VerificationCodeActivity.this.finish();
            }
        }
    };

    @OnClick({
        R.id.tv_resend_verify,
        R.id.btn_verify })
    public void butClick(View view) {
        switch (view.getId()) {
            case R.id.tv_resend_verify:
                this.getSMSCode();
                break;
            case R.id.btn_verify:
                // Only a non-blank code is sent; otherwise the message built by validateSMSCode is
                // shown as a long toast.
                if (this.validateSMSCode()) {
                    this.verifySMSCode();
                }
                else {
                    Toast.makeText(mContext, valiateErrorMsg.toString(), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    private void verifySMSCode() {
        HYSenderResultModel resultModel = HYUserSender.getUserNameByMmsCode(HYUserSessionCacheBean.shareInstance(),
            phoneNumber, verifyCode);
        // These flags ask the sender to show errors and a loading indicator, with no cancel
        // option.
        resultModel.isShowError = true;
        resultModel.isShowCancel = false;
        resultModel.isShowLoadding = true;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                // This activity stays open beneath PasswordSettingActivity; it closes later
                // through the login broadcast or the back button.
                intent = new Intent(mContext, PasswordSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", phoneNumber);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
            }

        }, this);

    }

    /**
     * 验证输入值
     */
    private boolean validateSMSCode() {
        boolean validateResult = true;
        // A fresh buffer on each call keeps messages from an earlier attempt out of the toast.
        valiateErrorMsg = new StringBuffer();
        verifyCode = verificationCode.getText().toString();
        if (StringUtils.isBlank(verifyCode)) {
            valiateErrorMsg.append(mContext.getString(R.string.reg_sms_code_required));
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 实现实现类，单击事件处理
     */
    @Override
    public void onClick(View v) {
        // Handles only the register dialog's ok id, which dismisses the dialog field; other ids
        // are ignored.
        switch (v.getId()) {
        // 注册成功对话框按钮
            case R.id.dialog_button_ok:
                dialog.dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * 开启计时器
     */
    private void startTask() {
        // 开启1000毫秒的计时器
        if (timer == null) {
            // Timer and task are recreated only after stopTask has nulled them; the resend link
            // stays disabled until then, so a new countdown can start only once the previous one
            // has ended.
            timer = new Timer();
        }
        if (task == null) {
            // run executes on the Timer's own thread, so it only decrements MAXTIME and hands a
            // message to the Handler, and views are touched only in handleMessage. MAXTIME is
            // static, so the count is shared by every instance of this activity.
            task = new TimerTask() {
                @Override
                public void run() {
                    // 设置一个递减变量
                    MAXTIME--;
                    // 定义一个Message
                    Message msg = new Message();
                    msg.what = 1;
                    // 把Message发给Handler
                    handler.sendMessage(msg);
                }
            };
        }
        // Period 1000 ms with no initial delay: the first run happens at once, so the label starts
        // at 59 and reaches 0 after about 59 seconds.
        if (timer != null && task != null) {
            // 定义一个循环每1000毫秒执行一次定时器任务
            timer.schedule(task, 0, 1000);
        }
        // 开始后设置为不允许点
        resendVerify.setEnabled(false);
    }

    /**
     * 定时器回调
     */
    Handler handler = new Handler() {
        // Created while the activity is constructed on the main thread, so its messages are
        // handled on the main looper, where views may be updated.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Tick trace: from 60, the first tick shows 59, then 58, down to 0; at 0 the
                    // countdown stops and the link is re-enabled with the retry text replacing the
                    // count.
                    resendVerify.setText("重发验证码 " + MAXTIME + " 秒");
                    // 停止定时器
                    if (MAXTIME <= 0) {
                        // 停止任务
                        stopTask();
                        resendVerify.setEnabled(true);
                        resendVerify.setText("重新获取验证码 ");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 停止定时器
     */
    private void stopTask() {
        // Each object is null-checked and then nulled, so a second call, as onDestroy makes after
        // a finished countdown, leaves them alone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Resetting the static counter here readies the next countdown, including one in a later
        // instance of this activity.
        MAXTIME = 60;
    }

    /**
     * 获取短信验证码
     */
    private void getSMSCode() {
        // Only the phone number goes with this request; the first argument is null here, unlike
        // the session passed in verifySMSCode.
        HYSenderResultModel resultModel = HYUserSender.getSMSCode(null, phoneNumber);
        resultModel.isShowError = true;
        resultModel.isShowCancel = false;
        resultModel.isShowLoadding = true;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            // The countdown restarts only on success; after a failure the resend link stays
            // enabled for another try.
            @Override
            public void success(HYResponseModel responseModel) {
                // 重新发送短信
                Toast.makeText(mContext, R.string.reg_sms_resend_success, Toast.LENGTH_SHORT).show();
                // 使重发验证码的按钮不可点击
                startTask();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
            }

        }, this);
    }

    /**
     * 监听点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // titleBar 返回键监听事件
                case R.id.ib_back:
                    VerificationCodeActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer here keeps its thread from posting ticks to the Handler of a
        // destroyed activity.
        this.stopTask();
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    /**
     * 注册对话框控件
     */
    public class RegisterDialog {
        @ViewInject(R.id.dialog_button_ok)
        private Button ok;
    }
}
