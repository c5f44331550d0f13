/*
 * Builds one row per day holding its date and a nested ListView of that day's news. Each bind
 * gives the inner list a new NewsByDayAdapter and then sets the inner list's height from its
 * children, so it shows all its rows inside the outer list.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.ListViewUtils;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * One row a day: the date, then that day's news in an inner list (NewsByDayAdapter) as tall as
 * its rows.
 */
public class NewsListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list, read on each call; getItemId is just the position.
	 */
	private List<HYHome.NewsByDay> newsByDays;

	public NewsListAdapter(Context context, List<HYHome.NewsByDay> newsByDays) {
		this.context = context;
		this.newsByDays = newsByDays;
	}

	@Override
	public int getCount() {
		return newsByDays.size();
	}

	@Override
	public Object getItem(int position) {
		return newsByDays.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.news_list_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HYHome.NewsByDay newsByDay = newsByDays.get(position);
		holder.date.setText(newsByDay.getDate());
		// A new inner adapter on each bind, since a recycled row may still show another day's
		// news.
		holder.newsByDay.setAdapter(new NewsByDayAdapter(context, newsByDay.getNewsList()));
		// Must come after setAdapter: the height is measured from the rows of the adapter just
		// set.
		ListViewUtils.setListViewHeightBasedOnChildren(holder.newsByDay);
		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.tv_date)
		private TextView date;
		@ViewInject(R.id.lv_news_by_day)
		private ListView newsByDay;
	}
}
