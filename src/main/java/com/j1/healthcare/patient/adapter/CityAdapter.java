package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.j1.healthcare.patient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The provinces of the city drop-down, each shown by its "name" (none when the query failed).
 */
public class CityAdapter extends ArrayAdapter<String> {

	public CityAdapter(Context context, List<HashMap<String, Object>> provinces) {
		super(context, R.layout.city_item, names(provinces));
	}

	private static List<String> names(List<HashMap<String, Object>> provinces) {
		List<String> names = new ArrayList<String>();
		if (provinces != null) {
			for (HashMap<String, Object> province : provinces) {
				names.add(String.valueOf(province.get("name")));
			}
		}
		return names;
	}
}
