/*
 * Lists doctors with photo, name, title, hospital, expertise, a private-relation marker and
 * consult price, and lets the user start a chat from each row. Tapping the chat area sends a
 * logged-out user to LoginActivity. Otherwise sendChatVerify sends a chat-verify request through
 * HYSenderManager. On success it opens ChattingActivity with the doctor, the orderId held in the
 * shared cache bean and the doctor's name; on failure it shows the response's error text.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.ChattingActivity;
import com.j1.healthcare.patient.activity.LoginActivity;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class DoctorAdapter extends BaseAdapter {
	private Context context;
	private List<HYDoctor.Doctor> list;
	private Bundle bundle;
	private BitmapUtils bitmapUtils;
	/**
	 * One cache bean is reused for every verify request; its icon and title are overwritten per
	 * doctor, and its orderId is read back in the success callback.
	 */
	private HYGetOrderIdCacheBean cacheBean;
	
	public DoctorAdapter(Context context, List<HYDoctor.Doctor> list) {
		this.context = context;
		this.list = list;
		cacheBean = new HYGetOrderIdCacheBean();
		initBitmapUtils();
	}

	/**
	 * RGB_565 and a maximum size of a third of the screen keep decoded doctor photos small.
	 */
	private void initBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(context);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(3));
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_doctor, null);
			ViewUtils.inject(holder,convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Prefixing "" turns a null URL into the text "null" instead of passing null; the photo is
		// requested at 140x140 with the doctor placeholder shown while loading and on failure.
		String imgUrl =""+list.get(position).getImageUrl();
		bitmapUtils.display(holder.tvDoctorPicture,ImgHttpUtils.setImageSize(imgUrl,140,140),BitmapHelper.setBitmapDisplayConfig(
				context.getResources().getDrawable(R.drawable.doctor_default),
				context.getResources().getDrawable(R.drawable.doctor_default)));
		// The marker shows only when the relation type equals the private_flag string resource
		// exactly.
		holder.privateFlag.setVisibility(list.get(position).getRelationType().equals(context.getString(R.string.private_flag))?View.VISIBLE:View.GONE);
		holder.tvDoctorName.setText(list.get(position).getRealname());
		holder.tvDoctorPosition.setText(list.get(position).getTitle());
		holder.tvDoctorHospital.setText(list.get(position).getHospital());
		holder.tvDoctorGoodAt.setText(list.get(position).getExpertField());
		// A price of exactly 0 shows the free label; otherwise the number is followed by the unit
		// suffix, for example 30.0 is shown as "30.0" plus that suffix.
		if(list.get(position).getConsultPrice()==0.0f){
			holder.tvPrice.setText(R.string.free);
		}else{
			holder.tvPrice.setText(list.get(position).getConsultPrice()+"元/次");
		}
		holder.llDoctorChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the click if the list has shrunk below this row's index since the row was
				// bound.
				if(index<=list.size()-1){
					if(!HYUserSessionCacheBean.shareInstance().isLogin()){
						Toast.makeText(context, R.string.no_login, Toast.LENGTH_LONG).show();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else{
						sendChatVerify(list.get(index));
					}
				}
			}  
		});
		return convertView;
	}
	
	private void sendChatVerify(final HYDoctor.Doctor doctor){
		cacheBean.icon = doctor.getImageUrl();
		cacheBean.title = doctor.getRealname();
		// The user is dereferenced without a null check, so this relies on the login check made in
		// the click handler.
		HYSenderResultModel resultModel = HYChatSender.chatVerify(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId(), doctor.getId());
		// Asks the sender to show a loading indicator while the request runs.
		resultModel.isShowLoadding = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.v("Chat verify success !");
				Intent intent = new Intent(context, ChattingActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("doctor", doctor);
				// Passes whatever orderId the shared bean holds when the success callback runs.
				bundle.putInt("orderid", cacheBean.orderId);
				bundle.putString("doctorname", doctor.getRealname());
				intent.putExtras(bundle);
				context.startActivity(intent);
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(context, responseModel.errorInfo,
						Toast.LENGTH_LONG).show();
			}

		}, context);
	}
	
	private class Holder {
		@ViewInject(R.id.iv_private_doctor)
		private ImageView privateFlag;
		@ViewInject(R.id.rl_doctor_picture)
		private ImageView tvDoctorPicture;
		@ViewInject(R.id.tv_doctor_name)
		private TextView tvDoctorName;
		@ViewInject(R.id.tv_doctor_position)
		private TextView tvDoctorPosition;
		@ViewInject(R.id.tv_doctor_hospital)
		private TextView tvDoctorHospital;
		@ViewInject(R.id.tv_doctor_goodat)
		private TextView tvDoctorGoodAt;
		@ViewInject(R.id.ll_doctor_chat)
		private LinearLayout llDoctorChat;
		@ViewInject(R.id.tv_price)
		private TextView tvPrice;
	}
}
