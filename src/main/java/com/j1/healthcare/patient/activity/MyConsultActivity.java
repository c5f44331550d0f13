/*
 * Shows the consult entry screen with two tappable rows. One row always opens the doctor screen.
 * The other opens the question-and-answer screen when the session cache reports a login; otherwise
 * it shows a toast and opens the login screen. onCreate binds the views through xUtils injection
 * before setValue configures the title bar.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 *	guide consult choice
 */
public class MyConsultActivity extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.tv_show_popu)
	private TextView showPopu;
	@ViewInject(R.id.ll_chat)
	private LinearLayout llChat;
	@ViewInject(R.id.ll_my_case)
	private LinearLayout myCase;

	private Intent intent;
	private Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult);
		ViewUtils.inject(this);
		setValue();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Must run after ViewUtils.inject, because titleBar is null until injection. It also sets
	 * mContext, which clickView uses to build every intent.
	 */
	public void setValue() {
		mContext = this;
		titleBar.setTitle("免费咨询");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setBackVisible(View.GONE);
	}

	@OnClick({ R.id.ll_chat, R.id.ll_my_case })
	public void clickView(View v) {
		switch (v.getId()) {
		case R.id.ll_chat:
			intent = new Intent(mContext, DoctorActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_my_case:
			// Login is checked at tap time, so a login made after this screen opened takes effect
			// on the next tap.
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, QuestionAnswerActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(mContext, "你还没有登录，请先登录", Toast.LENGTH_SHORT)
						.show();
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
