/*
 * Offers a two-level province and city picker in a PopupWindow dropped below a given anchor view.
 * Provinces are read once from CitySQLOperateImpl when the object is built. Tapping a province
 * queries its cities and fills the second list. Tapping a city passes the name and position to the
 * CityOnItemClick callback and closes the popup. The context is cast to Activity to size the popup
 * from the display.
 */
package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.CityAdapter;
import com.j1.healthcare.patient.adapter.SecondAdapter;
import com.j1.healthcare.patient.business.CitySQLOperateImpl;

import java.util.HashMap;
import java.util.List;

/**
 * 类CityDropDownView的实现描述：地址选择器
 */
public class CityDropDownView {

    private CitySQLOperateImpl impl;
    private Context mContext;

    private Display display;

    private View view;
    private View parentview1;

    private ListView firstListView;
    private ListView secondListView;
    private PopupWindow pw;

    /**
     * Names of the most recently chosen city and province.
     */
    private String popSortStr = "";
    private String provinceString = "";
    private CityOnItemClick cityOnItemClick;

    /**
     * Province rows from selectProvince, read by the keys "name" and "id"; list holds the cities
     * of the last tapped province and stays null until a province is tapped.
     */
    private List<HashMap<String, Object>> hashMaps;
    private List<String> list;

    private CityAdapter sortAdapter;
    private SecondAdapter secondAdapter;

    public CityDropDownView(Context context, View parentview) {
        this.parentview1 = parentview;
        this.mContext = context;
        this.impl = new CitySQLOperateImpl(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.city_drop_down_view, null);
        init();
        view.setFocusableInTouchMode(true);
        // popupwindow的高度为屏幕宽度乘以1.3
        display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        // The height is 1.3 times the display width, for example 1404 px on a screen 1080 px wide.
        pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, (int) (display.getWidth()*1.3));

        // PopupWindow needs a background drawable before outside touches and the back key can
        // dismiss it, so an empty BitmapDrawable is set.
        pw.setBackgroundDrawable(new BitmapDrawable());// 响应点击事件
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.update();
        // Back and menu both dismiss the popup; returning false lets the key continue on to other
        // handlers.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    pw.setFocusable(false);
                    pw.dismiss();
                }else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    pw.setFocusable(false);
                    pw.dismiss();
                }
                return false;
            }
        });
    }

    public void showing() {
        pw.showAsDropDown(parentview1, 0, 0);
    }

    private void init() {

        hashMaps = impl.selectProvince();
        firstListView = (ListView) view.findViewById(R.id.lv_first);
        sortAdapter = new CityAdapter(mContext, hashMaps);
        firstListView.setAdapter(sortAdapter);
        secondListView = (ListView) view.findViewById(R.id.lv_second);
        firstListView.setOnItemClickListener(new SortItemClickListener());
        secondListView.setOnItemClickListener(new SecondSortItemClickListener());
    }

    public void closemenu() {
        pw.dismiss();
    }

    public boolean isShowing() {
        return pw.isShowing();
    }

    class SecondSortItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Depends on a province having been tapped first to fill list, and on setOnItemClick
            // having set the callback.
            popSortStr = list.get(position);
            cityOnItemClick.cityItemClick(popSortStr,position);
            pw.dismiss();
        }
    }

    class SortItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Builds a new SecondAdapter on every province tap, replacing the previous city list.
            provinceString = String.valueOf(hashMaps.get(position).get("name"));
            list = impl.selectCity(String.valueOf(hashMaps.get(position).get("id")));
            secondAdapter = new SecondAdapter(mContext, list);
            secondListView.setAdapter(secondAdapter);
        }
    }

    /**
     * 点击的回调
     */
    public void setOnItemClick(CityOnItemClick itemClick) {
        cityOnItemClick = itemClick;
    }

    /**
     * 
     * <p>
     * <ul>
     * <li>cityItemClick: 城市回调</li>
     * </ul>
     */
    public static interface CityOnItemClick {
        public void cityItemClick(String city, int pos);
    }
}
