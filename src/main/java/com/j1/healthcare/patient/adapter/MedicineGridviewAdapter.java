/*
 * Binds a list of HYDossier.Drug records to grid cells, each showing a drug picture, name, price
 * and amount. It builds its own BitmapUtils from the given context rather than taking one from
 * BitmapHelper, sets RGB_565 decoding and exposes the loader as a public field. getView inflates
 * medicine_gridview_item only for a fresh cell, fills a Holder through xUtils injection and keeps
 * it in the view tag for reuse.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class MedicineGridviewAdapter extends BaseAdapter {

    private Context context;
    private List<HYDossier.Drug> drugs;
    public BitmapUtils bitmapUtils;

    public MedicineGridviewAdapter(Context context,
                                   List<HYDossier.Drug> drugs) {
        this.context = context;
        this.drugs = drugs;
        bitmapUtils = new BitmapUtils(context);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    @Override
    public int getCount() {
        return drugs.size();
    }

    @Override
    public Object getItem(int position) {
        return drugs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.medicine_gridview_item, null);
            // Fills the @ViewInject fields of Holder from the newly inflated cell, so later binds
            // of a recycled cell skip the lookup.
            ViewUtils.inject(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The drug image URL goes through ImgHttpUtils.setImageSize with 140 by 140 before
        // loading. The empty-string prefix turns a null result into "null". default_picture and
        // fail_picture are passed as the two drawables of the display config.
        String url = "" + ImgHttpUtils.setImageSize(drugs.get(position).getImageUrl(), 140, 140);
        bitmapUtils.display(holder.medicine, url, BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.default_picture), context.getResources().getDrawable(R.drawable.fail_picture)));
        holder.medicine_name.setText(drugs.get(position).getName());
        // Price and amount are shown as plain concatenations. For example, price 12.5 and amount 2
        // give "￥ 12.5" and "x2".
        holder.medicine_fee.setText("￥ " + drugs.get(position).getPrice());
        holder.medicine_number.setText("x" + drugs.get(position).getAmount());

        return convertView;
    }

    private class Holder {

        @ViewInject(R.id.im_medicine)
        private ImageView medicine;
        @ViewInject(R.id.tv_medicine_name)
        private TextView medicine_name;
        @ViewInject(R.id.tv_medicine_fee)
        private TextView medicine_fee;
        @ViewInject(R.id.tv_medicine_number)
        private TextView medicine_number;

    }
}
