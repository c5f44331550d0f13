/*
 * Shows the chat settings screen for one conversation, whose message id and user id arrive as
 * intent extras. Two rows open pages in WebViewActivity: chat history, which takes those ids as
 * query parameters, and a complaint page. A switch only shows a toast for its new state. onCreate
 * reads the extras, injects the views and then fills the title bar, so the views are bound before
 * setValue uses them.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.CheckSwitchButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

public class ChatSettingActivity extends BaseActivity {

	private Context mContext;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	private Intent intent;
	private String msgId;
	/**
	 * Stays null when the intent carries no extras. When extras exist but lack "userId",
	 * Bundle.getInt returns 0.
	 */
	private Integer userId;
	@ViewInject(R.id.rl_chatting_records)
	private RelativeLayout rlChattingRecords;
	@ViewInject(R.id.rl_complain)
	private RelativeLayout rlComplain;
	@ViewInject(R.id.csb_inform_switch)
	private CheckSwitchButton informSwitch;
	/**
	 * Finishes the activity only for the back-button id; any other id falls through and does
	 * nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setting);
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			msgId = bundle.getString("msgId");
			userId = bundle.getInt("userId");
		}
		// Injection has to come before setValue, because titleBar is only filled in here. Reading
		// the extras earlier needs no views.
		ViewUtils.inject(this);
		setValue();

	}

	public void setValue() {
		titleBar.setTitle("更多设置");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);

	}

	/**
	 * Both rows do the same thing: they build an H5Request with back navigation on and the page's
	 * own action bar off, store it as a Serializable under "h5Request", and start WebViewActivity.
	 */
	@OnClick({ R.id.rl_chatting_records, R.id.rl_complain })
	public void relativeClick(View v) {
		switch (v.getId()) {

		case R.id.rl_chatting_records:
			H5Request h5ChattingRequest = new H5Request();
			h5ChattingRequest.setTitle("聊天记录");
			// The ids are put into the query with %s. For example, msgId "m1" and userId 7 give
			// "msgId=m1&userId=7". With no extras at all, both are formatted as the text "null".
			h5ChattingRequest
					.setUrl(String
							.format("http://app.clinic.example/native/talk_search.html?msgId=%s&userId=%s",
									msgId, userId));
			h5ChattingRequest.setIsBackable(true);
			h5ChattingRequest.setIsShowActionBar(false);
			// The shared intent field is replaced on every click, so it only ever holds the last
			// launch.
			intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundleChatting = new Bundle();
			bundleChatting.putSerializable("h5Request", h5ChattingRequest);
			intent.putExtras(bundleChatting);
			startActivity(intent);
			break;

		case R.id.rl_complain:
			H5Request h5ComplainRequest = new H5Request();
			h5ComplainRequest.setTitle("投诉");
			h5ComplainRequest
					.setUrl("http://app.clinic.example/native/tousu.html");
			h5ComplainRequest.setIsBackable(true);
			h5ComplainRequest.setIsShowActionBar(false);
			intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundleComplain = new Bundle();
			bundleComplain.putSerializable("h5Request", h5ComplainRequest);
			intent.putExtras(bundleComplain);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Only reports the new checked state in a toast; nothing is saved or sent in this method.
	 */
	@OnCompoundButtonCheckedChange(R.id.csb_inform_switch)
	public void switchClick(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			Toast.makeText(this, "开关已打开", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "开关已关闭", Toast.LENGTH_SHORT).show();
		}

	}

}
