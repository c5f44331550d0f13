/*
 * Lists search suggestion strings, one row per string, using the row layout passed in and a holder
 * kept in each row's tag. The count comes from the list given to the constructor, while items are
 * read through ArrayAdapter.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 相关搜索适配器
 */
public class AutoSearchAdapter extends ArrayAdapter<String> {

	private int layoutId;
	private Context context;
	private LayoutInflater inflater;
	private List<String> searchKeyResult;
	private String searchKey;
	
	public AutoSearchAdapter(Context context,int reousrceId, List<String> objects) {
		super(context, reousrceId, objects);
	    searchKeyResult = objects;
		this.context = context;
		this.layoutId = reousrceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets its TextView injected once and stored as the tag; a recycled row reuses
		// that holder, so findViewById-style lookups happen only on inflation.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(layoutId, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.searchKey.setText(getItem(position));
		return convertView;
	}

	private class ViewHolder {

		@ViewInject(R.id.tv_search_key)
		TextView searchKey;

	}

	@Override
	public int getCount() {
	    // Reads the caller's list directly, so changes the caller makes to that list show up in
	    // the count.
	    return searchKeyResult.size();
	}

	@Override
	public String getItem(int position) {
	    return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
	    // The row id is just its position, so ids change whenever the list is reordered.
	    return position;
	}
	
}
