/*
 * Lists daily news items, each showing an image and intro text. The first row uses its own layout
 * and the remaining rows share another. Two view types keep ListView recycling from handing a
 * first-row view to a later row, or the reverse. Tapping a row builds an H5Request for that item's
 * target URL and opens WebViewActivity with it, so the article loads in a web page. Images load
 * through a BitmapHelper loader that is set up once in the constructor.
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

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.WebViewActivity;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class NewsByDayAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    private List<HYHome.News> news;
    private Intent intent;
    private BitmapUtils bitmapUtils;
    public NewsByDayAdapter(Context context,List<HYHome.News> newss) {
        mContext=context;
        inflater = LayoutInflater.from(mContext);
        news=newss;
        initBitmapUtils();

    }

    private void initBitmapUtils(){
        bitmapUtils= BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Decoded images use RGB_565 and a size cap taken from the screen size scaled down by 3.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
    }

    @Override
    public int getCount() {
        return news.size();
    }
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The first row uses its own layout, so recycled views must not be mixed between the two kinds
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives type 0 and every other position gives type 1, so positions 0, 1 and 2
        // map to 0, 1 and 1. Returned values must stay below getViewTypeCount.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int index=position;
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Choosing the layout by position is needed only for a fresh view. A recycled
            // convertView already has the right layout because recycling stays within its view
            // type.
            if (position == 0) {
                convertView = inflater.inflate(R.layout.news_by_day_first_item, null);
            } else {
                convertView = inflater.inflate(R.layout.news_by_day_other_item, null);
            }
            ViewUtils.inject(viewHolder,convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.tvNewsIntroduce.setText(news.get(position).getContent());
        // ImgHttpUtils.setImageSize is called with 0 and 0 here. default_picture and fail_picture
        // are the two display drawables.
        bitmapUtils.display(viewHolder.ivNewsImage,"" + ImgHttpUtils.setImageSize(news.get(position).getImgUrl(), 0, 0),BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(R.drawable.default_picture),mContext.getResources().getDrawable(R.drawable.fail_picture)));
        // The listener is replaced on every bind, so it reads the news entry at the position the
        // row currently shows.
        viewHolder.llNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5Request h5OrderRequest = new H5Request();
                h5OrderRequest.setTitle("新闻");
                h5OrderRequest.setUrl(news.get(index).getTargetUrl());
                h5OrderRequest.setIsBackable(true);
                h5OrderRequest.setIsShowActionBar(false);
                // The intent field is overwritten on each tap. The H5Request travels as a
                // Serializable extra under "h5Request".
                intent = new Intent(mContext, WebViewActivity.class);
                Bundle bundleOrder = new Bundle();
                bundleOrder.putSerializable("h5Request", h5OrderRequest);
                intent.putExtras(bundleOrder);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    private class ViewHolder{
        @ViewInject(R.id.ll_news)
        public LinearLayout llNews;
        @ViewInject(R.id.tv_news_introduce)
        public TextView tvNewsIntroduce;
        @ViewInject(R.id.iv_news_image)
        public ImageView ivNewsImage;//新闻图片

    }



}
