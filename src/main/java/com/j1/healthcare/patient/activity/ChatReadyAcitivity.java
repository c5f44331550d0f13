/*
 * Waiting-room screen shown before a chat with a doctor. The "doctor" extra fills the title, the
 * doctor's name and the hospital. Both the back button and the confirm button, labelled to cancel
 * the wait, close the screen, and the start button hands this screen's extras on to
 * ChattingActivity.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYDoctor;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Description:聊天等待
 */
public class ChatReadyAcitivity extends BaseActivity {

    private Context     mContext;
    private HYDoctor.Doctor doctor;
    @ViewInject(R.id.ab_title)
    private ActionBar   titleBar;
    
    @ViewInject(R.id.tv_doctor_name)
    private TextView tvDoctorName;
    
    @ViewInject(R.id.tv_hospital)
    private TextView tvHosptial;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_ab_confirm:
                finish();
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_ready);

        mContext = this;
        ViewUtils.inject(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
        // Any extras bundle is expected to hold a HYDoctor.Doctor under "doctor", because its
        // fields are read right away.
        doctor = (HYDoctor.Doctor) bundle.getSerializable("doctor");
        titleBar.setTitle(doctor.getRealname() + "医生等待室");
        tvDoctorName.setText(doctor.getRealname());
        tvHosptial.setText(doctor.getHospital());
        }
        setValue();
    }

    private void setValue() {
        // Runs after injection, because it uses the injected title bar. The click listener handles
        // both the back button and the confirm button.
        titleBar.setConfirmText("取消等待");
        titleBar.setOnClickListener(clickListener);
    }

    @OnClick({ R.id.btn_chat_start })
    public void buttonClick(View v) {
        switch (v.getId()) {
        case R.id.btn_chat_start:
            // Opens the chat with the doctor (and the chat's extras) this screen was given, in its place.
            Intent intent = new Intent(mContext, ChattingActivity.class);
            // Copies every extra of the intent that started this screen, not only the doctor.
            intent.putExtras(getIntent());
            startActivity(intent);
            // Finishing removes the waiting room from the back stack, so leaving the chat does not
            // return to it.
            finish();
            break;

        default:
            break;
        }
    }
}
