/*
 * Shows the patient's doctors. Each row has an avatar, a private-doctor badge, the consultation
 * price, name, title, hospital and intro, plus a tappable area that starts a chat. A tap calls
 * sendChatVerify, which fills the adapter's single HYGetOrderIdCacheBean with the doctor's name
 * and icon and sends a chat verification request through HYSenderManager. On success it opens
 * ChattingActivity with the order id, doctor name and serialized doctor. The cache bean is created
 * once in the constructor and shared by every row, so each tap overwrites the fields left by the
 * previous one. A failure shows the response's error text in a long toast.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.j1.healthcare.patient.utils.AppContextObject;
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
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class MyDoctorAdapter extends BaseAdapter {
    private Context context;
    private List<HYDoctor.Doctor> list;
    private BitmapUtils bitmapUtils;
    private HYGetOrderIdCacheBean cacheBean;
    private Intent intent;
    private Bundle bundle;

    public MyDoctorAdapter(Context context, List<HYDoctor.Doctor> list) {
        this.context = context;
        this.list = list;
        cacheBean = new HYGetOrderIdCacheBean();
        initBitmapUtils();
    }

    private void initBitmapUtils() {
        bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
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
        // This copy is captured by the click listener below. A new listener is set on every bind
        // and replaces the old one on a recycled view, so a reused row always acts on its current
        // position.
        final int index = position;
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.mydoctor_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The avatar URL goes through ImgHttpUtils.setImageSize with 140 by 140, and the
        // empty-string prefix turns a null result into "null". The default doctor image is passed
        // as both display drawables.
        String imgUrl = "" + ImgHttpUtils.setImageSize(list.get(position).getImageUrl(), 140, 140);
        bitmapUtils.display(holder.doctorPicture, imgUrl, BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.doctor_default), context.getResources().getDrawable(R.drawable.doctor_default)));
        // The badge shows only when the relation type matches the private_flag string, ignoring
        // case. Any other value hides it.
        holder.privateFlag.setVisibility(list.get(position).getRelationType().equalsIgnoreCase(context.getString(R.string.private_flag)) ? View.VISIBLE : View.GONE);
        // An exact price of 0 shows the free label. Any other value is shown with a
        // per-consultation suffix, so 25.0 becomes "25.0元/次".
        if(0.0F == list.get(position).getConsultPrice())
        {
            holder.priceText.setText(R.string.free);
        }
        else
        {
            holder.priceText.setText(list.get(position).getConsultPrice() + "元/次");
        }
        holder.doctorName.setText(list.get(position).getRealname());
        holder.doctorPosition.setText(list.get(position).getTitle());
        holder.doctorHospital.setText(list.get(position).getHospital());
        holder.doctorGoodAt.setText(list.get(position).getIntro());
        holder.doctorDavice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the captured index against the list size at tap time, so a tap on a
                // position beyond a list that has since shrunk does nothing.
                if (index <= list.size() - 1) {
                    sendChatVerify(list.get(index));
                }

            }
        });
        return convertView;
    }

    /**
     * cacheBean is filled before the request is built, because chatVerify receives the bean
     * together with the current user's id and the doctor's id.
     */
    private void sendChatVerify(final HYDoctor.Doctor doctor) {
        cacheBean.title = doctor.getRealname();
        cacheBean.icon = doctor.getImageUrl();
        // The user id comes from the HYUserSessionCacheBean singleton, so a session with a user
        // must already exist when a row is tapped.
        HYSenderResultModel resultModel = HYChatSender.chatVerify(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId(), doctor.getId());
        resultModel.isShowLoadding = true;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Chat verify success !");
                // The order id is read from the shared cache bean only when success arrives, not
                // when the request is built. The doctor goes in as a Serializable extra under
                // "doctor".
                Intent intent = new Intent(context, ChattingActivity.class);
                bundle = new Bundle();
                bundle.putInt("orderid", cacheBean.orderId);
                bundle.putString("doctorname", doctor.getRealname());
                bundle.putSerializable("doctor", doctor);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                Toast.makeText(context, responseModel.errorInfo, Toast.LENGTH_LONG).show();
            }
        }, context);
    }

    /**
     * Holds the injected views of one mydoctor_item row. doctorDavice is the clickable area that
     * starts the chat.
     */
    private class Holder {
        @ViewInject(R.id.rl_doctor_picture)
        private ImageView doctorPicture;
        @ViewInject(R.id.tv_doctor_name)
        private TextView doctorName;
        @ViewInject(R.id.tv_doctor_position)
        private TextView doctorPosition;
        @ViewInject(R.id.tv_doctor_hospital)
        private TextView doctorHospital;
        @ViewInject(R.id.tv_doctor_good_at)
        private TextView doctorGoodAt;
        @ViewInject(R.id.ll_doctor_davice)
        private LinearLayout doctorDavice;
        @ViewInject(R.id.tv_price)
        private TextView priceText;
        @ViewInject(R.id.iv_private_doctor)
        private ImageView privateFlag;
    }

    private class CustomBmLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
        public CustomBmLoadCallBack(ImageView imagView) {
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
            super.onLoadCompleted(container, uri, bitmap, config, from);
        }

        @Override
        public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
            super.onLoadStarted(container, uri, config);
        }

        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
            super.onLoadFailed(container, uri, drawable);
            container.setImageResource(R.drawable.doctor_default);
        }
    }

}
