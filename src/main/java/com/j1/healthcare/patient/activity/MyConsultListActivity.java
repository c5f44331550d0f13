/*
 * Lists the logged-in user's consult sessions from the local database and opens a chat after a
 * server verify call when a row is tapped. The database is read on a worker thread, and the result
 * is handed to the main thread through a Handler. onCreate builds the layout and registers a
 * broadcast receiver only for a logged-in user. onResume reloads the list unless a broadcast has
 * already started a reload, which the broadcast records in isReceiverBroad. sessionList and
 * readFlags are shared with LobbyAdapter by reference, so they are cleared and refilled in place
 * and are assigned only in onCreate.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.LobbyAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYHome;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

public class MyConsultListActivity extends BaseActivity implements
		PullUpDownListView.IListViewListener {

	@ViewInject(R.id.lv_my_consult)
	private PullUpDownListView consultListView;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.et_search)
	private EditText searchEt;

	/**
	 * The what value that the loader thread posts and updateHandler switches on.
	 */
	private final int UPDATE = 1;
	private final int LOAD_DB = 2;

	private LobbyAdapter lobbyAdapter;

	/**
	 * Kept index-aligned with readFlags: both are filled pair by pair on the worker thread and
	 * cleared and refilled together on the main thread.
	 */
	private ArrayList<HYHome.HomeSession> sessionList;
	private ArrayList<Boolean> readFlags;

	private Context mContext;
	private SQLOperateImpl sqlOperation;

	/**
	 * Set by the broadcast receiver so that onResume skips its reload while a broadcast-triggered
	 * load is pending. It is cleared in onPause and when a load result is applied.
	 */
	private boolean isReceiverBroad = false;

	private View headerView;

	private View.OnClickListener clickListener = new View.OnClickListener() {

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

		mContext = this;
		sessionList = new ArrayList<HYHome.HomeSession>();
		readFlags = new ArrayList<Boolean>();
		sqlOperation = new SQLOperateImpl(mContext);

		// Without a login only a toast is shown. The layout, view injection and receiver
		// registration all happen in the else branch.
		if (!HYUserSessionCacheBean.shareInstance().isLogin()) {

			Toast.makeText(mContext, R.string.no_login, Toast.LENGTH_LONG)
					.show();

		} else {

			setContentView(R.layout.activity_my_consult);
			ViewUtils.inject(this);

			initTitleLayout();
			initQuestionLayout();

			// 使输入法不弹出
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.j1.healthcare.patient.HomePageActivity.updatehomesession");
			registerReceiver(updateReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isReceiverBroad) {
			loadChatAndConsultFromDb();
		}
	}

	private void initTitleLayout() {
		titleBar.setTitle(R.string.my_consult_list);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
	}

	/**
	 * The adapter is given the same list objects that updateHandler later refills, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private void initQuestionLayout() {

		consultListView.setPullLoadEnable(false);
		consultListView.setPullRefreshEnable(false);
		consultListView.setListViewListener(this);
		consultListView.startPullRefresh();

		sessionList.clear();
		readFlags.clear();
		lobbyAdapter = new LobbyAdapter(mContext, sessionList, readFlags);
		consultListView.setAdapter(lobbyAdapter);

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onRefresh() {
		LogUtils.v("onRefresh");
		onLoad();
	}

	/**
	 * Stops the refresh and load-more indicators at once. Nothing is fetched here, because
	 * sessions come only from the database load.
	 */
	private void onLoad() {
		consultListView.stopRefresh();
		consultListView.stopLoadMore();
		consultListView.setRefreshTime("刚刚");
	}

	@OnItemClick(R.id.lv_my_consult)
	private void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Taps are ignored while no sessions are loaded, when the list may hold only the
		// non-selectable empty header.
		if (sessionList != null && sessionList.size() > 0) {
			final HYHome.HomeSession session = (HYHome.HomeSession) adapter
					.getItemAtPosition(position);
			sendChatVerify(session);
		}
	}

	private void sendChatVerify(final HYHome.HomeSession session) {
		// getToId returns -1 for a null, reserved or malformed msgId, and in that case no request
		// is sent.
		final int doctorId = getToId(session.getMsgId());
		if (doctorId >= 0) {
			final HYGetOrderIdCacheBean orderCacheBean = new HYGetOrderIdCacheBean();

			// The bean passed to chatVerify is the same instance whose orderId the success
			// callback forwards to the chat screen.
			HYSenderResultModel resultModel = HYChatSender.chatVerify(
					orderCacheBean, HYUserSessionCacheBean.shareInstance().user
							.getId(), doctorId);
			resultModel.isShowLoadding = true;

			HYSenderManager.senderService(resultModel,
					new HYViewSenderCallback() {

						@Override
						public void success(HYResponseModel responseModel) {
							LogUtils.v("Lobby Chat verify success !");
							Intent intent = new Intent();
							intent.setClass(mContext, ChattingActivity.class);

							Bundle bundle = new Bundle();
							bundle.putString("msgid", session.getMsgId());
							bundle.putString("title", session.getTitle());
							bundle.putInt("orderid", orderCacheBean.orderId);
							bundle.putString("iconurl", session.getIconUrl());

							intent.putExtras(bundle);
							startActivity(intent);
						}

						@Override
						public void failure(HYResponseModel responseModel) {
							Toast.makeText(mContext, responseModel.errorInfo,
									Toast.LENGTH_LONG).show();
						}
					}, mContext);
		}
	}

	/**
	 * Splits msgId on underscores and returns the last numeric part that differs from the current
	 * user's id. For example, with user id 12, "12_34" gives 34 and "12_12" gives -1. "12_x" also
	 * gives -1, because any empty or non-numeric part aborts at once. "1" or null gives -1 without
	 * parsing.
	 */
	private int getToId(final String msgId) {
		int toId = -1;

		if (msgId != null && !msgId.equals("1")) {

			String[] id = msgId.split("_");
			for (int i = 0; i < id.length; i++) {
				String idTmp = id[i].trim();
				if (idTmp.length() == 0 || !StringUtils.isNumericString(idTmp)) {
					return -1;
				}
				// Parts equal to the current user's id are skipped. When several other ids appear,
				// the last one wins.
				if (Integer.valueOf(id[i]) != HYUserSessionCacheBean
						.shareInstance().user.getId()) {
					toId = Integer.valueOf(id[i]);
				}
			}
		}
		return toId;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isReceiverBroad = false;
	}

	/**
	 * Each call starts a new thread, so a resume and a broadcast close together can run two loads.
	 * Each load posts its own UPDATE, and the one that arrives later replaces the lists.
	 */
	private void loadChatAndConsultFromDb() {
		LoadChatAndConsultThread thread = new LoadChatAndConsultThread();
		thread.start();
	}

	/***************************** Database Thread ************************************************/
	private class LoadChatAndConsultThread extends Thread {

		/**
		 * Per-thread containers, so the worker never writes to the lists the adapter reads. The
		 * main thread copies them in when it handles UPDATE.
		 */
		private ArrayList<HYHome.HomeSession> chatSessionContainer;
		private ArrayList<Boolean> flagContainer;

		public LoadChatAndConsultThread() {
			chatSessionContainer = new ArrayList<HYHome.HomeSession>();
			flagContainer = new ArrayList<Boolean>();
			chatSessionContainer.clear();
			flagContainer.clear();
		}

		@Override
		public void run() {
			// Type 1 is the only type this screen loads. It is bound as the first argument of the
			// select, with the user id as the second.
			addChatAndConsultSession(1);
			Bundle bundle = new Bundle();
			bundle.putSerializable("session", chatSessionContainer);
			bundle.putSerializable("flag", flagContainer);
			Message msgMessage = new Message();
			msgMessage.what = UPDATE;
			msgMessage.setData(bundle);
			// The lists go to the main thread, so the adapter's lists change only there. A parse
			// failure also reaches this point, so the rows read before the bad blob are still
			// shown.
			updateHandler.sendMessage(msgMessage);
		}

		private void addChatAndConsultSession(int seleType) {
			HYHome.HomeSession homeSession = null;
			Cursor cursor = null;

			// Stays -1 when no user is cached, and the query is still run with -1 as the user
			// argument.
			int userId = -1;

			if (HYUserSessionCacheBean.shareInstance().user != null) {
				userId = HYUserSessionCacheBean.shareInstance().user.getId();
			}

			cursor = sqlOperation
					.select(SQLOperateImpl.SELECT_HOME_WITH_TYPE_USER_SQL,
							new String[] { String.valueOf(seleType),
									String.valueOf(userId) });

			while (cursor != null && cursor.moveToNext()) {
				byte[] homeByte = cursor
						.getBlob(cursor.getColumnIndexOrThrow("homesession"));
				// True here means the is_read column held 0; any other value gives false.
				boolean flag = (cursor.getInt(cursor
						.getColumnIndexOrThrow("is_read")) == 0) ? true : false;
				try {

					homeSession = HYHome.HomeSession.parseFrom(homeByte);
					chatSessionContainer.add(homeSession);
					flagContainer.add(flag);

				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/***************************** Handler ********************************************************/
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				Bundle bundle = msg.getData();
				if (bundle != null) {

					sessionList.clear();
					readFlags.clear();
					// The casts hold because run() stores ArrayList instances under both keys.
					sessionList.addAll((ArrayList<HYHome.HomeSession>) bundle
							.getSerializable("session"));
					readFlags.addAll(((ArrayList<Boolean>) bundle
							.getSerializable("flag")));

					LogUtils.v("sessionList size= " + sessionList.size());
					// One empty view for the screen, so that the one added is the one removed.
					if (headerView == null) {
						headerView = LayoutInflater.from(mContext).inflate(
								R.layout.empty_data_view, null);
					}
					TextView emptyTv = (TextView) headerView
							.findViewById(R.id.tv_empty);
					emptyTv.setText("您还没有咨询过医生");
					Button actionGo = (Button) headerView
							.findViewById(R.id.bt_action_go);
					actionGo.setVisibility(View.VISIBLE);
					actionGo.setText("快速咨询");
					// The listener is set again on every update. It opens the doctor list with a
					// back button and then closes this screen.
					actionGo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, DoctorActivity.class);
							intent.putExtra("showBackButton", true);
							startActivity(intent);
							finish();
						}
					});
					TextView checkOtherTv = (TextView) headerView
							.findViewById(R.id.tv_check_other);
					checkOtherTv.setVisibility(View.GONE);

					// When there are rows, the empty header is removed and the adapter notified.
					// When there are none, the header is added as non-selectable, but only while
					// the list reports fewer than two headers.
					if (sessionList != null && sessionList.size() > 0) {
						consultListView.removeHeaderView(headerView);
						lobbyAdapter.notifyDataSetChanged();

					} else {
						if (consultListView != null
								&& consultListView.getHeaderViewsCount() < 2) {
							consultListView.addHeaderView(headerView, null,
									false);
						}
					}
					// Clearing the flag here lets the next onResume reload again.
					isReceiverBroad = false;
				}
				break;
			}
		}
	};

	/***************************** Broadcast ******************************************************/
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.j1.healthcare.patient.HomePageActivity.updatehomesession"
					.equals(action)) {
				// Set before loading, so onResume does not start a second load until this result
				// is applied or the screen pauses.
				isReceiverBroad = true;
				loadChatAndConsultFromDb();
			}
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(updateReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver is only registered when the user was logged in
		}
	}
}
