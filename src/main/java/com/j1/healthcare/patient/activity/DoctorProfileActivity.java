/*
 * Shows one doctor's profile and lets the user open the doctor's detail pages or start a chat with
 * them. onCreate first draws any doctor passed in the intent, then asks the server for the same
 * doctor by id. The success callback redraws from doctorInfoCacheBean, and a failed request closes
 * the screen. The click handlers read only doctorInfoCacheBean.doctor, so they do nothing until
 * that response has filled it. Starting a chat needs a logged-in session, and a chat-verify
 * request then supplies the order id passed to the chat screen.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYDoctorSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class DoctorProfileActivity extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.ll_layout)
	private LinearLayout layout;
	@ViewInject(R.id.tv_doctor_name)
	private TextView tvDoctorName;
	@ViewInject(R.id.tv_doctor_position)
	private TextView tvDoctorPosition;
	@ViewInject(R.id.tv_department)
	private TextView tvDepartment;
	@ViewInject(R.id.tv_hospital)
	private TextView tvHospital;
	@ViewInject(R.id.tv_price)
	private TextView tvPrice;
	@ViewInject(R.id.tv_patient_number)
	private TextView tvPatientNumber;
	@ViewInject(R.id.tv_consult_number)
	private TextView tvConsultNumber;
	@ViewInject(R.id.rl_doctor_davice)
	private RelativeLayout doctorIntro;
	@ViewInject(R.id.ll_doctor_good_at)
	private LinearLayout goodAt;
	@ViewInject(R.id.ll_doctor_education)
	private LinearLayout doctorEducation;
	@ViewInject(R.id.ll_doctor_achievement)
	private LinearLayout doctorAchievement;
	@ViewInject(R.id.tv_doctor_picture)
	private ImageView doctorImage;
	@ViewInject(R.id.iv_private_doctor)
	private ImageView ivPrivateDoctor;
	/**
	 * Set first in onCreate, because initBitmapUtils reads the screen size through it and
	 * setDoctorDetail loads drawables through it.
	 */
	private Context mContext;
	/**
	 * Filled by the doctor-info request. It is the only doctor source buttonClick and
	 * sendChatVerify read; the doctor from the intent is never stored here.
	 */
	private HYDoctorInfoCacheBean doctorInfoCacheBean;
	private BitmapUtils bitmapUtils;
	private Bundle bundle;
	/**
	 * -1 means no id is known, and getDoctorDetailFromServer then sends nothing.
	 */
	private int doctorId = -1;
	private HYDoctor.Doctor doctor;
	/**
	 * Appended to a positive consult price, so a price of 30 is shown as "30元/次".
	 */
	private String priceUnit = "元/次";
	/**
	 * Shared by the detail-page branches of buttonClick; each click replaces it with a new Intent
	 * before starting the activity.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		doctorInfoCacheBean = new HYDoctorInfoCacheBean();
		setContentView(R.layout.activity_doctor_profile);
		// Must follow setContentView so the @ViewInject fields and the @OnClick handler can find
		// their views in the inflated layout.
		ViewUtils.inject(this);
		initBitmapUtils();
		// This local shadows the bundle field; the field is only used when building extras for the
		// detail and chat screens.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			LogUtils.e("doctorId");
			// The id arrives as a String, and a missing key falls back to "-1". A value that is
			// not a number makes Integer.valueOf throw NumberFormatException and aborts onCreate.
			doctorId = Integer.valueOf(bundle.getString("doctor_id",
					"-1"));
			LogUtils.e("doctorId" + doctorId);
			doctor = (HYDoctor.Doctor) bundle
					.getSerializable("doctor");
			// A serialized doctor takes priority over the string id. It is drawn at once so the
			// screen is filled while the server request is still running.
			if (doctor != null) {
				doctorId = doctor.getId();
				setDoctorDetail(doctor);
			}
		}
		setValue();
		// This runs even when the intent already held a doctor, so the server's copy is drawn over
		// the intent's values once it arrives.
		getDoctorDetailFromServer(doctorId);
	}

	private void setValue() {
		titleBar.setTitle("详细资料");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		// Drawable alpha runs from 0 to 255, so 150 is about 59% opaque. The layout must declare a
		// background, because getBackground returns null otherwise.
		layout.getBackground().setAlpha(150);
	}

	private void setDoctorDetail(HYDoctor.Doctor doctor) {
		if (doctor != null) {
			// The "" + turns the sized URL into a String. The same default drawable is given for
			// both display-config slots.
			bitmapUtils.display(doctorImage, "" + ImgHttpUtils.setImageSize(doctor.getImageUrl(), 100, 100),
					BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(
							R.drawable.doctor_default), mContext.getResources().getDrawable(
							R.drawable.doctor_default)));
			tvDoctorName.setText(doctor.getRealname());
			tvDoctorPosition.setText(doctor.getTitle());
			tvDepartment.setText(doctor.getDepartment());
			tvHospital.setText(doctor.getHospital());
			// A price of zero or less shows the "free" string, while 30 becomes "30" + priceUnit.
			if (doctor.getConsultPrice() <= 0) {
				tvPrice.setText(R.string.free);
			} else {
				tvPrice.setText(doctor.getConsultPrice() + priceUnit);
			}
			tvPatientNumber.setText(String.valueOf(doctor.getPatientAmount()));
			tvConsultNumber
					.setText(String.valueOf(doctor.getConsultAmount()));
			LogUtils.e(getString(R.string.private_flag) + " relation type:"
					+ doctor.getRelationType());
			// The badge is changed only when a relation type is present. It is shown when the type
			// matches the private_flag string case-insensitively and hidden otherwise; a blank
			// type leaves the layout's default visibility.
			if (StringUtils.isNotBlank(doctor.getRelationType())) {
				ivPrivateDoctor
						.setVisibility(doctor.getRelationType()
								.equalsIgnoreCase(
										getString(R.string.private_flag)) ? View.VISIBLE
								: View.GONE);
			}
		}
	}

	private void initBitmapUtils() {
		// 图片缓存
		bitmapUtils = BitmapHelper.getBitmapUtils(getApplicationContext());
		// RGB_565 stores 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Caps decoded images at the screen size scaled down by 3, so a 1080x1920 screen allows
		// 360x640.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mContext).scaleDown(3));
	}

	@OnClick({ R.id.rl_doctor_davice, R.id.ll_doctor_good_at,
			R.id.ll_doctor_education, R.id.ll_doctor_achievement,
			R.id.btn_chat })
	public void buttonClick(View view) {
		// Until the server response has filled the cache bean, every click, including chat, is
		// ignored.
		if (doctorInfoCacheBean.doctor == null) {
			return;
		} else {
			switch (view.getId()) {
			case R.id.rl_doctor_davice:
				// Each of the four detail branches opens DoctorDetailsActivity with the same
				// doctor. Only the "info" key differs: intro, goodat, education or achievement.
				intent = new Intent(this, DoctorDetailsActivity.class);
				bundle = new Bundle();
				bundle.putString("info", "intro");
				bundle.putSerializable("doctor",
						doctorInfoCacheBean.doctor);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.ll_doctor_good_at:
				intent = new Intent(this, DoctorDetailsActivity.class);
				bundle = new Bundle();
				bundle.putString("info", "goodat");
				bundle.putSerializable("doctor",
						doctorInfoCacheBean.doctor);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.ll_doctor_education:
				intent = new Intent(this, DoctorDetailsActivity.class);
				bundle = new Bundle();
				bundle.putString("info", "education");
				bundle.putSerializable("doctor",
						doctorInfoCacheBean.doctor);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.ll_doctor_achievement:
				intent = new Intent(this, DoctorDetailsActivity.class);
				bundle = new Bundle();
				bundle.putString("info", "achievement");
				bundle.putSerializable("doctor",
						doctorInfoCacheBean.doctor);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.btn_chat:
				// A user who is not logged in is sent to LoginActivity, and no chat-verify request
				// is made.
				if (!HYUserSessionCacheBean.shareInstance().isLogin()) {
					Toast.makeText(mContext, R.string.no_login,
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
				} else {
					sendChatVerify();
				}
				break;
			default:
				break;
			}
		}
	}

	private void getDoctorDetailFromServer(int doctorId) {
		// With no known id nothing is sent. When the request fails the activity finishes, even if
		// an intent-provided doctor is already on screen.
		if (doctorId != -1) {
			HYSenderResultModel resultModel = HYDoctorSender.senderDoctorInfo(doctorInfoCacheBean,
					doctorId);
			HYSenderManager.senderService(resultModel,
					new HYViewSenderCallback() {
						@Override
						public void success(HYResponseModel responseModel) {
							LogUtils.v("Load doctor detail success !");
							DoctorProfileActivity.this
									.setDoctorDetail(doctorInfoCacheBean.doctor);
						}

						@Override
						public void failure(HYResponseModel responseModel) {
							LogUtils.e("Load doctor detail fail, fail info = "
									+ responseModel.errorInfo);
							DoctorProfileActivity.this.finish();
						}

					}, mContext);
		}
	}

	private void sendChatVerify() {
		final HYGetOrderIdCacheBean cacheBean = new HYGetOrderIdCacheBean();
		// Reached only from buttonClick, which has already checked that the doctor is non-null and
		// that the session is logged in. The session's user is dereferenced directly below.
		cacheBean.title = doctorInfoCacheBean.doctor.getRealname();
		cacheBean.icon = doctorInfoCacheBean.doctor.getImageUrl();
		HYSenderResultModel resultModel = HYChatSender.chatVerify(cacheBean,
				HYUserSessionCacheBean.shareInstance().user.getId(),
				doctorInfoCacheBean.doctor.getId());
		resultModel.isShowLoadding = true;
		HYSenderManager.senderService(resultModel,
				new HYViewSenderCallback() {
					@Override
					public void success(HYResponseModel model) {
						LogUtils.v("Chat verify success !");
						Intent intent = new Intent(DoctorProfileActivity.this,
								ChattingActivity.class);
						bundle = new Bundle();
						// orderId is read from the cache bean handed to chatVerify, after the
						// request succeeds.
						bundle.putInt("orderid",
								cacheBean.orderId);
						bundle.putString("doctorname",
								doctorInfoCacheBean.doctor.getRealname());
						bundle.putSerializable("doctor", doctorInfoCacheBean.doctor);
						intent.putExtras(bundle);
						startActivity(intent);
					}

					@Override
					public void failure(HYResponseModel model) {
						// On failure the server's error text is shown and the user stays on the
						// profile.
						Toast.makeText(mContext, model.errorInfo,
								Toast.LENGTH_LONG).show();
					}

				}, mContext);
	}

	/**
	 * Attached to the title bar; only the back button reacts, by closing this screen.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ib_back:
				DoctorProfileActivity.this.finish();
				break;
			default:
				break;
			}

		}
	};
}
