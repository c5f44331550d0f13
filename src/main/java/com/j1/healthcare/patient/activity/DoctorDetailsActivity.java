/*
 * Shows a single text section from a doctor passed in the intent. The "info" extra picks which
 * one: "intro", "goodat", "education" or "achievement" select the introduction, expert field,
 * education or achievement text, and the title bar is set to match.
 */
package com.j1.healthcare.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYDoctor;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DoctorDetailsActivity extends BaseActivity {
	@ViewInject(R.id.tv_doctor_details)
	private TextView doctorDetails;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	private HYDoctor.Doctor doctor;
	private String info;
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
		setContentView(R.layout.activity_doctor_details);
		ViewUtils.inject(this);
		// 接收医生信息
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Stays null when there are no extras; setValue then leaves the title and text unset.
			doctor = (HYDoctor.Doctor) bundle.getSerializable("doctor");
		}
		setValue();
	}

	private void setValue() {
		info = getIntent().getStringExtra("info");
		// Comparing with the literal first means a missing "info" extra, which is null, falls
		// through to the log branch instead of throwing.
		if ("intro".equals(info)) {
			if (doctor != null) {
				titleBar.setTitle(doctor.getRealname() + "医生个人简介");
				doctorDetails.setText(doctor.getIntro());
			}
		} else if ("goodat".equals(info)) {
			if (doctor != null) {
				titleBar.setTitle(doctor.getRealname() + "医生的擅长领域");
				doctorDetails.setText(doctor.getExpertField());
			}
		} else if ("education".equals(info)) {
			if (doctor != null) {
				titleBar.setTitle(doctor.getRealname() + "医生的教育背景");
				doctorDetails.setText(doctor.getEducation());
			}
		} else if ("achievement".equals(info)) {
			if (doctor != null) {
				titleBar.setTitle(doctor.getRealname() + "医生的学术研究");
				doctorDetails.setText(doctor.getAchievement());
			}

		} else {
			// An unknown or missing value only logs, so the screen keeps an empty text view.
			LogUtils.d("界面跳转出错  info： " + info);
		}
		// Runs for every branch, so the confirm button is hidden whatever "info" holds.
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
	}
}
