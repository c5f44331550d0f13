/*
 * Lists the patient's consultations, one row per HYChat.SingleConsult, with the doctor's name and
 * avatar, the creation date and the message text. initBitmapUtils runs in the constructor, so the
 * loader is ready before the first getView. It takes the BitmapUtils from BitmapHelper using the
 * application context held by AppContextObject, while the screen size used for the bitmap cap
 * comes from the adapter's own context. Rows are recycled through a ConsultHolder stored in each
 * view's tag.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYChat;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class MyConsultAdapter extends BaseAdapter {

    private Context context;
    private List<HYChat.SingleConsult> consultList;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;

    public MyConsultAdapter(Context context, List<HYChat.SingleConsult> consultList) {
        this.context = context;
        this.consultList = consultList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initBitmapUtils();
    }

    private void initBitmapUtils() {
        bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Caps decoded bitmaps at a size derived from the screen size scaled down by 3, so avatars
        // are not decoded at full screen resolution.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(3));
    }
    @Override
    public int getCount() {
        return consultList.size();
    }

    @Override
    public Object getItem(int position) {
        return consultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConsultHolder holder;
        HYChat.SingleConsult item = consultList.get(position);
        if (convertView == null) {
            holder = new ConsultHolder();
            convertView = inflater.inflate(R.layout.my_consult_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ConsultHolder) convertView.getTag();
        }
        // Appending an empty string shows a null value as the text "null" instead of failing. The
        // creation date is shown in its raw string form with no formatting.
        holder.tvOrderName.setText(item.getDoctor().getRealname()+"");
        holder.tvOrderTime.setText(item.getCreateDate()+"");
        // Html.fromHtml turns markup in the message into styled text, so tags are rendered rather
        // than shown literally.
        holder.tvChatMessage.setText(Html.fromHtml(item.getMsgValue()));
        bitmapUtils.display(holder.rlDoctorPicture, "" + ImgHttpUtils.setImageSize(item.getDoctor().getImageUrl(), 140, 140), BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.doctor_default), context.getResources().getDrawable(R.drawable.doctor_default)));
        return convertView;
    }

    private class ConsultHolder {
        @ViewInject(R.id.rl_doctor_picture)
        private ImageView rlDoctorPicture;           //医生头像
        @ViewInject(R.id.tv_order_name)
        private TextView tvOrderName;
        @ViewInject(R.id.tv_chat_message)
        private TextView tvChatMessage;            //动态信息
        @ViewInject(R.id.tv_order_time)
        private TextView tvOrderTime;
    }
}
