/*
 * Lists search records, one row each with the record's title and content. The layout and the two
 * text view ids come from the constructor, so a subclass can reuse the same row binding with its
 * own layout. The adapter keeps the caller's list object, not a copy.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.pb.model.HYHome;

import java.util.List;

/**
 * Encyclopedia search results found among the drugs: title and summary of each record. getItem
 * gives the SearchRecord.
 */
public class SearchDrugAdapter extends BaseAdapter {

	private Context context;
	private List<HYHome.SearchRecord> records;
	private int layoutId;
	private int titleId;
	private int contentId;

	public SearchDrugAdapter(Context context, List<HYHome.SearchRecord> records) {
		this(context, records, R.layout.adapter_search_drug, R.id.tv_drug_title, R.id.tv_drug_content);
	}

	/**
	 * layoutId must contain TextViews with ids titleId and contentId, since getView looks both up
	 * and casts them on every row.
	 */
	protected SearchDrugAdapter(Context context, List<HYHome.SearchRecord> records, int layoutId, int titleId, int contentId) {
		this.context = context;
		this.records = records;
		this.layoutId = layoutId;
		this.titleId = titleId;
		this.contentId = contentId;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has both texts set again below, so it never shows the text of the record
		// it held before.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, null);
		}
		HYHome.SearchRecord record = records.get(position);
		((TextView) convertView.findViewById(titleId)).setText(record.getTitle());
		((TextView) convertView.findViewById(contentId)).setText(record.getContent());
		return convertView;
	}
}
