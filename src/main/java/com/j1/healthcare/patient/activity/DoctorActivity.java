/*
 * Lists doctors and lets the user filter them by city and department. On start, a background task
 * fills the list from doctor records stored as protobuf blobs in the local database.
 * Pull-to-refresh, pull-up loading and filter changes ask the network sender, which fills the
 * shared cache bean; the success callback then copies that cache into the list the adapter shows.
 * Tapping a doctor opens that doctor's profile screen.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.DoctorAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.CityDropDownView;
import com.j1.healthcare.patient.view.DepartmentDropDownView;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYDoctorSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYAllDoctorCacheBean;
import com.j1.wireless.viewcache.HYDoctorCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list's pull listener, so pull-down calls onRefresh and pull-up calls onLoadMore.
 */
public class DoctorActivity extends BaseActivity implements PullUpDownListView.IListViewListener {
	private SQLOperateImpl operateImpl;

	@ViewInject(R.id.ll_city)
	private LinearLayout llCity;
	@ViewInject(R.id.ll_department)
	private LinearLayout llDepartment;
	@ViewInject(R.id.tv_city)
	private TextView tvCity;
	@ViewInject(R.id.tv_department)
	private TextView tvDepartment;
	private DoctorAdapter doctorAdapter;
	private HYDoctorCacheBean viewBean;
	private Context mContext;
	private PullUpDownListView listView;
	/**
	 * This is the same list object the adapter was built with. Each load changes it in place with
	 * clear/addAll and then calls notifyDataSetChanged; if the field were reassigned, the adapter
	 * would keep showing the old list.
	 */
	private List<HYDoctor.Doctor> listDoctor;
	private CityDropDownView cityDropDown;
	private DepartmentDropDownView departmentDropDown;
	// 城市筛选条件
	private String conditionFilterCity;

	// 科室筛选条件
	private String conditionFilterDepartment;

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	private Intent intent;
	/**
	 * Passed to the sender as its target. Its doctorList is cleared before every fresh query
	 * (refresh or filter change) but not before load-more.
	 */
	private HYAllDoctorCacheBean doctorCacheBean;

	/**
	 * 城市，科室 不筛选时的“全部”选项
	 */
	private static final String ALL_CITY = "全部";
	/**
	 * Both "all" labels use the same text. Picking one sets that filter to empty, so the filter is
	 * left out of the query.
	 */
	private static final String ALL_DEPARMENT = "全部";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor);
		// The order matters. Injection fills titleBar, llCity and the other fields, and
		// setActionBar sets mContext, which initDropDowns passes to both drop-downs.
		ViewUtils.inject(this);
		setActionBar();

		initDropDowns();

		loadLocalDoctor();

	}

	private void setActionBar() {
		mContext = this;
		doctorCacheBean = new HYAllDoctorCacheBean();
		titleBar.setTitle("选择医生");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setBackVisible(View.GONE);
		operateImpl = new SQLOperateImpl(mContext);
		listDoctor = new ArrayList<HYDoctor.Doctor>();
		doctorAdapter = new DoctorAdapter(this, listDoctor);
		listView = (PullUpDownListView) findViewById(R.id.lv_doctor);
		// Pull-up loading stays off until a network load returns at least one doctor.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.startPullRefresh();

		listView.setAdapter(doctorAdapter);
		listView.setOnItemClickListener(mDoctorListViewListener);

		// The back button is hidden by default and shown only when the caller passes
		// showBackButton as true.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("showBackButton")) {
				titleBar.setBackVisible(View.VISIBLE);
			}
		}

	}

	private void initDropDowns() {
		cityDropDown = new CityDropDownView(mContext, findViewById(R.id.ll_city));
		cityDropDown.setOnItemClick(new CityDropDownView.CityOnItemClick() {

			@Override
			public void cityItemClick(String cityString, int position) {
				tvCity.setText(cityString);
				// The label is trimmed before it is compared. "All" clears the city filter; any
				// other label becomes "city=<label>". The cache is then emptied so that the reload
				// starts from nothing.
				if (cityString.trim().equals(ALL_CITY)) {
					conditionFilterCity = "";
				} else {
					conditionFilterCity = "city=" + cityString.trim();
				}
				doctorCacheBean.doctorList.clear();
				loadDoctor();
			}
		});

		departmentDropDown = new DepartmentDropDownView(mContext, findViewById(R.id.ll_department));
		departmentDropDown.setOnItemClick(new DepartmentDropDownView.DepartmentOnItemClick() {

			@Override
			public void departmentItemClick(String departmentString, int position) {
				tvDepartment.setText(departmentString);
				if (departmentString.trim().equals(ALL_DEPARMENT)) {
					conditionFilterDepartment = "";
				} else {
					conditionFilterDepartment = "department=" + departmentString.trim();
				}
				doctorCacheBean.doctorList.clear();
				loadDoctor();
			}
		});

		// Tapping the city or department bar opens the matching drop-down. A choice in it comes
		// back through the item-click callbacks above.
		llCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cityDropDown.showing();

			}
		});

		llDepartment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				departmentDropDown.showing();
			}
		});

	}

	private void setListValue() {
		viewBean = HYDoctorCacheBean.shareInstance();

		HYDoctor.AllDocResponse.Builder resBuilder = HYDoctor.AllDocResponse.newBuilder();
		List<HYDoctor.Doctor> doctors = new ArrayList<HYDoctor.Doctor>();
		HYDoctor.loginStatus status = HYDoctor.loginStatus.offline;
		for (int j = 0; j < 10; j++) {
			HYDoctor.Doctor.Builder builder = HYDoctor.Doctor.newBuilder();
			builder.setId(j);
			builder.setRealname("张仲景");
			builder.setTitle("副教授");
			builder.setHospital("仁济医院");
			builder.setIntro("特长:骨折后咬合错乱及畸形的治疗、涎腺肿瘤标记物的研究。");
			builder.setConsultPrice(j);
			builder.setStatus(status);
			doctors.add(builder.build());
		}
		resBuilder.setStatus(0);
		resBuilder.setMsg("");
		resBuilder.addAllDoctor(doctors).build();
		viewBean.doctorList = resBuilder.build();
		listDoctor = viewBean.doctorList.getDoctorList();
	}

	/**
	 * Resets the header and footer states and sets the refresh-time label. It runs straight after
	 * loadDoctor starts, not when the response arrives.
	 */
	private void onLoad() {
		// 停止刷新
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Refresh empties the cache first, like a filter change. Load-more below does not, so the
		// cache keeps what it already holds.
		doctorCacheBean.doctorList.clear();
		loadDoctor();
		// 更新结束时使用
		onLoad();

	}

	@Override
	public void onLoadMore() {
		loadDoctor();
		// 更新结束时使用
		onLoad();
	}

	/**
	 * 从网络上获取医生列表
	 */
	private void loadDoctor() {
		// Joins the non-blank filters with a comma, city first. For example, "city=Shanghai" and
		// "department=Cardiology" give "city=Shanghai,department=Cardiology"; with only the
		// department set, the result is "department=Cardiology"; with neither set, it is an empty
		// string.
		String doctorFilter = "";
		if (StringUtils.isNotBlank(conditionFilterCity)) {
			doctorFilter = conditionFilterCity;
		}
		if (StringUtils.isNotBlank(conditionFilterDepartment)) {
			if (StringUtils.isNotBlank(doctorFilter)) {
				doctorFilter = doctorFilter + "," + conditionFilterDepartment;
			} else {
				doctorFilter = conditionFilterDepartment;
			}
		}

		HYSenderResultModel resultModel = HYDoctorSender.senderAllDoc(doctorCacheBean, doctorFilter);
		resultModel.isShowLoaddingAnyway = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override
			public void success(HYResponseModel responseModel) {
				// Replaces the list with the whole cache, not just the newly fetched rows.
				listDoctor.clear();
				listDoctor.addAll(doctorCacheBean.doctorList);
				doctorAdapter.notifyDataSetChanged();
				/**
				 * 有数据时允许上拉加载，否则提示列表为空
				 */
				if (doctorCacheBean.doctorList != null && doctorCacheBean.doctorList.size() > 0) {
					listView.setPullLoadEnable(true);
				} else {
					Toast.makeText(mContext, R.string.doctor_empty_alert, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				// Shows the sender's errorInfo and turns off load-more, but leaves the list as it
				// was.
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
				listView.setPullLoadEnable(false);
			}
		}, this);

	}

	/**
	 * 从本地数据库获取医生列表
	 */
	private void loadLocalDoctor() {
		// Runs on an AsyncTask. Whichever finishes last, this task or a network callback, decides
		// what the list shows.
		LoadLocalDoctorTask loadLocalDoctorTask = new LoadLocalDoctorTask();
		loadLocalDoctorTask.execute();
	}

	private AdapterView.OnItemClickListener mDoctorListViewListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parant, View view, int position, long id) {
			// Takes the item through the AdapterView, so the position is resolved by the list
			// itself. The protobuf doctor is passed as a Serializable under "doctor".
			HYDoctor.Doctor doctor = (HYDoctor.Doctor) parant.getItemAtPosition(position);
			LogUtils.d("你点击了" + position + "号item");
			intent = new Intent(DoctorActivity.this, DoctorProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("doctor", doctor);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	};
	
	@OnClick(R.id.ib_back)
	public void  clickView(View v){
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		}
		
	}
	
	private class LoadLocalDoctorTask extends AsyncTask<Void, Integer, List<HYDoctor.Doctor>> {

		public LoadLocalDoctorTask() {
			super();
		}

		@Override
		protected List<HYDoctor.Doctor> doInBackground(Void... params) {

			List<HYDoctor.Doctor> doctors = new ArrayList<HYDoctor.Doctor>();
			// Each row's "doctor" column holds one serialized HYDoctor.Doctor.
			// getColumnIndexOrThrow throws if the query has no such column.
			Cursor cursor = operateImpl.select(SQLOperateImpl.SELECT_DOCTOR_SQL, null);
			while (cursor != null && cursor.moveToNext()) {
				byte[] doctorByte = cursor.getBlob(cursor.getColumnIndexOrThrow("doctor"));
				try {
					HYDoctor.Doctor doctor = HYDoctor.Doctor.parseFrom(doctorByte);
					doctors.add(doctor);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					// Parsing stops at the first bad blob. The cursor is closed and only the
					// doctors parsed before it are returned.
					if (cursor != null) {
						cursor.close();
					}
					return doctors;
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			return doctors;
		}

		@Override
		protected void onPostExecute(List<HYDoctor.Doctor> result) {
			// Runs on the UI thread and replaces the list contents with the rows read from the
			// database.
			LogUtils.e("=-=-=-=-=-=:" + result.size());
			listDoctor.clear();
			listDoctor.addAll(result);
			doctorAdapter.notifyDataSetChanged();
		}
	}

}
