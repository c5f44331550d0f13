/*
 * Lists home reminder sessions, one row per session, with the time, title, content, an icon and an
 * action button chosen by the session's action number. Action 4 shows the reminder_need_pay icon
 * and hides the button. Action 5 shows the button labelled action_go, which opens ChattingActivity
 * with the message id, order id and title as extras. Every other action hides the button and keeps
 * the default hook icon.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.ChattingActivity;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ReminderManagerAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<HYHome.HomeSession> noteList;
	private LayoutInflater inflater;
	
	public ReminderManagerAdapter (Context context, List<HYHome.HomeSession> data){
		super();
		mContext = context;
		noteList = data;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is the size of the list given to the constructor, so that list has to be
		// non-null.
		return noteList.size();
	}

	@Override
	public Object getItem(int position) {
		return noteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HYHome.HomeSession session = noteList.get(position);
		ReminderHolder holder;
		if (convertView == null) {
			holder = new ReminderHolder();
			convertView = inflater.inflate(R.layout.reminder_manager_item, null);
			ViewUtils.inject(holder , convertView);
			convertView.setTag(holder);
		} else {
			holder = (ReminderHolder) convertView.getTag();
		}
		holder.messageTime.setText(session.getTimeStamp());
		// The button is first made visible; each switch branch then sets its final visibility, so
		// recycled rows never keep an earlier state.
		holder.messageGo.setVisibility(View.VISIBLE);
		int resouceId = R.drawable.button_hook_hover;
		
		// Held final so the click listener below captures this row's action.
		final int actionType = session.getAction().getNumber();
		switch (actionType) {
		case 4:
			resouceId = R.drawable.reminder_need_pay;
			holder.messageGo.setVisibility(View.GONE);
			break;
		case 5:
			resouceId = R.drawable.button_hook_hover;
			// 跳转到聊天界面
			holder.messageGo.setText(R.string.action_go);
			holder.messageGo.setVisibility(View.VISIBLE);
			break;
		default:
			holder.messageGo.setVisibility(View.GONE);
			break;
		}		
		holder.titleImg.setImageResource(resouceId);
		holder.titleName.setText(session.getTitle());
		holder.messageInfo.setText(session.getContent());
		// A new listener is set on each bind; it acts only for action 5, the one case that leaves
		// the button visible.
		holder.messageGo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (actionType) {
				case 5:		
					Intent intent = new Intent(mContext,ChattingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgid", session.getMsgId());
					// The business id string is parsed to an int at click time; a non-numeric id
					// throws NumberFormatException there.
					bundle.putInt("orderid", Integer.valueOf(session.getBusinessId()));
					bundle.putSerializable("title", session.getTitle());
					intent.putExtras(bundle);
					mContext.startActivity(intent);	
					break;
				}
			}
		});
		return convertView;
	}

	/**
	 * Fields are filled by xUtils from the ids in reminder_manager_item when a row is first
	 * inflated.
	 */
	private class ReminderHolder {
		@ViewInject(R.id.iv_title_img)
		ImageView titleImg;
		@ViewInject(R.id.tv_title_name)
		TextView titleName;
		@ViewInject(R.id.tv_time)
		TextView messageTime;
		@ViewInject(R.id.tv_message_info)
		TextView messageInfo;
		@ViewInject(R.id.bt_message_go)
		Button messageGo;
	}
}
