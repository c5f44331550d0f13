/*
 * Shows a popup list of departments anchored below the view passed to the constructor, and reports
 * the tapped row to a registered listener. The constructor inflates the layout, fills the first
 * list through init and getDepartmentList, then configures the PopupWindow. showing opens it, and
 * closemenu, the back or menu key, or a row tap closes it. The click handler calls the listener
 * without a check, so setOnItemClick must run before a row can be tapped.
 */
package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.DepartmentAdapter;
import com.j1.healthcare.patient.adapter.SecondAdapter;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

public class DepartmentDropDownView {
	
	private ListView firstListView;
	private Context mContext;
	private Display display; 
	private  Window  window = null;
	private PopupWindow pw;
	
	private SecondAdapter secondAdapter;
	private ListView secondListView;
	
	/**
	 * Row labels in adapter order; the click handler indexes this with the tapped position, so it
	 * must stay the same array DepartmentAdapter was given.
	 */
	private String[] departmentArray ;
	private String[] departmentId;
	private String popSortStr = "";
	private String popId="";
	private View view;
	private View parentview1;

	public DepartmentDropDownView(Context context, View parentview){
		parentview1 = parentview;
		
		mContext = context;
		LayoutInflater H_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = H_inflater.inflate(R.layout.city_drop_down_view, null);
		init();

		view.setFocusableInTouchMode(true);
		// The context is cast to Activity here, so any other kind of Context throws
		// ClassCastException.
		display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		// Height is derived from the screen width: on a 1080-pixel-wide display the popup is 1404
		// pixels tall.
		pw = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,(int) (display.getWidth() * 1.3));
		// An empty background is given because on Android versions where PopupWindow handles
		// outside touches only when it has a background, setOutsideTouchable has no effect without
		// one.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.update();
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {//按下了返回键
					pw.setFocusable(false);
					pw.dismiss();
				}
				else if(keyCode== KeyEvent.KEYCODE_MENU){//按下了菜单键
					pw.setFocusable(false);
					pw.dismiss();
				}
				// Returning false leaves the key event unconsumed even when the popup was
				// dismissed.
				return false;
			}
		});
	}
	
	public void showing(){
		pw.showAsDropDown(parentview1, 0, 0);
		
	}
	private void init() {
		
		departmentArray = getDepartmentList();
		departmentId = mContext.getResources().getStringArray(R.array.SortId);
		
		firstListView = (ListView) view.findViewById(R.id.lv_first);
		DepartmentAdapter sortAdapter = new DepartmentAdapter(mContext,departmentArray);
		firstListView.setAdapter(sortAdapter);


		secondListView = (ListView) view.findViewById(R.id.lv_second);
		// INVISIBLE rather than GONE, so the second list still takes its space in the layout.
		secondListView.setVisibility(View.INVISIBLE);
		
		/*
		 * 选择科室操作
		 */
		firstListView.setOnItemClickListener(new SortItemClickListener());
	}
	
	private String[] getDepartmentList(){
		
		// Sized for the cached departments plus one leading entry: with three cached departments
		// it has four slots, index 0 holds "全部" and index i holds the name of cached item i-1.
		String[] departmentList = new String[HYUserSessionCacheBean.shareInstance().departmentList.size()+1];
		if (HYUserSessionCacheBean.shareInstance().departmentList.size()>0) {
			departmentList[0] = "全部";
			for (int i = 1; i < HYUserSessionCacheBean.shareInstance().departmentList.size()+1; i++) {
				departmentList[i] = HYUserSessionCacheBean.shareInstance().departmentList.get(i-1).getName();
			}
		}else {
			// With an empty cache the one-slot array is replaced by the resource array, so this
			// case has no leading entry and positions map straight onto that array.
			departmentList = mContext.getResources().getStringArray(R.array.department_array);
		}
		return departmentList;
	}
	public void closemenu(){
		pw.dismiss();
	}
	public boolean isShowing() {
		return pw.isShowing();
	}
	
	class SortItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {

				popSortStr = departmentArray[position];
				// The position is passed through unchanged, so with cached data position 0 is the
				// leading entry and position n is cached department n-1.
				departmentOnItemClick.departmentItemClick(popSortStr, position);
				pw.dismiss();
		}
		
	}
	public void setOnItemClick(DepartmentOnItemClick itemClick){
		departmentOnItemClick = itemClick;
	}
	private DepartmentOnItemClick departmentOnItemClick;
	public interface DepartmentOnItemClick{
		void departmentItemClick(String departmentName, int position);
	}
}
