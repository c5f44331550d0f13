/*
 * Feeds a list view with home sessions, one row per HYHome.HomeSession, showing an icon, an unread
 * marker, a title, a formatted time and HTML-rendered content. The constructor gets a BitmapUtils
 * from BitmapHelper and tunes it before any row is drawn. getView then reuses inflated rows
 * through a LobbyHolder kept in each view's tag. The session list and the readFlags list are held
 * by reference and must stay index-aligned, because the marker for row n is taken from readFlags
 * entry n.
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
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class LobbyAdapter extends BaseAdapter {


    private Context mContext;
    private LayoutInflater inflater;
    private List<HYHome.HomeSession> lobbyList;
    private BitmapUtils bitmapUtils;
    /**
     * Holds one flag per session, read by position. A missing index throws, and a null entry fails
     * when it is unboxed.
     */
    private ArrayList<Boolean> readFlags;

    public LobbyAdapter(Context context, List<HYHome.HomeSession> list, ArrayList<Boolean> newInfo) {
        this.mContext = context;
        this.lobbyList = list;
        this.readFlags = newInfo;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getBitmapUtils(context);
    }

    public void getBitmapUtils(Context context) {
        bitmapUtils = BitmapHelper.getBitmapUtils(context);
        // RGB_565 stores two bytes per pixel with no alpha, which halves decoded memory compared
        // with ARGB_8888.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
    }

    @Override
    public int getCount() {
        return lobbyList.size();
    }

    @Override
    public Object getItem(int position) {
        return lobbyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the row position, not the session, so they change whenever the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LobbyHolder holder;
        HYHome.HomeSession item = lobbyList.get(position);
        if (convertView == null) {
            holder = new LobbyHolder();
            convertView = inflater.inflate(R.layout.lobby_list_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (LobbyHolder) convertView.getTag();
        }
        // Prefixing with an empty string turns a null URL into the text "null" instead of passing
        // null. The default avatar is given as both drawables of the display config.
        bitmapUtils.display(holder.imgIcon, "" + item.getIconUrl(), BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(R.drawable.doctor_default), mContext.getResources().getDrawable(R.drawable.doctor_default)));
        holder.imgIconTip.setVisibility(readFlags.get(position) ? View.VISIBLE : View.GONE);
        holder.titleName.setText(item.getTitle());
        holder.time.setText(DateFormatUtils.formatDate(item.getTimeStamp()));
        holder.info.setText(Html.fromHtml(item.getContent()));
        return convertView;
    }

    private class LobbyHolder {
        @ViewInject(R.id.iv_img)
        ImageView imgIcon;
        @ViewInject(R.id.iv_img_tip)
        ImageView imgIconTip;
        @ViewInject(R.id.tv_title_name)
        TextView titleName;
        @ViewInject(R.id.tv_time)
        TextView time;
        @ViewInject(R.id.tv_info)
        TextView info;
    }


}
