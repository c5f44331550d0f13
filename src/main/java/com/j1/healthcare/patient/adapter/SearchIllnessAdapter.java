package com.j1.healthcare.patient.adapter;

import android.content.Context;

import com.j1.healthcare.patient.R;
import com.j1.pb.model.HYHome;

import java.util.List;

/**
 * Encyclopedia search results found among the illnesses, shown like the drug results.
 */
public class SearchIllnessAdapter extends SearchDrugAdapter {

	public SearchIllnessAdapter(Context context, List<HYHome.SearchRecord> records) {
		super(context, records, R.layout.adapter_search_illness, R.id.tv_ill_title, R.id.tv_ill_content);
	}
}
