package com.j1.healthcare.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.AdvertView;
import com.j1.pb.model.HYChat.MessageInfo;
import com.j1.pb.model.HYChat.MessageRecord;
import com.j1.pb.model.HYChat.MsgType;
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
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
	private Context mContext;
	private SQLOperateImpl sqlOperation;
	private Intent intent;
	@ViewInject(R.id.av_advert)
	private AdvertView advertView;
	private AnimationDrawable animationDrawable;
	@ViewInject(R.id.iv_talk_call1)
	private ImageView ivTalkCall1;
	@ViewInject(R.id.iv_talk_call2)
	private ImageView ivTalkCall2;
	@ViewInject(R.id.iv_talk_call3)
	private ImageView ivTalkCall3;
	@ViewInject(R.id.tv_talk_call)
	private TextView tvTalk_call;
	@ViewInject(R.id.iv_talk_call)
	private ImageView ivTalkCall;
	@ViewInject(R.id.tv_question)
	private TextView tvQuestion;
	@ViewInject(R.id.tv_j1_doctor)
	private TextView tvJ1Doctor;
	@ViewInject(R.id.tv_health_news)
	private TextView tvHealthNews;
	@ViewInject(R.id.tv_message)
	private TextView tvMessage;
	@ViewInject(R.id.rl_reminder)
	private RelativeLayout rlReminder;
	@ViewInject(R.id.tv_reminder_text)
	private TextView tvReminderText;
	@ViewInject(R.id.iv_reminder_icon)
	private ImageView reminderIcon;
	private ArrayList<HomeSession> sessionsConsult;
	private ArrayList<HomeSession> sessionsQuestion;
	private ArrayList<HomeSession> sessionsJ1Doctor;
	private ArrayList<HomeSession> sessionsNews;
	private ArrayList<HomeSession> sessionsChat;
	private ArrayList<HomeSession> sessionsNote;
	private final int UPDATE = 1;
	private final int LOAD = 2;
	private final int HOME_BANNER = 3;
	private boolean isDeleteReminder = false;
	private ArrayList<HomeBanner> homeBannerList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		init();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Message msgRecommend = new Message();
		msgRecommend.what = HOME_BANNER;
		updateHandler.sendMessageDelayed(msgRecommend, 100);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.j1.healthcare.patient.HomePageActivity.updatehomesession");
		filter.addAction("action.user.login");
		registerReceiver(receiverHomeSession, filter);
	}

	private void init() {
		mContext = this;
		sqlOperation = new SQLOperateImpl(mContext);
		sessionsConsult = new ArrayList<HomeSession>();
		sessionsQuestion = new ArrayList<HomeSession>();
		sessionsJ1Doctor = new ArrayList<HomeSession>();
		sessionsNews = new ArrayList<HomeSession>();
		sessionsChat = new ArrayList<HomeSession>();
		sessionsNote = new ArrayList<HomeSession>();
		homeBannerList = new ArrayList<HomeBanner>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (advertView != null) {
			advertView.startAutoPlay();
		}
		loadHomeSessionFromDb();
	}

	/** 按钮点击事件 **/
	@OnClick({ R.id.rl_question, R.id.rl_j1_doctor, R.id.rl_health_news, R.id.rl_drug_shop, R.id.rl_message,
			R.id.rl_talk_call, R.id.rl_health_wiki, R.id.rl_scan, R.id.rl_dossier_folder, R.id.rl_my_doctor,
			R.id.btn_show_detail, R.id.iv_delete_detail })
	public void OnBtnClick(View view) {
		switch (view.getId()) {
		case R.id.rl_question:
			if (sessionsQuestion != null) {
				if (sessionsQuestion.size() == 1) {
					intent = new Intent(mContext, QuestionDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("questionId", sessionsQuestion.get(0).getMsgId());
					intent.putExtras(bundle);
					startActivity(intent);
					sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL, new Object[] { 1,
							sessionsQuestion.get(0).getMsgId(), sessionsQuestion.get(0).getAction().getNumber() });
				} else {
					intent = new Intent(mContext, MyQuestionListActivity.class);
					startActivity(intent);
					for (HomeSession record : sessionsQuestion) {
						sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
								new Object[] { 1, record.getMsgId(), record.getAction().getNumber() });
					}
				}
				updateQuestionUi(0);
			} else {
				intent = new Intent(this, MyQuestionListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_health_news:
			intent = new Intent(mContext, NewsListActivity.class);
			startActivity(intent);
			for (HomeSession record : sessionsNews) {
				sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
						new Object[] { 1, record.getMsgId(), record.getAction().getNumber() });
			}
			updateNewsUi(0);
			break;
		case R.id.rl_drug_shop:
			intent = new Intent(this, WebViewActivity.class);
			H5Request h5Request = new H5Request();
			h5Request.setTitle("康源网");
			h5Request.setUrl("http://mall.healthapp.example/mall/index.html");
			h5Request.setIsBackable(false);
			h5Request.setIsShowActionBar(false);
			Bundle bundle = new Bundle();
			bundle.putSerializable("h5Request", h5Request);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_talk_call:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				if (sessionsConsult != null) {
					if (sessionsConsult.size() == 1) {
						sendChatVerify(sessionsConsult.get(0));
					} else {
						intent = new Intent(this, MyConsultListActivity.class);
						startActivity(intent);
						for (HomeSession record : sessionsConsult) {
							sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
									new Object[] { 1, record.getMsgId(), record.getAction().getNumber() });
						}
					}
					updateConsultUi(0);
				} else {
					intent = new Intent(this, MyConsultListActivity.class);
					startActivity(intent);
				}
			} else {
				Toast.makeText(mContext, "你还没有登录，请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_health_wiki:
			intent = new Intent(mContext, BaikeHomeActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_my_doctor:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, MyDoctorActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(mContext, "你还没有登录，请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_scan:
			intent = new Intent(mContext, ScanActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_dossier_folder:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, DossierFolderActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(mContext, "你还没有登录，请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_j1_doctor:
			if (sessionsJ1Doctor != null && sessionsJ1Doctor.size() > 0) {
				intent = new Intent(mContext, ChattingActivity.class);
				Bundle bundleService = new Bundle();
				String msgId = sessionsJ1Doctor.get(0).getMsgId();
				bundleService.putString("msgid", msgId);
				bundleService.putString("title", sessionsJ1Doctor.get(0).getTitle());
				bundleService.putString("iconurl", sessionsJ1Doctor.get(0).getIconUrl());
				intent.putExtras(bundleService);
				startActivity(intent);
				sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
						new Object[] { 1, sessionsJ1Doctor.get(0).getMsgId(), sessionsJ1Doctor.get(0).getAction().getNumber() });
				updateJ1DcotorUi(0);
			} else {
				intent = new Intent(mContext, ChattingActivity.class);
				Bundle bundleService = new Bundle();
				bundleService.putString("msgid", String.valueOf(1));
				bundleService.putString("title", "康源医生");
				bundleService.putString("iconurl", "http://img.healthapp.example/upload/read/2014/8/14213437382721.png");
				intent.putExtras(bundleService);
				startActivity(intent);
			}
			break;
		case R.id.rl_message:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				intent = new Intent(mContext, ReminderManangerActivity.class);
				startActivity(intent);
				for (HomeSession record : sessionsNote) {
					sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
							new Object[] { 1, record.getMsgId(), record.getAction().getNumber() });
				}
				updateNoteUi(0);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_show_detail:
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				if (sessionsChat != null) {
					if (sessionsChat.size() == 1) {
						sendChatVerify(sessionsChat.get(0));
					} else {
						intent = new Intent(this, MyConsultListActivity.class);
						startActivity(intent);
						for (HomeSession record : sessionsChat) {
							sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
									new Object[] { 1, record.getMsgId(), record.getAction().getNumber() });
						}
					}
					updateChatUi(0, false,null);
				}
			} else {
				intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_delete_detail:
			rlReminder.setVisibility(View.GONE);
			isDeleteReminder = false;
			break;
		default:
			break;
		}
	}

	private void sendChatVerify(final HomeSession session) {
		int doctorId = getToId(session.getMsgId());
		if (doctorId < 0)
			return;
		final HYGetOrderIdCacheBean orderCacheBean = new HYGetOrderIdCacheBean();
		orderCacheBean.title = session.getTitle();
		orderCacheBean.icon = session.getIconUrl();
		HYSenderResultModel resultModel = HYChatSender.chatVerify(orderCacheBean, HYUserSessionCacheBean.shareInstance().user.getId(),
				doctorId);
		resultModel.isShowLoadding = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(final HYResponseModel responseModel) {
				Intent intent = new Intent(mContext, ChattingActivity.class);
				Bundle bundle = new Bundle();
				if (StringUtils.isNotEmpty(session.getTargetUrl()) && session.getAction().getNumber() != 5) {
					MessageRecord.Builder msgRecordBuilder = MessageRecord.newBuilder();
					MessageInfo.Builder msgBuilder = MessageInfo.newBuilder();
					msgBuilder.setCreateDate(session.getTimeStamp());
					msgBuilder.setMsgId(session.getMsgId());
					msgBuilder.setOrderId(orderCacheBean.orderId);
					msgBuilder.setMsgType(MsgType.message);
					msgBuilder.setMsgValue(session.getContent());
					msgRecordBuilder.setMsg(msgBuilder.build());
					bundle.putSerializable("systemMessage", msgRecordBuilder.build());
				}
				bundle.putString("msgid", session.getMsgId());
				bundle.putString("title", session.getTitle());
				bundle.putInt("orderid", orderCacheBean.orderId);
				bundle.putString("iconurl", session.getIconUrl());
				intent.putExtras(bundle);
				startActivity(intent);
				sqlOperation.update(SQLOperateImpl.UPDATE_HOME_ISREAD_SQL,
						new Object[] { 1, session.getMsgId(), session.getAction().getNumber() });
			}

			@Override
			public void failure(final HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
			}

		}, mContext);

	}

	/**
	 * 获取医生的Id
	 * 
	 * @param msgId
	 *            固定的写法：0_1
	 */
	private int getToId(String msgId) {
		int toId = -1;
		if (msgId == null || msgId.equals("1"))
			return toId;
		String[] ids = msgId.split("_");
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i].trim();
			if (id.length() == 0)
				break;
			if (!StringUtils.isNumericString(id)) {
				break;
			}
			if (Integer.valueOf(ids[i]) != HYUserSessionCacheBean.shareInstance().user.getId()) {
				toId = Integer.valueOf(ids[i]);
			}
		}
		return toId;
	}

	private void updateConsultUi(int consult) {
		if (consult == 0) {
			tvTalk_call.setVisibility(View.GONE);
			ivTalkCall.setImageResource(R.drawable.hall_icon_talk_none);
			ivTalkCall1.setImageResource(R.anim.talk_call_none);
			animationDrawable = (AnimationDrawable) ivTalkCall1.getDrawable();
			animationDrawable.start();
		} else {
			tvTalk_call.setVisibility(View.VISIBLE);
			tvTalk_call.setText(String.valueOf(consult));
			ivTalkCall.setImageResource(R.drawable.my_consult);
			ivTalkCall1.setImageResource(R.anim.talk_call);
			animationDrawable = (AnimationDrawable) ivTalkCall1.getDrawable();
			animationDrawable.start();
		}
	}

	private void updateQuestionUi(int question) {
		if (question == 0) {
			tvQuestion.setVisibility(View.GONE);
		} else {
			tvQuestion.setVisibility(View.VISIBLE);
			tvQuestion.setText(String.valueOf(question));
		}
	}

	private void updateJ1DcotorUi(int service) {
		if (service == 0) {
			tvJ1Doctor.setVisibility(View.GONE);
		} else {
			tvJ1Doctor.setVisibility(View.VISIBLE);
			tvJ1Doctor.setText(String.valueOf(service));
		}
	}

	private void updateNewsUi(int service) {
		if (service == 0) {
			tvHealthNews.setVisibility(View.GONE);
		} else {
			tvHealthNews.setVisibility(View.VISIBLE);
			tvHealthNews.setText(String.valueOf(service));
		}
	}

	private void updateNoteUi(int note) {
		if (note == 0) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(String.valueOf(note));
		}
	}

	private void updateChatUi(int chat, boolean isDeleteReminder, HomeSession session) {
		if (chat != 0 && isDeleteReminder && session != null) {
			rlReminder.setVisibility(View.VISIBLE);
			String online = String.format(getString(R.string.reminder_style), session.getTitle());
			int begin = online.length() - 4;
			if (begin < 0) {
				begin = 0;
			}
			SpannableStringBuilder style = new SpannableStringBuilder(online);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_grey)), 0, begin,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.head_blue)), begin, online.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvReminderText.setText(style);
			BitmapUtils bitmapUtils = new BitmapUtils(mContext);
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565); // 此处可以改变图片模式
			bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
			bitmapUtils.display(reminderIcon, "" + ImgHttpUtils.setImageSize(session.getIconUrl(), 100, 100),
					BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(R.drawable.doctor_default), 
							mContext.getResources().getDrawable(R.drawable.doctor_default)));
		} else {
			rlReminder.setVisibility(View.GONE);
		}
	}

	private void loadHomeBannerFromServer() {
		HYSenderResultModel resultModel = HYHomeSender
				.getHomeBanner(HYUserSessionCacheBean.shareInstance());
		resultModel.isShowLoadding = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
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
	 * 更新首页推荐数据
	 */
	private void updateRecommendBanner() {
		homeBannerList.clear();
		homeBannerList.addAll(HYUserSessionCacheBean.shareInstance().homeBanner);
		if (homeBannerList == null || homeBannerList.size() == 0) 
			return;
		advertView.addHomeBanner(homeBannerList);
		advertView.setMaxNumber(homeBannerList.size());
		LogUtils.d("initAdvertView homeBannerList.size = " + homeBannerList.size());
		advertView.addALlIndicator();
	}

	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					sessionsConsult.clear();
					sessionsQuestion.clear();
					sessionsJ1Doctor.clear();
					sessionsNews.clear();
					sessionsChat.clear();
					sessionsNote.clear();
					sessionsConsult.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsConsult"));
					sessionsQuestion.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsQuestion"));
					sessionsJ1Doctor.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsJ1Doctor"));
					sessionsNews.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsNews"));
					sessionsChat.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsChat"));
					sessionsNote.addAll((ArrayList<HomeSession>) bundle.getSerializable("sessionsNote"));
					int consult = bundle.getInt("consult");
					updateConsultUi(consult);
					int question = bundle.getInt("question");
					updateQuestionUi(question);
					int j1Doctor = bundle.getInt("j1Doctor");
					updateJ1DcotorUi(j1Doctor);
					int news = bundle.getInt("news");
					updateNewsUi(news);
					int note = bundle.getInt("note");
					updateNoteUi(note);
					int chat = bundle.getInt("chat");
					if (chat == 0) {
						updateChatUi(chat, isDeleteReminder, null);
					} else {
						updateChatUi(chat, isDeleteReminder, sessionsChat.get(0));
					}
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

	private class LoadThread extends Thread {
		private ArrayList<HomeSession> sessionsConsult = new ArrayList<HomeSession>();
		private ArrayList<HomeSession> sessionsQuestion = new ArrayList<HomeSession>();
		private ArrayList<HomeSession> sessionsJ1Doctor = new ArrayList<HomeSession>();
		private ArrayList<HomeSession> sessionsNews = new ArrayList<HomeSession>();
		private ArrayList<HomeSession> sessionsChat = new ArrayList<HomeSession>();
		private ArrayList<HomeSession> sessionsNote = new ArrayList<HomeSession>();

		public LoadThread() {
			super();
			sessionsConsult.clear();
			sessionsQuestion.clear();
			sessionsJ1Doctor.clear();
			sessionsNews.clear();
			sessionsChat.clear();
			sessionsNote.clear();
		}

		public void run() {
			addHomeSession(1);
			addHomeSession(2);
			addHomeSession(3);
			addHomeSession(5);
			addHomeSession(4);
			Bundle bundle = new Bundle();
			bundle.putInt("consult", (sessionsConsult != null && sessionsConsult.size() > 0) ? sessionsConsult.size() : 0);
			bundle.putInt("question", (sessionsQuestion != null && sessionsQuestion.size() > 0) ? sessionsQuestion.size() : 0);
			bundle.putInt("j1Doctor", (sessionsJ1Doctor != null && sessionsJ1Doctor.size() > 0) ? sessionsJ1Doctor.size() : 0);
			bundle.putInt("news", (sessionsNews != null && sessionsNews.size() > 0) ? sessionsNews.size() : 0);
			bundle.putInt("chat", (sessionsChat != null && sessionsChat.size() > 0) ? sessionsChat.size() : 0);
			bundle.putInt("note", (sessionsNote != null && sessionsNote.size() > 0) ? sessionsNote.size() : 0);
			bundle.putSerializable("sessionsConsult", sessionsConsult);
			bundle.putSerializable("sessionsQuestion", sessionsQuestion);
			bundle.putSerializable("sessionsJ1Doctor", sessionsJ1Doctor);
			bundle.putSerializable("sessionsNews", sessionsNews);
			bundle.putSerializable("sessionsChat", sessionsChat);
			bundle.putSerializable("sessionsNote", sessionsNote);
			Message msg = new Message();
			msg.what = UPDATE;
			msg.setData(bundle);
			updateHandler.sendMessage(msg);
		}

		private void addHomeSession(int selectType) {
			int userId = -1;
			if (HYUserSessionCacheBean.shareInstance().isLogin()) {
				userId = HYUserSessionCacheBean.shareInstance().user.getId();
			}
			final Cursor cursor;
			if (selectType == 3) {
				cursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_NO_READ_SQL,
						new String[] { String.valueOf(selectType), String.valueOf(0) });
			} else {
				cursor = sqlOperation.select(SQLOperateImpl.SELECT_HOME_NO_READ_USER_SQL,
						new String[] { String.valueOf(selectType), String.valueOf(userId), String.valueOf(0) });
			}
			HomeSession session;
			while (cursor != null && cursor.moveToNext()) {
				byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("homesession"));
				int sessionType = cursor.getInt(cursor.getColumnIndexOrThrow("homesession_type"));
				try {
					session = HomeSession.parseFrom(data);
					if (sessionType == 1) {
						sessionsConsult.add(session);
					} else if (sessionType == 2) {
						sessionsQuestion.add(session);
					} else if (sessionType == 3) {
						if ("1".equals(session.getMsgId())) {
							sessionsJ1Doctor.add(session);
						} else if ("2".equals(session.getMsgId())) {
							sessionsNews.add(session);
						}
					} else if (sessionType == 5) {
						sessionsChat.add(session);
						isDeleteReminder = true;
					} else if (sessionType == 4) {
						sessionsNote.add(session);
					}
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

	private void loadHomeSessionFromDb() {
		LoadThread loadThread = new LoadThread();
		loadThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverHomeSession);
	}

	private BroadcastReceiver receiverHomeSession = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.j1.healthcare.patient.HomePageActivity.updatehomesession")
					|| action.equals("action.user.login")) {
				Message msg = new Message();
				msg.what = LOAD;
				updateHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 调试使用，数据测试
	 */
	private void setFakeHomeBanner() {
		HomeBanner.Builder builder = HomeBanner.newBuilder();
		builder.setImageUrl("/2014/8/14213437382721.png");
		builder.setTargetUrl("");
		HYUserSessionCacheBean.shareInstance().homeBanner.add(builder.build());
		builder = HomeBanner.newBuilder();
		builder.setImageUrl("/2014/8/14213437382721.png");
		builder.setTargetUrl("");
		HYUserSessionCacheBean.shareInstance().homeBanner.add(builder.build());
	}

	@Override
	protected void onPause() {
		if (advertView != null) {
			advertView.stopAutoPlay();
		}
		super.onPause();
	}
}
