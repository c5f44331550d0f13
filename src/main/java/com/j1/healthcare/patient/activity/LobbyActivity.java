/*
 * Shows the home lobby: a list of recent home sessions read from a local database on a background
 * thread, plus an advert banner fetched from the server. onCreate builds the list with a header
 * and footer, starts the database load, and posts a delayed HOME_BANNER message. updateHandler
 * runs on the main thread and copies the loaded sessions and read flags into the lists shared with
 * LobbyAdapter. A broadcast for session updates or login triggers a reload through the same
 * handler. Tapping a row opens the screen for its action type and marks it read, and a long press
 * offers deletion from both the database and the lists.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.LobbyAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.AdvertView;
import com.j1.healthcare.patient.view.HorizontalScrollListView;
import com.j1.pb.model.HYHome.HomeBanner;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYHomeSender;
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

/**
 * 家庭医生大厅，列表显示所有服务相关
 * 
 */
public class LobbyActivity extends BaseActivity {

	@ViewInject(R.id.lv_lobby)
	private HorizontalScrollListView lobbyListView;
	@ViewInject(R.id.av_advert)
	private AdvertView advertView;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	private Context mContext;
	private LayoutInflater inflater;

	private ArrayList<HomeBanner> homeBannerList;// 广告Views集合

	/**
	 * sessionList and readFlags are parallel lists in which readFlags at index i is true when
	 * session i is unread. Both are shared with LobbyAdapter, so every add, remove or clear must
	 * touch both lists and then notify the adapter.
	 */
	private ArrayList<HomeSession> sessionList;
	private ArrayList<Boolean> readFlags;

	private LobbyAdapter lobbyAdapter;

	private SQLOperateImpl sqlOperation;

	private View headView;

	private View footView;
	
	/**
	 * Message codes for updateHandler: UPDATE carries a loaded bundle, LOAD starts a new database
	 * read, and HOME_BANNER fetches adverts from the server.
	 */
	private final int UPDATE=0x01;
	private final int LOAD=0x02;
	private final int HOME_BANNER=0x03;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sqlOperation = new SQLOperateImpl(mContext);
		sessionList = new ArrayList<>();
		readFlags = new ArrayList<>();
		homeBannerList = new ArrayList<HomeBanner>();

		setContentView(R.layout.activity_lobby);

		// Injection fills the annotated fields, so it must run after setContentView and before
		// setTitleValue and initLayout use titleBar and lobbyListView.
		ViewUtils.inject(this);

		setTitleValue();

		initLayout();

		// The load runs on a LoadThread, so the adapter starts empty and is filled when the UPDATE
		// message arrives.
		loadHomeSessionFromDb();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The banner request goes through updateHandler after 100 ms, so it runs on the main
		// thread after onCreate has returned.
		Message msgRecommend = new Message();					
		msgRecommend.what = HOME_BANNER;
		updateHandler.sendMessageDelayed(msgRecommend, 100);

		// Both actions lead to the same reload, and the receiver is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.j1.healthcare.patient.HomePageActivity.updatehomesession");
		intentFilter.addAction("action.user.login");
		registerReceiver(receiverHomeSession, intentFilter);
	}

	public void setTitleValue() {
		titleBar.setTitle(R.string.lobby_title);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setBackVisible(View.GONE);
	}

	public void initLayout() {

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		headView = inflater.inflate(R.layout.lobby_head_view, null);

		// A second injection resolves annotated fields against the inflated header view, which is
		// not yet part of the content view at this point.
		ViewUtils.inject(this, headView);

		// Adding the header shifts every list position by one, which is why the click and
		// context-menu handlers subtract 1.
		lobbyListView.addHeaderView(headView);

		sessionList.clear();
		readFlags.clear();
		// The adapter receives these same list instances, so later in-place changes show up after
		// notifyDataSetChanged. Reassigning the fields would leave the adapter holding the old
		// lists.
		lobbyAdapter = new LobbyAdapter(mContext, sessionList, readFlags);
		lobbyAdapter.getBitmapUtils(getApplicationContext());

		footView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.extra_foot_view, null);
		lobbyListView.addFooterView(footView);

		lobbyListView.setFocusableInTouchMode(false);
		lobbyListView.setAdapter(lobbyAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Auto-play starts here and is stopped again in onPause.
		if (advertView != null) {
			advertView.startAutoPlay();
		}
	}

	/**
	 * Context menu item ids: only MENU_DELETE has an action, and MENU_CANCEL falls through to the
	 * default handling.
	 */
	private final int MENU_DELETE = 0;
	private final int MENU_CANCEL = 1;
	/**
	 * Set true when a broadcast queues a reload and cleared once an UPDATE bundle has been
	 * applied.
	 */
	private boolean isReceiverBroadcast = false;//是否收到广播消息

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE, 0, R.string.delete);
		menu.add(0, MENU_CANCEL, 1, R.string.cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position counts the header, so position 1 is sessionList index 0. The header (index
		// -1) and the footer (index equal to size) both return false.
		int cur = info.position - 1;
		if (cur < 0 || sessionList == null || cur > sessionList.size() - 1) {
			return false;
		}
		HomeSession session = sessionList.get(cur);
		switch (item.getItemId()) {
		case MENU_DELETE:
			// The database row is deleted by msg id and action number. The same index is then
			// removed from both parallel lists so they stay aligned.
			sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL,
					new String[] { session.getMsgId(), String.valueOf(session.getAction().getNumber()) });
			sessionList.remove(cur);
			readFlags.remove(cur);
			lobbyAdapter.notifyDataSetChanged();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@OnItemClick(R.id.lv_lobby)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// For example, position 3 maps to index 2. The header gives -1 and the footer gives
		// sessionList.size(), and both are ignored.
		int realPostion = position - 1;
		if (realPostion < 0 || realPostion > sessionList.size() - 1) {
			return;
		}

		HomeSession session = sessionList.get(realPostion);

		if (sessionList == null) {
			return;
		}

		// Action 3 opens even without a login. Any other action for a logged-out user shows a
		// toast and opens LoginActivity without marking the row read.
		if (session.getAction().getNumber() != 3
				&& !HYUserSessionCacheBean.shareInstance().isLogin()) {// 如果消息类型不为3且用户未登录,跳转到登录界面
			Toast.makeText(mContext, R.string.no_login, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivity(intent);
		} else {
			// Action 1 passes through a server check before chatting. Action 2 opens question
			// detail, 4 opens reminders, and 3 and 5 open chat, with 5 also passing the business
			// id parsed as an integer order id. Other action numbers open nothing but are still
			// marked read below.
			switch (session.getAction().getNumber()) {
			case 1://点点问
				sendChatVerify(session);
				break;
			case 2:
				Intent intent = new Intent(mContext, QuestionDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("questionId", session.getMsgId());
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 4://提醒管理
				Intent reminderManagerIntent = new Intent(mContext, ReminderManangerActivity.class);
				startActivity(reminderManagerIntent);
				break;
			case 5://服务费申请
				Intent serviceFeeIntent = new Intent(mContext, ChattingActivity.class);
				Bundle serviceFeeBundle = new Bundle();
				serviceFeeBundle.putString("msgid", session.getMsgId());
				serviceFeeBundle.putString("title", session.getTitle());
				serviceFeeBundle.putString("iconurl", session.getIconUrl());
				serviceFeeBundle.putInt("orderid", Integer.parseInt(session.getBusinessId()));
				serviceFeeIntent.putExtras(serviceFeeBundle);
				startActivity(serviceFeeIntent);
				break;
			case 3:
				Intent chatIntent = new Intent(mContext, ChattingActivity.class);
				Bundle chatBundle = new Bundle();
				chatBundle.putString("msgid", session.getMsgId());
				chatBundle.putSerializable("title", session.getTitle());
				chatBundle.putString("iconurl", session.getIconUrl());
				chatIntent.putExtras(chatBundle);
				startActivity(chatIntent);
				break;
			}
			// 如果消息为未读消息，将该消息do_home表中置为已读
			if (readFlags.get(realPostion)) {
				// Clearing the flag in memory and writing is_read = 1 keeps the list and the
				// database in step without a full reload.
				readFlags.set(realPostion, false);
				sqlOperation
						.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL, new Object[] { 1, session.getMsgId(),
								session.getAction().getNumber() });
				lobbyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 发送点点问会话校验请求（发送CHAT_VERIFY请求）
	 * @param session	业务列表显示会话对象
	 */
	private void sendChatVerify(final HomeSession session) {
		// getToId returns -1 when no peer id can be parsed, and then no request is sent and no
		// screen opens.
		int doctorId = getToId(session.getMsgId());
		if (doctorId >= 0) {
			final HYGetOrderIdCacheBean orderCacheBean = new HYGetOrderIdCacheBean();
			orderCacheBean.title = session.getTitle();
			orderCacheBean.icon = session.getIconUrl();

			// orderCacheBean is handed to the request, and its orderId is read back in success to
			// pass as the chat's order id.
			HYSenderResultModel senderResultModel = HYChatSender.chatVerify(orderCacheBean, HYUserSessionCacheBean.shareInstance().user.getId(), doctorId);
			senderResultModel.isShowLoadding = true;
			HYSenderManager.senderService(senderResultModel, new HYViewSenderCallback() {

				@Override
				public void success(HYResponseModel responseModel) {
					LogUtils.v("Lobby Chat verify success !");
					Intent intent = new Intent(LobbyActivity.this.mContext, ChattingActivity.class);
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
					Toast.makeText(LobbyActivity.this.mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
				}
			}, mContext);

		}
	}

	/**
	 * 从msg_Id中解析出toId
	 */
	private int getToId(String msgId) {
		// msgId is split on underscores, and every part must be numeric or the result is -1. The
		// last part that differs from the logged-in user's id becomes the result. With user id 7,
		// "7_42" and "42_7" give 42, "7_7" gives -1, "7_x" gives -1, and null or "1" gives -1.
		int toId = -1;
		if (msgId == null || msgId.equals("1")) {

		} else {
			String[] ids = msgId.split("_");
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i].trim();
				if (id.length() == 0 || !StringUtils.isNumericString(id)) {
					return -1;
				} else if (Integer.valueOf(ids[i]) != HYUserSessionCacheBean.shareInstance().user.getId()) {
					toId = Integer.valueOf(ids[i]);
				}
			}
		}
		return toId;
	}
	
	/**
	 * Created on the main thread with no Looper argument, so every message, including UPDATE from
	 * LoadThread, is handled on the main thread where the adapter lists may be touched.
	 */
	private Handler updateHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UPDATE:

				Bundle bundle=msg.getData();
				
				if (bundle != null) {
					// The lists are cleared and refilled in place rather than reassigned, because
					// the adapter holds these exact instances.
					sessionList.clear();
					readFlags.clear();
					sessionList.addAll((ArrayList<HomeSession>) bundle.getSerializable("session"));
					readFlags.addAll((ArrayList<Boolean>) bundle.getSerializable("flag"));
					
					LogUtils.v("sessionList size= " + sessionList.size());
					
					lobbyAdapter.notifyDataSetChanged();
					
					isReceiverBroadcast = false;
				}	
				break;
			case LOAD:
				loadHomeSessionFromDb();
				break;
			case HOME_BANNER:
				loadHomeBannerFromServer();
				break;
			}
		}
		
	};

	/**
	 * 从数据库加载最近消息列表
	 */
	private void loadHomeSessionFromDb() {
		LoadThread loadThread=new LoadThread();
		loadThread.start();
	}
	
	/**
	 * Each LoadThread collects into its own containers, so a load never writes the activity's
	 * lists directly. They are handed over only through the UPDATE message.
	 */
	private class LoadThread extends Thread{
		
		private ArrayList<HomeSession> sessionsContainer=new ArrayList<>();
		private ArrayList<Boolean> flagsContainer=new ArrayList<>();

		public LoadThread(){
			sessionsContainer.clear();
			flagsContainer.clear();
		}
		
		@Override
		public void run() {

			// The call order sets the display order: types 1, 2, 3 and 5, then 4.
			addHomeSession(1);

			addHomeSession(2);

			addHomeSession(3);

			addHomeSession(5);

			addHomeSession(4);

			Bundle bundle=new Bundle();
			bundle.putSerializable("session", sessionsContainer);
			bundle.putSerializable("flag", flagsContainer);
			
			Message msg=new Message();
			msg.what=UPDATE;
			
			msg.setData(bundle);
			updateHandler.sendMessage(msg);
		}
		
		
		private void addHomeSession(int selectType) {
			// -1 is used as the user id when no user is cached.
			int userId = -1;
			if (HYUserSessionCacheBean.shareInstance().user != null)
				userId = HYUserSessionCacheBean.shareInstance().user.getId();
			Cursor cursor;
			// Type 3 rows are selected by type alone, while every other type is also filtered by
			// user id.
			if (selectType == 3) {
				cursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_WITH_TYPE_SQL,
						new String[] { String.valueOf(selectType) });
			} else {
				cursor = sqlOperation.select(
						SQLOperateImpl.SELECT_HOME_WITH_TYPE_USER_SQL,
						new String[] { String.valueOf(selectType), String.valueOf(userId) });
			}
			while (cursor != null && cursor.moveToNext()) {
				byte[] data = cursor
						.getBlob(cursor.getColumnIndexOrThrow("homesession"));
				boolean flag = false;
				// is_read of 0 means unread and is stored as true in the flag list.
				if (cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 0) {
					flag = true;
				}
				int sessionType = cursor.getInt(cursor
						.getColumnIndexOrThrow("homesession_type"));
				try {
					HomeSession session = HomeSession.parseFrom(data);
					
					// A row whose stored type is 4 ends the loop after it is added, so each call
					// keeps at most one such row.
					if (sessionType != 4) {
						sessionsContainer.add(session);
						flagsContainer.add(flag);
					} else {// 提醒
						sessionsContainer.add(session);
						flagsContainer.add(flag);
						break;
					}
				} catch (InvalidProtocolBufferException e) {
					// A parse failure closes the cursor and abandons the remaining rows of this
					// type. Rows already added stay in the containers.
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

	/**
	 * 用到启动广告插件，需要在使用的界面复写相关函数
	 */
	@Override
	protected void onPause() {
		if (advertView != null) {
			advertView.stopAutoPlay();
		}
		super.onPause();
	}

	private BroadcastReceiver receiverHomeSession = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.j1.healthcare.patient.HomePageActivity.updatehomesession")
					|| action.equals("action.user.login")) {

				Message msg = new Message();
				msg.what = LOAD;
				// The receiver only posts LOAD, and the handler then starts a fresh LoadThread.
				updateHandler.sendMessage(msg);
				
				isReceiverBroadcast = true;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverHomeSession);
	}
	
	/**
	 * On success the banners are read back from the shared HYUserSessionCacheBean, not from the
	 * response. A failure is only logged.
	 */
	private void loadHomeBannerFromServer(){
		HYSenderResultModel loadResultModel = HYHomeSender.getHomeBanner(HYUserSessionCacheBean.shareInstance());
		loadResultModel.isShowLoadding = false;
		HYSenderManager.senderService(loadResultModel, new HYViewSenderCallback() {

			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.v("Load recommend homebanner success !");
				updateRecommendBanner();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load recommend homebanner failed, fail info = " + responseModel.errorInfo);
			}

		}, mContext);
	}
	

	/**
	 * 更新广告条推荐列表
	 */
	private void updateRecommendBanner() {
		
		// The list is rebuilt from the session cache. With no banners, the advert view is left
		// unchanged.
		homeBannerList.clear();
		homeBannerList.addAll(HYUserSessionCacheBean.shareInstance().homeBanner);
		if (homeBannerList == null || homeBannerList.size() == 0)
			return;
		// The banners are added first, then the page count is set from the list size, and only
		// then are the indicators built.
		advertView.addHomeBanner(homeBannerList);
		advertView.setMaxNumber(homeBannerList.size());
		LogUtils.d("initAdvertView homeBannerList.size = " + homeBannerList.size());
		advertView.addALlIndicator();
	}
}
