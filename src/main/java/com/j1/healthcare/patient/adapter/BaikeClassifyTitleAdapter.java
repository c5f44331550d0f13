/*
 * Shows the left-hand column of category titles. Each row shows one title, hides its divider on
 * the last row and colours the row at currentPosition with head_blue. viewStyle picks between the
 * illness look (19sp) and the drug look (18sp plus a fixed divider colour). setCurrentName and
 * setViewType only store values; rows change the next time getView runs for them.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * @Description : 疾病百科左侧Title
 */
public class BaikeClassifyTitleAdapter extends BaseAdapter {

	// 选择疾病百科
	public static final int ILLNESS = 1;
	
	// 选择药物百科
	public static final int DRUG = 2;
	
	private Context context;

	private List<String> parentName;

	private LayoutInflater inflater;

	/**
	 * Starts at 0, so the first title is highlighted until setCurrentName is called.
	 */
	private int currentPosition = 0;
	
	private int viewStyle = ILLNESS;

	public BaikeClassifyTitleAdapter(Context context, List<String> parentTitle) {
		
		parentName = parentTitle;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.baikeillness_title_item, null);
			ViewUtils.inject(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.title.setText(parentName.get(position));
		// Example: with 5 titles, only position 4 hides its divider. Every other row sets it
		// visible again, which matters because the row may be recycled from the last position.
		if(parentName.size()==0 ||position == (parentName.size()-1)){
			
			viewHolder.horizontalDivider.setVisibility(View.GONE);
		}else{
			
			viewHolder.horizontalDivider.setVisibility(View.VISIBLE);
		}
		// A type other than ILLNESS or DRUG sets no size or colour, so the row keeps whatever the
		// layout or a recycled row last had.
		switch(viewStyle){
		
		case ILLNESS:
			viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
			if(position==currentPosition){
				viewHolder.title.setTextColor(context.getResources().getColor(R.color.head_blue));
			}else{
				
				viewHolder.title.setTextColor(Color.parseColor("#2c2c2c"));
			}

			break;
		case DRUG:
			viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			// Only the drug style sets the divider colour; the illness branch leaves it as it is.
			viewHolder.horizontalDivider.setBackgroundColor(Color.parseColor("#2c2c2c"));
			if(position==currentPosition){
				viewHolder.title.setTextColor(context.getResources().getColor(R.color.head_blue));
			}else{
				
				viewHolder.title.setTextColor(Color.parseColor("#2c2c2c"));
			}
			break;
			
		}
		
		return convertView;
	}
	
	public void setCurrentName(int position){
		currentPosition = position;		
	}
	
	public void setViewType(int type){
		viewStyle = type;
	}

	private class ViewHolder {
		@ViewInject(R.id.tv_title)
		TextView title;
		@ViewInject(R.id.vw_hor_divider)
		View horizontalDivider;
	}

	@Override
	public int getCount() {
		return parentName.size();
	}

	@Override
	public Object getItem(int position) {
		return parentName.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
