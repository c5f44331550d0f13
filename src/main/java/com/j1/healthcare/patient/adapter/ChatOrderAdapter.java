/*
 * Shows consult orders, one recycled row per ConsultOrder with its id, creation date, doctor name
 * and price. Rows are inflated once and reused through the Holder kept in the view tag.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.pb.model.HYTrade;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * My consult orders: number, time, doctor and price of each.
 */
public class ChatOrderAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list itself; getCount and getView read it each time, so the caller's changes
	 * show after notifyDataSetChanged.
	 */
	private List<HYTrade.ConsultOrder> orders;

	public ChatOrderAdapter(Context context, List<HYTrade.ConsultOrder> orders) {
		this.context = context;
		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_order_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its Holder, so only the texts are set again.
			holder = (Holder) convertView.getTag();
		}
		HYTrade.ConsultOrder order = orders.get(position);
		// The id is turned into text first, since setText with an int would look it up as a string
		// resource id.
		holder.orderNo.setText(String.valueOf(order.getId()));
		holder.orderTime.setText(order.getCreateDate());
		holder.doctorName.setText(order.getDoctorName());
		// The price is shown as the order gives it, with no formatting here.
		holder.orderPrice.setText(order.getPrice());
		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.tv_order_no)
		private TextView orderNo;
		@ViewInject(R.id.tv_order_time)
		private TextView orderTime;
		@ViewInject(R.id.tv_chat_doctor_name)
		private TextView doctorName;
		@ViewInject(R.id.tv_order_price)
		private TextView orderPrice;
	}
}
