/*
 * Shows the user's own questions in a pull-to-refresh list, first from the local database and then
 * from the server. onCreate starts a LoadThread that parses stored question blobs into
 * questionContainer and posts UPDATE to updateHandler. The handler copies them into questionList,
 * the list the adapter renders, and then starts a pull refresh. Refresh pulls, load-more pulls and
 * the "action.my.question" broadcast all reach loadQuestionFromServer, whose success callback
 * replaces questionList with the session cache's myQuestionList. refreshQuestions then toggles the
 * empty-state header and load-more to match the list.
 */
package com.j1.healthcare.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.QuesAnswerAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYQuestion.SingleQuestion;
import com.j1.wireless.sender.HYQuestionSender;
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

public class MyQuestionListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.et_search)
	private EditText searchEt;
	@ViewInject(R.id.lv_question)
	private PullUpDownListView questionLv;
	/**
	 * Created in initQuestionLayout over questionList; refreshQuestions notifies it after each
	 * change to that list.
	 */
	private QuesAnswerAdapter quesAdapter;
	@ViewInject(R.id.tv_check_other)
	private TextView emptyCheckOther;
	@ViewInject(R.id.bt_action_go)
	private Button emptyActionGo;
	/**
	 * Empty-state layout, added as a non-selectable list header while questionList is empty; its
	 * button and link are wired in onCreate.
	 */
	private View emptyView;
	private Context mContext;
	/**
	 * The list on screen, touched only on the main thread by the handler and the server callback.
	 */
	private ArrayList<SingleQuestion> questionList;
	/**
	 * Filled by LoadThread off the main thread and copied into questionList only when the UPDATE
	 * message is handled.
	 */
	private ArrayList<SingleQuestion> questionContainer;
	private SQLOperateImpl sqlOperation;

	/**
	 * Message code LoadThread posts once it has finished reading the database.
	 */
	private final int UPDATE = 0x01;
	private final int LOAD_DB = 0x02;
	/**
	 * Stays -1 unless a session is logged in at onCreate, and is sent to the server as it is.
	 */
	private int userId = -1;

	/**
	 * Shared by the title bar and the empty view. Back finishes. Both question buttons open
	 * QuickQuestionActivity, but only the empty view's button also closes this screen. The
	 * check-other link opens QuestionAnswerActivity with needback set to true and closes this
	 * screen.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.ib_back:
				MyQuestionListActivity.this.finish();
				break;
			case R.id.bt_ab_confirm:
				intent = new Intent(mContext, QuickQuestionActivity.class);
				startActivity(intent);
				break;
			case R.id.bt_action_go:
				intent = new Intent(mContext, QuickQuestionActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.tv_check_other:
				intent = new Intent(mContext, QuestionAnswerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("needback", true);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views, which LoadThread may not.
	 */
	private Handler updateHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE:
				questionList.clear();
				questionList.addAll(questionContainer);
				refreshQuestions();
				// the server's questions follow the cached ones, so a late cache never covers them
				questionLv.startPullRefresh();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy; the broadcast reloads through
	 * onRefresh, which also empties the cached list first.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.my.question")) {
				LogUtils.d("receive broadcast!");
				onRefresh();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sqlOperation = new SQLOperateImpl(mContext);
		questionList = new ArrayList<SingleQuestion>();
		questionContainer = new ArrayList<SingleQuestion>();
		// Inflated before setContentView and injected on its own, so emptyCheckOther and
		// emptyActionGo bind to the views inside this layout.
		emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_view, null);
		ViewUtils.inject(this, emptyView);
		emptyCheckOther.setVisibility(View.VISIBLE);
		emptyActionGo.setVisibility(View.VISIBLE);
		emptyActionGo.setText("快速提问");
		emptyActionGo.setOnClickListener(clickListener);
		emptyCheckOther.setOnClickListener(clickListener);
		// Read once here, so a login made later is not picked up by this screen.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			userId = HYUserSessionCacheBean.shareInstance().user.getId();
		}
		setContentView(R.layout.activity_question_answer);
		ViewUtils.inject(this);
		initTitleLayout();
		initQuestionLayout();
		// Runs after the adapter exists, because the UPDATE message it ends with calls
		// refreshQuestions and notifies the adapter.
		loadQuestionFromDb();
		// The keyboard starts hidden, and the window shrinks to fit when it appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		myQuestionSuccessReceiver();
	}

	private void initTitleLayout() {
		titleBar.setTitle(R.string.my_ques_list);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
	}

	private void initQuestionLayout() {
		questionLv.setPullLoadEnable(true);
		questionLv.setPullRefreshEnable(true);
		questionLv.setListViewListener(this);
		quesAdapter = new QuesAnswerAdapter(mContext, questionList);
		questionLv.setAdapter(quesAdapter);
	}

	/**
	 * With an empty list and fewer than two headers, the empty view is added; a second empty
	 * refresh sees at least two headers and does not stack it again. A list shorter than
	 * Constants.PAGE_SIZE turns load-more off, and one of that size or more turns it on.
	 */
	private void refreshQuestions() {
		if (questionList != null && questionList.size() > 0) {
			questionLv.removeHeaderView(emptyView);
		} else {
			if (questionLv.getHeaderViewsCount() < 2) {
				questionLv.addHeaderView(emptyView, null, false);
			}
		}
		if (questionList.size() >= Constants.PAGE_SIZE) {
			questionLv.setPullLoadEnable(true);
		} else {
			questionLv.setPullLoadEnable(false);
		}
		quesAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the same request as a refresh but keeps the session's myQuestionList.
	 */
	@Override
	public void onLoadMore() {
		LogUtils.v("onLoadMore");
		loadQuestionFromServer();
		onLoad();
	}

	@Override
	public void onRefresh() {
		LogUtils.v("onRefresh");
		// Empties the shared myQuestionList before the request; success copies whatever that list
		// holds when the reply arrives.
		HYUserSessionCacheBean.shareInstance().myQuestionList.clear();
		loadQuestionFromServer();
		onLoad();
	}

	/**
	 * Called right after the request is handed to HYSenderManager, so the indicators stop without
	 * waiting for the callbacks.
	 */
	private void onLoad() {
		questionLv.stopRefresh();
		questionLv.stopLoadMore();
		questionLv.setRefreshTime("刚刚");
	}

	private void myQuestionSuccessReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.my.question");
		registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	/**
	 * Bound by xUtils through ViewUtils.inject(this). Header rows give null from
	 * getItemAtPosition, for example the empty view added with null data, so the null check skips
	 * them.
	 */
	@OnItemClick(R.id.lv_question)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SingleQuestion question = (SingleQuestion) parent.getItemAtPosition(position);
		if (question != null) {
			Intent intent = new Intent(mContext, QuestionDetailActivity.class);
			Bundle bundle = new Bundle();
			// Passes both the id and the whole parsed question to QuestionDetailActivity.
			bundle.putString("questionId", question.getId());
			bundle.putSerializable("singlequestion", question);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void loadQuestionFromServer() {
		// With isShowError false, a failure is only logged and turns load-more off, leaving the
		// current rows on screen.
		HYSenderResultModel resultModel = HYQuestionSender.senderMyQues(HYUserSessionCacheBean.shareInstance(), userId, null);
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.v("Load all question success !");
				questionList.clear();
				questionList.addAll(HYUserSessionCacheBean.shareInstance().myQuestionList);
				refreshQuestions();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load all question fail,fail info = " + responseModel.errorInfo);
				questionLv.setPullLoadEnable(false);
			}
		}, mContext);
	}

	/**
	 * 从数据库获取我的提问的列表
	 */
	private void loadQuestionFromDb() {
		LoadThread loadThread = new LoadThread();
		loadThread.start();
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshBroadcastReceiver);
	};

	/**
	 * Reads every stored question off the main thread and reports back only through updateHandler.
	 */
	private class LoadThread extends Thread {

		@Override
		public void run() {
			// Cleared first, so a second load does not duplicate earlier rows.
			questionContainer.clear();
			Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_MYQUESTION_SQL, null);
			while (cursor != null && cursor.moveToNext()) {
				// Throws if the query result has no "question" column; each row's blob is a
				// serialized SingleQuestion.
				byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("question"));
				SingleQuestion question;
				try {
					question = SingleQuestion.parseFrom(data);
					questionContainer.add(question);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					if (cursor != null) {
						cursor.close();
					}
					// the closed cursor ends the reading; the questions read so far are shown
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// Sent even when nothing was read, so the handler still shows the empty view and
			// starts the server refresh.
			Message msg = new Message();
			msg.what = UPDATE;
			updateHandler.sendMessage(msg);
			LogUtils.d("Load data from db finish !");
		}
	}
}
