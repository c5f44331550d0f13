/*
 * Shows the user's doctors. onCreate first fills the list from the local database in an AsyncTask.
 * A pull to refresh then requests the list from the server and, on success, copies the session
 * cache's myDoctorList. listDoctor is the list the adapter was built with, so both paths clear and
 * refill it in place and then notify the adapter. emptyView is added as a header only by the
 * server callbacks and is removed whenever doctors are present. Tapping a doctor opens the profile
 * screen with that doctor as a serializable extra.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.MyDoctorAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYDoctorSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

public class MyDoctorActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

	// controller and context
	private Intent intent;
	private Context mContext;

	// views
	@ViewInject(R.id.lv_doctor)
	private PullUpDownListView listView;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	private View emptyView;
	// data
	private List<HYDoctor.Doctor> listDoctor;
	private MyDoctorAdapter myDoctorAdapter;
	private SQLOperateImpl operateImpl;

	// listener
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_doctor);
		ViewUtils.inject(this);
		mContext = this;
		// setValue must run before the adapter is built, because it creates listDoctor and
		// emptyView.
		setValue();
		myDoctorAdapter = new MyDoctorAdapter(this, listDoctor);
		listView.setAdapter(myDoctorAdapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.startPullRefresh();
		loadLocalDoctor();
	}

	private void setValue() {
		titleBar.setTitle("我的医生");
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		listDoctor = new ArrayList<HYDoctor.Doctor>();
		operateImpl = new SQLOperateImpl(mContext);
		emptyView = LayoutInflater.from(mContext).inflate(
				R.layout.my_doctor_empty_view, null);
	}

	@OnItemClick(R.id.lv_doctor)
	private void listItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// A tap on emptyView resolves to null, because it was added with null data, and is
		// ignored.
		HYDoctor.Doctor doctor = (HYDoctor.Doctor) adapter.getItemAtPosition(position);
		if (doctor != null) {
			intent = new Intent(mContext, DoctorProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("doctor", doctor);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Emptying the shared cache list first means success copies an empty list unless the
		// request refills it.
		HYUserSessionCacheBean.shareInstance().myDoctorList.clear();
		loadDoctor();
		// onLoad runs right after the request is sent, so the refresh indicator stops before the
		// reply arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		loadDoctor();
		onLoad();
	}

	private void loadDoctor() {
		// A missing user or an id of 0 or less skips the request and only shows an error toast.
		if (HYUserSessionCacheBean.shareInstance().user != null
				&& HYUserSessionCacheBean.shareInstance().user.getId() > 0) {
			HYSenderResultModel resultModel = HYDoctorSender.SenderPrivateDoc(
					HYUserSessionCacheBean.shareInstance(),
					String.valueOf(HYUserSessionCacheBean.shareInstance().user
							.getId()));
			HYSenderManager.senderService(resultModel,
					new HYViewSenderCallback() {
						@Override
						public void success(HYResponseModel responseModel) {
							listDoctor.clear();
							listDoctor
									.addAll(HYUserSessionCacheBean
											.shareInstance().myDoctorList);
							myDoctorAdapter.notifyDataSetChanged();
							// A non-empty result enables pull-load and removes emptyView. An empty one
							// adds emptyView unless two headers are already present.
							if (listDoctor != null && listDoctor.size() > 0) {
								listView.setPullLoadEnable(true);
								listView.removeHeaderView(emptyView);
							} else {
								if (listDoctor.size() > 0) {
									listView.removeHeaderView(emptyView);
								} else {
									if (listView.getHeaderViewsCount() < 2) {
										listView.addHeaderView(emptyView, null,
												false);
									}
								}
							}
						}

						@Override
						public void failure(HYResponseModel responseModel) {
							// Failure disables pull-load. It shows emptyView only when no doctors
							// are held and fewer than two headers exist, and removes it otherwise.
							listView.setPullLoadEnable(false);
							if (listDoctor.size() < 1
									&& listView.getHeaderViewsCount() < 2) {
								listView.addHeaderView(emptyView);
							} else {
								listView.removeHeaderView(emptyView);
							}
						}
					}, MyDoctorActivity.this);
		} else {
			Toast.makeText(mContext, "用户信息出现错误！", Toast.LENGTH_LONG).show();
		}
	}

	/** load doctor from local **/
	private void loadLocalDoctor() {
		LoadLocalDoctorTask doctorTask = new LoadLocalDoctorTask();
		doctorTask.execute();
	}

	/**
	 * Runs the query and parsing off the main thread. onPostExecute applies the result on the main
	 * thread, where the adapter's list may be changed.
	 */
	class LoadLocalDoctorTask extends AsyncTask<Void, Integer, List<HYDoctor.Doctor>> {

		@Override
		protected List<HYDoctor.Doctor> doInBackground(Void... params) {
			List<HYDoctor.Doctor> list = new ArrayList<HYDoctor.Doctor>();
			Cursor cursor = operateImpl.select(
					SQLOperateImpl.SELECT_MYDOCTOR_SQL, null);
			// A blob that fails to parse ends the scan, and the doctors parsed before it are still
			// returned.
			while (cursor != null && cursor.moveToNext()) {
				cursor.getInt(cursor.getColumnIndexOrThrow("doctor_id"));
				byte[] doctorByte = cursor.getBlob(cursor
						.getColumnIndexOrThrow("doctor"));
				try {
					HYDoctor.Doctor doctor = HYDoctor.Doctor.parseFrom(doctorByte);
					list.add(doctor);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					if (cursor != null) {
						cursor.close();
					}
					return list;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<HYDoctor.Doctor> result) {
			LogUtils.e("=-=-=-=-=-=:" + String.valueOf(result.size()));
			listDoctor.clear();
			listDoctor.addAll(result);
			// Only removes emptyView and never adds it. An empty local result therefore shows no
			// empty state until a server load finishes empty or fails.
			if (listDoctor.size() > 0) {
				listView.removeHeaderView(emptyView);
			}
			myDoctorAdapter.notifyDataSetChanged();
		}
	}

}
