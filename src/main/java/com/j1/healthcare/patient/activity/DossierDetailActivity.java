/*
 * Shows the treatment courses recorded for one illness and lets the user add a course or mark the
 * illness as recovered. Courses cached in the local database load on a background task first, and
 * once shown the list starts a pull refresh. That refresh fetches the courses from the server and
 * replaces the list only when the server returns at least one. An "action.add.new.course"
 * broadcast triggers the same refresh; its receiver is registered in onCreate and unregistered in
 * onDestroy. Marking recovery takes an end date from a date-picker dialog, sends the updated
 * illness, broadcasts "action.recovery" and moves to the dossier folder screen.
 */
package com.j1.healthcare.patient.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.DossierDetailAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.DialogUtil;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYDossier;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYSingleIllDetailCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class DossierDetailActivity extends BaseActivity implements
		View.OnClickListener, PullUpDownListView.IListViewListener {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.lv_cases)
	private PullUpDownListView listView;
	@ViewInject(R.id.tv_new_cases)
	private TextView newCases;
	@ViewInject(R.id.tv_new_day)
	private TextView tvNewDay;
	@ViewInject(R.id.tv_new_recovery_time)
	private TextView tvNewRecoveryTime;
	@ViewInject(R.id.tv_recovery)
	private TextView recovery;
	@ViewInject(R.id.ll_recovery)
	private RelativeLayout llRecovery;
	@ViewInject(R.id.ll_new_recovery)
	private LinearLayout newRecovery;
	private View listFooterView;
	private Intent intent;
	private View view;
	private Context mContext;
	/**
	 * Created in setValue and filled by the single-detail request; its singleTreatList is cleared
	 * before each fetch.
	 */
	private HYSingleIllDetailCacheBean cacheBean;
	private SQLOperateImpl operateImpl;
	/**
	 * Backs the adapter, so it is cleared and refilled in place rather than reassigned; a new list
	 * would leave the adapter showing the old one.
	 */
	private List<HYDossier.SingleTreatment> treatments;
	private DossierDetailAdapter adapter;
	private Dialog dialog;
	/**
	 * Stays -1 without extras. With extras but no "id" key, getInt gives 0; either way onRefresh
	 * never contacts the server.
	 */
	private int illId = -1;
	private String illness = "";
	/**
	 * Read from the extras and dereferenced by showRecoveryTime, the dialog's OK branch and
	 * dossierRecovery, so recovery features require it.
	 */
	private HYDossier.SingleIll singleIll;
	private TimeDialog timeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dossier_detail);
		ViewUtils.inject(this);
		setValue();
		// Must follow setValue, which is where cacheBean is created.
		cacheBean.singleTreatList.clear();
		// Registered before the local load, so a new-course broadcast arriving during the load
		// still triggers a refresh.
		addNewCourseSuccessReceiver();
		loadLocalDossier();
	}

	private void setValue() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			illId = bundle.getInt("id");
			illness = bundle.getString("illness");
			singleIll = (HYDossier.SingleIll) bundle.getSerializable("singleIll");
		}
		titleBar.setTitle(illness);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
		mContext = this;
		cacheBean = new HYSingleIllDetailCacheBean();
		operateImpl = new SQLOperateImpl(mContext);
		treatments = new ArrayList<HYDossier.SingleTreatment>();
		adapter = new DossierDetailAdapter(this, treatments);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listFooterView = layoutInflater.inflate(R.layout.dossier_footer_view,
				null);
		// A second injection pass binds annotated fields and @OnClick handlers to views inside the
		// inflated footer.
		ViewUtils.inject(this, listFooterView);
		listView.addFooterView(listFooterView);
		// Only pull-to-refresh is enabled, and onLoadMore has no body.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.setAdapter(adapter);
		// For the illness whose id equals Constants.CASE_ID, both the new-recovery entry and the
		// recovery summary are hidden. Any other illness shows the new-recovery entry.
		if (Constants.CASE_ID == illId) {
			newRecovery.setVisibility(View.GONE);
			llRecovery.setVisibility(View.GONE);
		} else {
			newRecovery.setVisibility(View.VISIBLE);
		}
	}

	private void addNewCourseSuccessReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.add.new.course");
		registerReceiver(mRefreshBroadcastReceiver, filter);
	}

	private void getIllDetailFromServer(int dossierId) {
		HYSenderResultModel resultModel = HYDossierSender.senderSingleDetail(
				cacheBean, dossierId);
		HYSenderManager.senderService(resultModel,
				new HYViewSenderCallback() {
					@Override
					public void success(HYResponseModel responseModel) {
						LogUtils.v("Load dossier detail success !");
						LogUtils.d("singleTreatList size = "
								+ cacheBean.singleTreatList.size());
						// An empty server result keeps the locally cached courses on screen. The
						// recovery summary is updated only when courses arrive.
						if (cacheBean.singleTreatList != null
								&& cacheBean.singleTreatList.size() > 0) {
							treatments.clear();
							treatments.addAll(cacheBean.singleTreatList);
							showRecoveryTime();
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(HYResponseModel responseModel) {
						LogUtils.d("Load ill detail is failed, error info = "
								+ responseModel.errorInfo);
					}

				}, mContext);
	}

	@OnClick({ R.id.tv_new_cases, R.id.tv_recovery })
	private void textClick(View v) {
		switch (v.getId()) {
		case R.id.tv_new_cases:
			intent = new Intent(this, AddNewCourseActivity.class);
			// Without a known illness id, AddNewCourseActivity is started with no extras.
			if (-1 != illId) {
				Bundle bundle = new Bundle();
				bundle.putInt("illId", illId);
				bundle.putSerializable("singleIll", singleIll);
				intent.putExtras(bundle);
			}
			startActivity(intent);
			break;
		case R.id.tv_recovery:
			// Each tap inflates a fresh dialog view and holder. The activity itself listens to the
			// dialog's two buttons through onClick below.
			view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
			timeDialog = new TimeDialog();
			ViewUtils.inject(timeDialog, view);
			timeDialog.cancel.setOnClickListener(this);
			timeDialog.ok.setOnClickListener(this);
			dialog = DialogUtil.getCustomDialog(this, view, R.style.MyDialog);
			dialog.show();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_cancel:
			dialog.dismiss();
			break;
		case R.id.dialog_button_ok:
			// DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so month
			// index 2, day 5 gives "...-3-5".
			String endTime = timeDialog.time.getYear() + "-"
					+ (timeDialog.time.getMonth() + 1) + "-"
					+ timeDialog.time.getDayOfMonth();
			// The end date must come strictly after the illness start date; an equal or earlier
			// date only shows a warning. The dialog closes in both cases.
			if (DateFormatUtils.timeDifference(singleIll.getStartDate(),
					endTime) > 0) {
				dossierRecovery(endTime);
			} else {
				Toast.makeText(mContext, "您选择的时间有误，比就诊时间早了", Toast.LENGTH_SHORT)
						.show();
			}
			dialog.dismiss();
			break;
		}
	}

	private void dossierRecovery(String endTime) {
		LogUtils.e("singleIll.getId():" +singleIll.getId());
		// The builder starts as a copy of every field of the current illness; only the end date
		// actually changes.
		HYDossier.SingleIll.Builder builder = HYDossier.SingleIll.newBuilder(singleIll);
		builder.setStartDate(singleIll.getStartDate());
		builder.setEndDate(endTime);
		HYSenderResultModel resultModel = HYDossierSender
				.senderUpdateIll(builder.build());
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				// On success, other screens are told about the recovery, the folder screen is
				// opened and this screen finishes. A failure is only logged and the dialog is
				// already gone.
				sendRecoveryBroadcast();
				LogUtils.d("responseModel = " + responseModel.isSuccess);
				intent = new Intent(mContext, DossierFolderActivity.class);
				startActivity(intent);
				finish();
			}
			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load ill detail is failed, error info = "
						+ responseModel.errorInfo);
			}
			
		}, mContext);
	}

	private void sendRecoveryBroadcast() {
		Intent intentBroadcastFresh = new Intent();
		intentBroadcastFresh.setAction("action.recovery");
		sendBroadcast(intentBroadcastFresh);
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.add.new.course")) {
				LogUtils.e("receive broadcase!");
				onRefresh();
			}
		}
	};

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Cleared before each request so the bean's list starts empty for the response.
		cacheBean.singleTreatList.clear();
		// Ids of 0 or below, including the -1 default, skip the server.
		if (illId > 0) {
			getIllDetailFromServer(illId);
		}
		// Stops the refresh indicator right after the request is dispatched, not when its response
		// arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ib_back:
				DossierDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	private void loadLocalDossier() {
		LoadLocalDossierTask dossierTask = new LoadLocalDossierTask();
		dossierTask.execute();
	}

	class LoadLocalDossierTask extends
			AsyncTask<Void, Integer, List<HYDossier.SingleTreatment>> {

		public LoadLocalDossierTask() {
		}

		@Override
		protected List<HYDossier.SingleTreatment> doInBackground(Void... params) {
			List<HYDossier.SingleTreatment> treatments = new ArrayList<HYDossier.SingleTreatment>();
			// Rows are selected by the illness id; each row's "treatment" blob holds one
			// serialized SingleTreatment.
			String[] selectionArgs = { String.valueOf(illId) };
			Cursor cursor = operateImpl.select(
					SQLOperateImpl.SELECT_TREATMENT_WHERE_ID_SQL,
					selectionArgs);
			while (cursor != null && cursor.moveToNext()) {
				byte[] illByte = cursor.getBlob(cursor
						.getColumnIndexOrThrow("treatment"));
				try {
					HYDossier.SingleTreatment treatment = HYDossier.SingleTreatment
							.parseFrom(illByte);
					treatments.add(treatment);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return treatments;
		}

		@Override
		protected void onPostExecute(List<HYDossier.SingleTreatment> result) {
			// Runs on the UI thread, so the shared list and adapter are updated here rather than
			// in doInBackground.
			DossierDetailActivity.this.treatments.clear();
			DossierDetailActivity.this.treatments.addAll(result);
			DossierDetailActivity.this.adapter.notifyDataSetChanged();
			// the server's courses follow the cached ones, so a late cache never covers them
			DossierDetailActivity.this.listView.startPullRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver must not outlive the activity.
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
	
	private void showRecoveryTime() {
		String timeEnd = singleIll.getEndDate();
		String timeStart = singleIll.getStartDate();
		// Summary shown only when the illness has a non-empty end date. Then the new-recovery
		// entry is hidden, and if timeDifference gives 12 the label reads "治疗:12天".
		if (timeEnd != null && !"".equals(timeEnd)) {
			llRecovery.setVisibility(View.VISIBLE);
			newRecovery.setVisibility(View.GONE);
			tvNewRecoveryTime.setText("康复时间:"
					+ DateFormatUtils.dateFormatYYMMDD(timeEnd));
			long days = DateFormatUtils.timeDifference(timeStart, timeEnd);
			tvNewDay.setText("治疗:" + days + "天");
		}
	}

	/**
	 * Holder filled by ViewUtils.inject from each inflated dialog view; onClick reads its date
	 * picker when OK is pressed.
	 */
	public class TimeDialog {
		@ViewInject(R.id.dialog_button_cancel)
		private Button cancel;
		@ViewInject(R.id.dialog_button_ok)
		private Button ok;
		@ViewInject(R.id.dp_time)
		private DatePicker time;
	}
}
