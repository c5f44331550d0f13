/*
 * Shows the account center: either a login prompt, or the signed-in patient's phone, name and
 * avatar, plus rows that open profile, orders, questions, consultations, reminders and settings.
 * onCreate binds views, prepares image loading, fills the profile area and registers a receiver
 * that refreshes it on login, logout and update broadcasts. onDestroy unregisters that receiver.
 * Most rows check the cached session and send signed-out users to LoginActivity instead.
 */
package com.j1.healthcare.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MyCenterActivity extends BaseActivity {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.ll_login_or_register)
	private RelativeLayout loginOrRegister;
	@ViewInject(R.id.rl_patient_info)
	private RelativeLayout patientInfo;
	@ViewInject(R.id.rl_question)
	private RelativeLayout question;
	@ViewInject(R.id.rl_vouchers)
	private RelativeLayout vouchers;
	@ViewInject(R.id.rl_consult)
	private RelativeLayout consult;
	@ViewInject(R.id.rl_notifications)
	private RelativeLayout rlNotifications;
	@ViewInject(R.id.rl_setting)
	private RelativeLayout setting;
	@ViewInject(R.id.rl_mall)
	private RelativeLayout rlMall;
	@ViewInject(R.id.rl_chat_order)
	private RelativeLayout rlChatOrder;

	@ViewInject(R.id.btn_login_or_register)
	private Button loginOrRegisterBtn;

	@ViewInject(R.id.iv_user_image)
	private ImageView ivUserImage;

	@ViewInject(R.id.tv_patient_phone)
	private TextView patientPhone;

	@ViewInject(R.id.tv_patient_name)
	private TextView patientName;

	@ViewInject(R.id.tv_vouchers_number)
	private TextView vouchersNumber;

	@ViewInject(R.id.tv_question_number)
	private TextView questionNumber;

	private Context mContext;
	private Intent intent;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_center);
		mContext = this;

		// Binds the @ViewInject fields and the @OnClick handler; every later step touches those
		// views, so this runs first.
		ViewUtils.inject(this);

		setActionBar();
		// bitmapUtils must exist before refreshUserProfile, which uses it to load the avatar when
		// a user is signed in.
		initBitmapUtils();
		refreshUserProfile();
		// Registered here and unregistered in onDestroy; the two calls must stay paired so the
		// receiver is not leaked or unregistered twice.
		loginSuccessReceiver();
	}

	public void setActionBar() {
		titleBar.setTitle("账号中心");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setBackVisible(View.GONE);
	}

	@Override
	protected void onResume() {
		LogUtils.d("onResume...");
		super.onResume();
	}

	/**
	 * Any of the three user actions reloads the profile area, so this screen follows login changes
	 * made in other screens while it stays alive.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.user.login")
					|| action.equals("action.user.logout")
					|| action.equals("action.user.update")) {
				LogUtils.e("receive broadcase!");
				refreshUserProfile();
			}

		}
	};

	private void loginSuccessReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.user.login");
		intentFilter.addAction("action.user.logout");
		intentFilter.addAction("action.user.update");
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	public void toLoginPage() {
		intent = new Intent(mContext, LoginActivity.class);
		startActivity(intent);

	}

	/**
	 * One handler serves all nine rows by switching on the view id. Profile, the login button and
	 * settings open without a login check; the other six require isLogin() and otherwise open
	 * LoginActivity.
	 */
	@OnClick({ R.id.rl_question, R.id.rl_patient_info,
			R.id.btn_login_or_register, R.id.rl_mall, R.id.rl_chat_order,
			R.id.rl_vouchers, R.id.rl_consult, R.id.rl_notifications,
			R.id.rl_setting })
	public void relativeClick(View v) {
		switch (v.getId()) {
		case R.id.rl_patient_info:
			// The profile page opens in WebViewActivity as backable, with its own action bar
			// hidden; the request travels under the "h5Request" key that the web screens read.
			H5Request h5ProfileRequest = new H5Request();
			h5ProfileRequest.setTitle("我的资料");
			h5ProfileRequest.setUrl("http://app.pharmacy.example/native/selfData.html");
			h5ProfileRequest.setIsBackable(true);
			h5ProfileRequest.setIsShowActionBar(false);

			intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundleProfile = new Bundle();
			bundleProfile.putSerializable("h5Request", h5ProfileRequest);
			intent.putExtras(bundleProfile);
			startActivity(intent);
			break;
		case R.id.btn_login_or_register:
			toLoginPage();
			break;

		case R.id.rl_question:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, MyQuestionListActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}

			break;

		case R.id.rl_mall:// 我的药店
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				H5Request h5OrderRequest = new H5Request();
				h5OrderRequest.setTitle("我的药店");
				h5OrderRequest.setUrl("http://app.pharmacy.example/mall/orderlist.html");
				h5OrderRequest.setIsBackable(true);
				h5OrderRequest.setIsShowActionBar(false);

				intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundleOrder = new Bundle();
				bundleOrder.putSerializable("h5Request", h5OrderRequest);
				intent.putExtras(bundleOrder);
				startActivity(intent);

			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.rl_chat_order:// 图文咨询订单

			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				
					intent = new Intent(mContext, ChatOrderListActivity.class);
					startActivity(intent);
			
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}

			break;

		case R.id.rl_vouchers:// 我的抵用券

			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				// Signed-in users get only a toast here; no screen is opened.
				Toast.makeText(mContext, "你点击了我的抵用券", Toast.LENGTH_SHORT).show();
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_consult:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, MyConsultListActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_notifications:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, ReminderManangerActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_setting:
			intent = new Intent(mContext, SettingActivity.class);
			startActivity(intent);
			break;

		}
	}

	/**
	 * Picks one of two states from the cached session. The signed-in branch reads the user's
	 * mobile, real name and image URL, so user must be set whenever isLogin() returns true.
	 */
	public void refreshUserProfile() {
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {

			// INVISIBLE keeps the login block's space in the layout, while the signed-out branch
			// removes the counts entirely with GONE.
			loginOrRegister.setVisibility(View.INVISIBLE);
			patientInfo.setVisibility(View.VISIBLE);
			vouchersNumber.setVisibility(View.VISIBLE);

			patientPhone.setText(HYUserSessionCacheBean.shareInstance().user
					.getMobile());
			patientName.setText(HYUserSessionCacheBean.shareInstance().user
					.getRealname());
			// The avatar URL is sized to 140 by 140, and the male placeholder shows both while
			// loading and on failure.
			bitmapUtils
					.display(
							ivUserImage,
							""
									+ ImgHttpUtils
											.setImageSize(
													HYUserSessionCacheBean
															.shareInstance().user
															.getImageUrl(),
													140, 140),
							BitmapHelper.setBitmapDisplayConfig(mContext
									.getResources().getDrawable(
											R.drawable.patient_head_male_0_20),
									mContext.getResources().getDrawable(
											R.drawable.patient_head_male_0_20)));

		} else {
			loginOrRegister.setVisibility(View.VISIBLE);
			patientInfo.setVisibility(View.INVISIBLE);
			vouchersNumber.setVisibility(View.GONE);
			questionNumber.setVisibility(View.GONE);
			ivUserImage.setImageResource(R.drawable.default_picture);
		}
	}

	private void initBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(getApplicationContext());
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Decodes as RGB_565 and caps images at the screen size scaled down by 3, the same
		// settings the mall bridge uses.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mContext).scaleDown(3));

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Undoes the registration made in onCreate so the activity is not leaked through the
		// receiver.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
}
