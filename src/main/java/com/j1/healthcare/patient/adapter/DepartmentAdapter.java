/*
 * Shows each department string as one row of the department_item layout, in array order.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.j1.healthcare.patient.R;

/**
 * The department names of the department drop-down.
 */
public class DepartmentAdapter extends ArrayAdapter<String> {

	public DepartmentAdapter(Context context, String[] departments) {
		super(context, R.layout.department_item, departments);
	}
}
