/*
 * Signs a user in with a phone number and password, and opens registration or a password-reset web
 * page from the title bar and the forgot-password link. Input is checked locally and the password
 * is MD5-hashed before being sent. On success the user id is saved to the "user_profile"
 * preferences and an "action.user.login" broadcast is sent. This activity also receives that
 * broadcast and finishes when it arrives, and a non-blank reDirection extra is opened as a view
 * intent after login.
 */
package com.j1.healthcare.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.util.MD5Utils;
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

public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.et_phone_number)
	private EditText etPhoneNumber;

	@ViewInject(R.id.et_password)
	private EditText etPassword;

	@ViewInject(R.id.btn_login)
	private Button btnLogin;

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	@ViewInject(R.id.tv_forget_password)
	private TextView tvForgetPassword;

	private Context mContext;
	private String phoneNumber;
	private String password;
	private Intent intent;
	private StringBuffer valiateErrorMsg;
	/**
	 * A URI taken from the launching intent's extras, or null when the intent has no extras.
	 */
	private String reDirection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		ViewUtils.inject(this);
		initView();
		loginSuccessReceiver();
		setValue();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		Bundle bundle = this.getIntent().getExtras();

		if (bundle == null) {
			reDirection = null;
		} else {
			reDirection = bundle.getString("reDirection");
		}
	}

	public void setValue() {
		titleBar.setTitle("登录");
		titleBar.setConfirmText("注册");
		titleBar.setOnClickListener(clickListener);
	}

	private void loginSuccessReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.login");
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.user.login")) {
				LogUtils.e("receive broadcast!");
				finish();
			}
		}
	};

	/**
	 * 验证输入的手机号码和密码 验证通过：true 验证未通过：false
	 */
	private boolean validateLogin() {
		// Messages accumulate in valiateErrorMsg. For example, a malformed number with an empty
		// password yields the phone message, then a newline, then the password message.
		boolean validateResult = true;
		valiateErrorMsg = new StringBuffer();
		phoneNumber = etPhoneNumber.getText().toString();
		password = etPassword.getText().toString();
		// The isBlank guard keeps a blank number from producing both phone messages, so only the
		// "enter number" text appears.
		if (!StringUtils.isPhoneNumber(phoneNumber) && !StringUtils.isBlank(phoneNumber)) {
			valiateErrorMsg.append("请输入正确的手机号码");
			validateResult = false;
		}
		if (StringUtils.isBlank(phoneNumber)) {
			valiateErrorMsg.append("请输入手机号码");
			validateResult = false;
		}
		if (StringUtils.isBlank(password)) {
			valiateErrorMsg.append("\n" + mContext.getResources().getString(R.string.login_pwd_required));
			validateResult = false;
		}
		return validateResult;
	}

	private void login() {
		
		
		if (!validateLogin()) {
			Toast.makeText(mContext, valiateErrorMsg.toString(), Toast.LENGTH_LONG).show();
		} else {
			// Only the MD5 hash of the password is passed to the sender, never the typed text.
			HYSenderResultModel senderResultModel = HYUserSender.sendLogin(HYUserSessionCacheBean.shareInstance(), phoneNumber, MD5Utils.Md5(password));
			senderResultModel.isShowLoaddingAnyway = true;
			HYSenderManager.senderService(senderResultModel, new HYViewSenderCallback() {

				@Override
				public void success(HYResponseModel responseModel) {
					// A success with no user in the cache does nothing, and the screen stays open.
					if (HYUserSessionCacheBean.shareInstance().user != null) {
						// The broadcast reaches other registered receivers, such as the lobby's
						// reload, and also this activity's own receiver, which calls finish.
						sendUserLoginBroadcast();

						Toast.makeText(mContext, R.string.login_success, Toast.LENGTH_SHORT).show();

						SharedPreferences shaPreferences = LoginActivity.this.getSharedPreferences("user_profile", MODE_PRIVATE);
						SharedPreferences.Editor editor = shaPreferences.edit();
						editor.putInt("id", HYUserSessionCacheBean.shareInstance().user.getId());
						// commit writes the id synchronously before the screen closes.
						editor.commit();

						LoginActivity.this.finish();
						// The redirect is started from this activity after finish has been
						// requested.
						if (StringUtils.isNotBlank(reDirection)) {
							Intent startWeb = new Intent(Intent.ACTION_VIEW);
							startWeb.setData(Uri.parse(reDirection));
							LoginActivity.this.startActivity(startWeb);
						}

					}
				}

				@Override
				public void failure(HYResponseModel responseModel) {
					Toast.makeText(LoginActivity.this.mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
					// After the error toast, the shared session is logged out.
					HYUserSessionCacheBean.shareInstance().logout();

				}
			}, this);
		}
	}

	/**
	 * Handles the login button and the forgot-password link. The title bar's back and register
	 * buttons go through clickListener instead.
	 */
	@OnClick({ R.id.btn_login, R.id.tv_forget_password })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_forget_password:
			showForgetPassword();
			break;
		}
	}



	/**
	 * Set on titleBar in setValue: the back button finishes, and the confirm button, labelled for
	 * registration, opens RegisterActivity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.bt_ab_confirm:
				intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private void sendUserLoginBroadcast() {
		Intent intentBroadcastFresh = new Intent();
		intentBroadcastFresh.setAction("action.user.login");
		sendBroadcast(intentBroadcastFresh);
	}

	/**
	 * Opens WebViewActivity with a serialized H5Request that allows going back and hides the web
	 * page's action bar.
	 */
	private void showForgetPassword() {
		H5Request h5Request = new H5Request();
		h5Request.setTitle("忘记密码");
		h5Request.setUrl("https://app.patient.example/native/forgetpwd.html");
		h5Request.setIsBackable(true);
		h5Request.setIsShowActionBar(false);
		intent = new Intent(mContext, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("h5Request", h5Request);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration made in loginSuccessReceiver during onCreate.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}

}
