package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.j1.healthcare.patient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities of the province picked in the city drop-down (none when the query failed).
 */
public class SecondAdapter extends ArrayAdapter<String> {

	public SecondAdapter(Context context, List<String> cities) {
		super(context, R.layout.city_item, cities != null ? cities : new ArrayList<String>());
	}
}
