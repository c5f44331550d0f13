/*
 * Shows NewsByDay records in a pull-to-refresh list, first from rows stored in the local database
 * and then from the server's reply. onCreate sets the fields, starts LoadLocalNewsTask, builds the
 * adapter over newsByDays and starts a pull refresh. The task's onPostExecute and loadNews's
 * success callback each clear newsByDays, refill it and notify the adapter. Load-more is disabled,
 * so onLoadMore does nothing.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.NewsListAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.healthcare.patient.view.PullUpDownListView.IListViewListener;
import com.j1.pb.model.HYHome.NewsByDay;
import com.j1.wireless.sender.HYHomeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYNewsCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivity extends BaseActivity implements IListViewListener{

	private Context mContext;

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.lv_news)
	private PullUpDownListView listView;

	private Intent intent;
	private SQLOperateImpl operateImpl;
	/**
	 * The one list the adapter shows; both loaders replace its contents on the main thread.
	 */
	private List<NewsByDay> newsByDays;
	/**
	 * A fresh bean per screen that the request fills; success reads its news list.
	 */
	private HYNewsCacheBean newsCacheBean;
	private NewsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);
		ViewUtils.inject(this);
		setValue();
		// The adapter is created after execute, yet onPostExecute runs on the main thread only
		// after onCreate returns, so the adapter exists when it is used.
		loadLocalNews();
		adapter = new NewsListAdapter(mContext, newsByDays);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.startPullRefresh();
		listView.setAdapter(adapter);
	}

	/**
	 * Must run before loadLocalNews, because the task reads operateImpl and the adapter needs
	 * mContext.
	 */
	private void setValue() {
		mContext = this;
		titleBar.setTitle("健康新闻");
		titleBar.setOnClickListener(clickListener);
		titleBar.setConfirmImage(R.drawable.back_to_hall);
		newsCacheBean = new HYNewsCacheBean();
		newsByDays = new ArrayList<>();
		operateImpl = new SQLOperateImpl(mContext);
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.bt_ab_confirm:
				// Opens HomePageActivity without closing this screen.
				intent = new Intent(mContext, HomePageActivity.class);
				startActivity(intent);
				break;
			}
		}
	};



	/**
	 * Stays empty because setPullLoadEnable(false) in onCreate keeps load-more off.
	 */
	@Override
	public void onLoadMore() {

	}



	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh() {
		// onLoad runs right after the request is queued, so the refresh indicator stops before the
		// reply arrives.
		loadNews();
		onLoad();
	}

	private void loadNews() {
		HYSenderResultModel resultModel = HYHomeSender.senderNews(newsCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override
			public void success(HYResponseModel responseModel) {
				// An empty or missing reply keeps whatever is already listed, such as the stored
				// news.
				if (newsCacheBean.news!=null&&newsCacheBean.news.size()>0) {
					newsByDays.clear();
					newsByDays.addAll(newsCacheBean.news);
					adapter.notifyDataSetChanged();
					// Selecting position size scrolls the list to its end.
					listView.setSelection(newsByDays.size());
					LogUtils.d("获取新闻成功"+String.valueOf(newsByDays));
				}else {
					LogUtils.d("没有数据返回");
				}
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				// Shows the server's error text and leaves the current list unchanged.
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
				LogUtils.d("获取新闻失败");
			}
		}, this);
	}
	private void loadLocalNews() {
		LoadLocalNewsTask newsTask = new LoadLocalNewsTask();
		newsTask.execute();
	}
	/**
	 * Reads stored NewsByDay blobs off the main thread and hands the list to onPostExecute.
	 */
	class LoadLocalNewsTask extends AsyncTask<Void, Integer, List<NewsByDay>>{

		public LoadLocalNewsTask() {
		}

		@Override
		protected List<NewsByDay> doInBackground(Void... params) {
			List<NewsByDay> list= new ArrayList<>();
			Cursor cursor = operateImpl.select(SQLOperateImpl.SELECT_NEWS_ILLNESS_SQL, null);
		    while (cursor != null && cursor.moveToNext()) {
		    	// Each row's "newsbyday" column holds a serialized NewsByDay; a missing column
		    	// throws.
		    	byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("newsbyday"));
		    	try {
		    		NewsByDay newsByDay= NewsByDay.parseFrom(data);
		    		list.add(newsByDay);
		    	} catch (InvalidProtocolBufferException e) {
		    		e.printStackTrace();
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    	    // A parse failure ends the read with the rows parsed so far; if the third row
		    	    // fails, two days are shown.
		    	    return list;
		    	}
		    }
	       if (cursor != null) {
		       	cursor.close();
	       }
		    return list;
		}

		@Override
		protected void onPostExecute(List<NewsByDay> result) {
			LogUtils.e("=-=-=-=-=-=:"+String.valueOf(result.size()));
			// Replaces the list whole rather than merging it with what is already listed.
			newsByDays.clear();
			newsByDays.addAll(result);
			adapter.notifyDataSetChanged();
			listView.setSelection(newsByDays.size());
		}


	}
}
