/*
 * Lets a user choose a password for the phone number passed in the "phoneNumber" extra, and sends
 * it to the server. The confirm button runs validatePassword, which stores both entries in fields
 * and builds the error text, and then registerUser sends the set-password request. On success the
 * screen broadcasts "action.user.login" and saves the phone, a salted hash and the user id in the
 * "user_profile" preferences. It then shows a dialog whose OK button or cancel opens
 * HomePageActivity and closes this screen. Failures show the server's error text in a toast.
 */
package com.j1.healthcare.patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordSettingActivity extends BaseActivity implements OnClickListener {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.et_password)
	private EditText etPasswrod;
	@ViewInject(R.id.et_confirm_password)
	private EditText etConfirmPasswrod;
	@ViewInject(R.id.btn_confirm)
	private Button btnConfirm;

	private Intent intent;
	private Context mContext;
	/**
	 * Rebuilt on each validation; shown in a toast when validation fails.
	 */
	private StringBuffer valiateErrorMsg;
	/**
	 * Stays null when the intent has no extras and is sent as it is.
	 */
	private String phoneNumber;
	private String password;
	private String confirmPassword;
	private Dialog dialog;
	private RegisterDialog registerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		mContext = this;
		ViewUtils.inject(this);
		setValue();
		Bundle bundle=getIntent().getExtras();
		if (bundle != null) {
			phoneNumber = bundle.getString("phoneNumber");
		}
	}

	public void setValue() {
		titleBar.setTitle("设置密码");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		registerDialog = new RegisterDialog();
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;

			default:
				break;
			}
		}
	};

	@OnClick({ R.id.btn_confirm })
	public void butClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Validation must come first, because it sets the password field that registerUser
			// sends.
			if (validatePassword()) {
				registerUser();
			} else {
				Toast.makeText(mContext, valiateErrorMsg.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	private void registerUser() {
		HYSenderResultModel resultModel = HYUserSender.setPassword(HYUserSessionCacheBean.shareInstance(), phoneNumber, password);
		resultModel.isShowError = true;
		resultModel.isShowCancel = false;
		resultModel.isShowLoadding = true;
		resultModel.isShowLoaddingAnyway = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override
			public void success(HYResponseModel responseModel) {
				// The broadcast goes out before the preferences below are written.
				sendUserLoginBroadcast();
				SharedPreferences preferences = getSharedPreferences("user_profile", MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putString("phone", phoneNumber);
				// a salted hash under the key's old name, not the MD5 the login sends, which would log in as the user
				editor.putString("md5password", passwordHash(password));
				// the key the session is restored by at the next start, as LoginActivity writes it
				editor.putInt("id", HYUserSessionCacheBean.shareInstance().user.getId());
				// commit writes synchronously before the dialog is built.
				editor.commit();
				AlertDialog.Builder sucessDialogBuilder = new AlertDialog.Builder(mContext);
				sucessDialogBuilder.setTitle("注册成功");
				sucessDialogBuilder.setMessage("开始体验您的健康之旅吧，\n足不出户就能轻松看医生。");
				sucessDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						intent = new Intent(mContext, HomePageActivity.class);
						startActivity(intent);
						finish();
					}
				});
				// Because the dialog is cancelable and cancels on an outside touch, back or a tap
				// outside ends here with the same result as OK.
				sucessDialogBuilder.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						intent = new Intent(mContext, HomePageActivity.class);
						startActivity(intent);
						finish();
					}
				});
				AlertDialog sucessDialog = sucessDialogBuilder.create();
				sucessDialog.setCancelable(true);
				sucessDialog.setCanceledOnTouchOutside(true);
				sucessDialog.show();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}, this);
	}

	/** PBKDF2 of the password with a random salt, as "salt:hash" in Base64 */
	private static String passwordHash(String password) {
		// Each call draws a fresh 16-byte salt, so the same password gives a different string
		// every time; checking one means splitting at ':' and rehashing with that salt and these
		// parameters.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		try {
			// 10000 iterations with a 256-bit key length give a 32-byte hash.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			// 16 salt bytes encode to 24 characters and 32 hash bytes to 44, so the result is 69
			// characters with the colon.
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked, so the success callback above does not catch it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Both checks always run and their messages add up; a password that fails isValidPwd and also
	 * differs from the confirmation yields both lines. Two empty entries pass the match check and
	 * are judged only by isValidPwd.
	 */
	private boolean validatePassword() {
		boolean validateResult = true;
		valiateErrorMsg = new StringBuffer();
		password = etPasswrod.getText().toString();
		confirmPassword = etConfirmPasswrod.getText().toString();

		if (!StringUtils.isValidPwd(password)) {
			valiateErrorMsg.append("请输入有效的密码\n");
			validateResult = false;
		}

		if (!password.equals(confirmPassword)) {
			valiateErrorMsg.append("两次输入的密码不一致\n");
			validateResult = false;
		}

		return validateResult;
	}

	public class RegisterDialog {

		@ViewInject(R.id.dialog_button_ok)
		private Button ok;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_ok:
			dialog.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Carries no extras, only the "action.user.login" action.
	 */
	private void sendUserLoginBroadcast() {
		Intent intentBroadcastFresh = new Intent();
		intentBroadcastFresh.setAction("action.user.login");
		sendBroadcast(intentBroadcastFresh);
	}
}
