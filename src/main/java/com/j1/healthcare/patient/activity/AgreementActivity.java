/*
 * Displays a fixed terms-of-service text under a title bar whose back button closes the screen.
 * onCreate sets the layout, injects the annotated views and only then calls setValue, because the
 * view fields are still null before injection.
 */
package com.j1.healthcare.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.ActionBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Shows the terms of service of the client.
 */
public class AgreementActivity extends BaseActivity {

	@ViewInject(R.id.ab_title) private ActionBar titleBar;
	@ViewInject(R.id.tv_tos) private TextView tos;

	/**
	 * Receives the clicks passed on by the title bar; only the back button id does anything,
	 * finishing the activity, and every other id is ignored.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override public void onClick(View v) {
			switch (v.getId()) {

				case R.id.ib_back:
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tos);
		ViewUtils.inject(this);
		setValue();
	}

	/**
	 * This initialize the TOS view
	 */
	public void setValue() {
		titleBar.setTitle("服务条款");
		titleBar.setConfirmVisible(View.GONE);
		// The shared listener is handed to the title bar so its back button reaches clickListener;
		// the confirm button was hidden just above.
		titleBar.setOnClickListener(clickListener);
		// The agreement is built inline as one string, with \n separating the clauses so the
		// TextView shows each on its own line.
		String tosString = "本协议是您与青禾客户端（简称“本客户端”）所有者（以下简称为“青禾”）"
				+ "之间就青禾客户端服务等相关事宜所订立的契约，请您仔细阅读本注册协议，"
				+ "您点击“注册”按钮后，本协议即构成对双方有约束力的法律文件。\n" + "第1条本客户端服务条款的确认和接纳\n" + "1.1 本客户端的各项电子服务的所有权和运作权归青禾所有。"
				+ "用户同意所有注册协议条款并完成注册程序，才能成为本客户端的正式用户。" + "用户确认：本协议条款是处理双方权利义务的契约，始终有效，"
				+ "法律另有强制性规定或双方另有特别约定的，依其规定。\n"
				+ "1.2 用户点击同意本协议的，即视为用户确认自己具有享受本客户端服务、下单购买等相应的权利能力和行为能力，" + "能够独立承担法律责任。";

		tos.setText(tosString);
	}
}
