/*
 * Registers a user by phone number: it checks the number and the terms checkbox, asks the server
 * for an SMS code, and on success opens the verification screen with the number. onCreate injects
 * the views, registers a receiver that closes this screen when a login broadcast arrives, and then
 * sets up the title bar and the terms link. The next button and the dialog's OK button both go
 * through getSMSCode. That method runs validateGetSMSCode first, because validation fills the
 * phoneNumber and valiateErrorMsg fields that getSMSCode then reads. The receiver registered in
 * onCreate is released in onDestroy.
 */
package com.j1.healthcare.patient.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.cb_agreement)
    private CheckBox cbAgreement;

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @ViewInject(R.id.et_phone_number)
    private EditText etPhoneNumber;

    @ViewInject(R.id.btn_next)
    private Button next;

    @ViewInject(R.id.tv_agreements)
    private TextView tvAgreements;

    private Context mContext;

    /* 对话框 */
    private Dialog dialog;

    /* 验证错误信息 */
    private StringBuffer valiateErrorMsg;

    private Intent intent;

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Kept in a field so the anonymous callbacks below can build Toasts and Intents, since
        // inside them this refers to the callback rather than the activity.
        mContext = RegisterActivity.this;

        // 绑定View
        ViewUtils.inject(this);

        // 登录成功后，退出此界面
        loginSuccessReceiver();

        // 进行初始值设置
        setValue();
    }

    /*
     * (非 Javadoc) <p>Title:setValue</p> <p>Description:初始值设定</p>
     */
    public void setValue() {

        titleBar.setTitle("注册");
        titleBar.setConfirmVisible(View.GONE);
        // clickListener handles only the back button, which finishes the screen.
        titleBar.setOnClickListener(clickListener);

        // Html.fromHtml turns the u tag into an underline span, so the label shows as underlined
        // text.
        tvAgreements.setText(Html.fromHtml("<u>服务条款</u>"));
    }

    /*
     * 接收登录成功的广播退出此界面
     */
    private void loginSuccessReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.user.login");
        // This registration must be balanced by unregisterReceiver in onDestroy, or the activity
        // leaks through the receiver.
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Finishes this screen once a login succeeds in another screen, so back navigation
            // after login does not return to registration.
            if (intent.getAction().equals("action.user.login")) {
                LogUtils.e("receive broadcase!");
                finish();
            }
        }
    };

    @OnClick({
            R.id.btn_next, R.id.tv_agreements
    })
    public void butClick(View view) {

        switch (view.getId()) {

        // 下一步，验证手机号码，发送短信验证码
            case R.id.btn_next:

                // Validation is not done here, because getSMSCode validates before it sends
                // anything.
                getSMSCode();

                break;

            // 服务条款
            case R.id.tv_agreements:

                H5Request h5Request = new H5Request();
                h5Request.setTitle("服务条款");
                h5Request.setUrl("http://app.healthapp.example/native/terms.html");
                h5Request.setIsBackable(true);
                h5Request.setIsShowActionBar(false);
                // The shared intent field is overwritten; the terms page gets its H5Request as a
                // serializable extra under the key h5Request.
                intent = new Intent(mContext, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("h5Request", h5Request);
                intent.putExtras(bundle);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    @OnClick({
            R.id.dialog_button_ok, R.id.dialog_button_cancel
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_ok:

                // The dialog is closed first, and then the same validate-and-send path as the next
                // button runs.
                dialog.dismiss();
                getSMSCode();
                break;

            case R.id.dialog_button_cancel:

                dialog.dismiss();

                break;
            default:
                break;
        }
    }

    // 对话框中的控件
    private class RegisterDialog {

        // 对话框的确定键
        @ViewInject(R.id.dialog_button_ok)
        private Button ok;

        // 对话框的取消键
        @ViewInject(R.id.dialog_button_cancel)
        private Button cancel;

        // 电话号码
        @ViewInject(R.id.tv_phone_number)
        private TextView phoneNumber;
    }

    /*
     * (非 Javadoc) <p>Title: validateGetSMSCode</p> <p>Description: 发送短信前的验证
     * 
     * @return 验证结果
     */
    private boolean validateGetSMSCode() {

        // Both checks always run, so the message lists every problem at once. For example, an
        // invalid number with the box unchecked yields two lines.
        boolean validateResult = true;

        // A new buffer on each call stops messages from piling up across repeated taps.
        valiateErrorMsg = new StringBuffer();

        // Stored in a field because the success callback sends this same value on to the next
        // screen.
        phoneNumber = etPhoneNumber.getText().toString();
        if (!StringUtils.isPhoneNumber(phoneNumber)) {

            valiateErrorMsg.append("别耍我了，您输入的是手机号码吗？\n");
            validateResult = false;
        }

        if (!cbAgreement.isChecked()) {

            valiateErrorMsg.append("请同意服务条款中的内容\n");
            validateResult = false;
        }

        return validateResult;
    }

    /*
     * (非 Javadoc) <p>Title:getSMSCode</p> <p>Description:验证码 /将验证码发到手机上</p>
     */
    private void getSMSCode() {

        if (!validateGetSMSCode()) {

            // The toast shows all collected error lines, each ending in a newline.
            Toast.makeText(mContext, valiateErrorMsg.toString(), Toast.LENGTH_LONG).show();

        } else {

            // The number passed here is the one that just passed validation.
            HYSenderResultModel resultModel = HYUserSender.getSMSCode(null, phoneNumber);

            // These presentation flags are set on the model before it is handed to senderService.
            resultModel.isShowError = true;
            resultModel.isShowCancel = false;
            resultModel.isShowLoadding = true;

            HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

                @Override
                public void success(HYResponseModel responseModel) {

                    Toast.makeText(mContext, R.string.reg_sms_send_success, Toast.LENGTH_SHORT).show();

                    // 设置携带的信息
                    intent = new Intent(mContext, VerificationCodeActivity.class);
                    Bundle bundle = new Bundle();
                    // The verification screen receives the number under the key phoneNumber.
                    bundle.putString("phoneNumber", phoneNumber);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void failure(HYResponseModel responseModel) {

                    // The server's errorInfo is shown as it is, for a long duration.
                    Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
                }
            }, this);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call made from onCreate.
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    /*
     * (非 Javadoc) <p>Title: clickListener</p> <p>Description: 点击标题栏时触发事件的监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the back button id is handled; any other id is ignored.
            switch (v.getId()) {

                case R.id.ib_back:

                    finish();

                    break;

                default:
                    break;
            }

        }
    };

}
