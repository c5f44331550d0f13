/*
 * Shows the right-hand department list as an expandable list. There is one group per title, and
 * each group has exactly one child row: a NoScrollGridView of the department names that the map
 * stores under that title. Tapping a grid cell builds an H5Request with the department's name and
 * URL, marks it backable with no action bar, and starts WebViewActivity with it. getChildView
 * creates a fresh grid adapter and click listener each time the row is bound, so a recycled row
 * always shows the current group.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.WebViewActivity;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.pb.model.HYQuestion.Department;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description:疾病百科右侧科室列表子项目
 */
public class BaikeIllnessChildernAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private HashMap<String, List<Department>> childDepartment;
	private List<String> titleList;
	private Context context;

	/**
	 * The map needs a department list for every title in title. A missing key gives null, and
	 * getChildView then fails while building the name list.
	 */
	public BaikeIllnessChildernAdapter(Context context, List<String> title, HashMap<String, List<Department>> child) {
		this.context = context;
		this.titleList = title;
		this.childDepartment = child;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private class ParentViewHolder {
		@ViewInject(R.id.tv_parent_name)
		TextView parentTitle;
	}

	private class ChildernViewHolder {
		@ViewInject(R.id.nsgv_child_department)
		NoScrollGridView childernDepartment;
	}

	private class ChildernGridViewHolder {
		@ViewInject(R.id.tv_child_name)
		TextView childTitle;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's whole department list and ignores childPosition, since the single
		// child row holds all of that group's departments.
		return childDepartment.get(titleList.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group: the grid row that lays out all of that group's departments.
		return 1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			   View convertView, ViewGroup parent) {
		final List<Department> childDepartTemp = childDepartment.get(titleList.get(groupPosition));
		// Names are built in list order, so index i in childTitle matches index i in the
		// department list; the click handler relies on this to pair a title with its URL.
		final List<String> childTitle = getChildDepartmentTitle(childDepartTemp);
		ChildernDepartmentGridAdapter childernGridAdapter = new ChildernDepartmentGridAdapter(context, childTitle);
		ChildernViewHolder childernViewHolder = null;
		if (convertView == null) {
			childernViewHolder = new ChildernViewHolder();
			convertView = inflater.inflate(R.layout.baikeillness_childern_item, null);
			ViewUtils.inject(childernViewHolder, convertView);
			convertView.setTag(childernViewHolder);

		} else {
			childernViewHolder = (ChildernViewHolder) convertView.getTag();

		}

		childernViewHolder.childernDepartment.setAdapter(childernGridAdapter);
		// The listener is replaced on every bind, so a recycled row opens pages for its current
		// group rather than for the group it last showed.
		childernViewHolder.childernDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks the list up in the map again when the cell is tapped; position is the grid
				// cell index, which the order noted above links to the same department.
				String childTargetUrl = childDepartment.get(titleList.get(groupPosition)).get(position).getUrl();
				H5Request h5ProfileRequest = new H5Request();
				h5ProfileRequest.setTitle(childTitle.get(position));
				h5ProfileRequest.setUrl(childTargetUrl);
				h5ProfileRequest.setIsBackable(true);
				h5ProfileRequest.setIsShowActionBar(false);
				Intent intent = new Intent(context, WebViewActivity.class);
				Bundle bundleProfile = new Bundle();
				// The request travels as a Serializable under the key "h5Request" in the intent
				// extras.
				bundleProfile.putSerializable("h5Request", h5ProfileRequest);
				intent.putExtras(bundleProfile);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * 获取疾病百科科室列表名称
	 * 
	 * @param childDepartment
	 * @return List<String>
	 */
	private List<String> getChildDepartmentTitle(List<Department> childDepartment) {
		List<String> titles = new ArrayList<String>();
		for (Department item : childDepartment) {
			titles.add(item.getName());
		}
		return titles;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return titleList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return titleList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ParentViewHolder parentViewHolder = null;
		if (convertView == null) {
			parentViewHolder = new ParentViewHolder();
			convertView = inflater.inflate(R.layout.baikeillness_parent_item, null);
			ViewUtils.inject(parentViewHolder, convertView);
			convertView.setTag(parentViewHolder);
		} else {
			parentViewHolder = (ParentViewHolder) convertView.getTag();

		}
		parentViewHolder.parentTitle.setText(titleList.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child row itself cannot be selected; taps are handled by the grid cells inside it.
		return false;
	}

	/**
	 * 
	 * @Description : 科室GridViewAdapter
	 */
	private class ChildernDepartmentGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> childernTitle;
		private Context context;

		public ChildernDepartmentGridAdapter(Context context, List<String> titles) {
			this.context = context;
			this.childernTitle = titles;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {

			return childernTitle.size();
		}

		@Override
		public Object getItem(int position) {

			return childernTitle.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChildernGridViewHolder childernGridViewHolder = null;
			if (convertView == null) {
				childernGridViewHolder = new ChildernGridViewHolder();
				convertView = inflater.inflate(R.layout.baikeillness_childern_griditem, null);
				ViewUtils.inject(childernGridViewHolder, convertView);
				convertView.setTag(childernGridViewHolder);
			} else {
				childernGridViewHolder = (ChildernGridViewHolder) convertView.getTag();
			}

			childernGridViewHolder.childTitle.setText(childernTitle.get(position));

			return convertView;
		}
	}
}
