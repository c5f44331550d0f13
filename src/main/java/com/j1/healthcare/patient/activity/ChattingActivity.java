package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.ChatMsgViewAdapter;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYChat.MessageInfo;
import com.j1.pb.model.HYChat.MessageRecord;
import com.j1.pb.model.HYChat.MsgType;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYMsgCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 聊天界面. It is opened either for a conversation (msgid, title, iconurl, orderid, optionally a
 * systemMessage shown after the history) or for a doctor (doctor, doctorname, orderid). It shows the
 * history, sends text and adds the messages the server pushes for this conversation.
 */
public class ChattingActivity extends BaseActivity {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.listview)
	private ListView listView;
	@ViewInject(R.id.et_sendmessage)
	private EditText etSendMessage;

	private Context mContext;
	private HYMsgCacheBean msgCacheBean;
	private ChatMsgViewAdapter adapter;
	private MessageRecord systemMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);
		ViewUtils.inject(this);
		mContext = this;
		initCacheBean();

		titleBar.setTitle(msgCacheBean.toUserTitle);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.ib_back) {
					finish();
				}
			}
		});

		adapter = new ChatMsgViewAdapter(mContext, msgCacheBean.msgList, msgCacheBean.toId);
		HYUser.User user = HYUserSessionCacheBean.shareInstance().user;
		adapter.setIconUrl(user != null ? user.getImageUrl() : null, msgCacheBean.toUserIcon);
		listView.setAdapter(adapter);

		loadChatRecord();
		receiveMsg();
	}

	private void initCacheBean() {
		msgCacheBean = new HYMsgCacheBean();
		HYUser.User user = HYUserSessionCacheBean.shareInstance().user;
		if (user != null) {
			msgCacheBean.userId = user.getId();
			msgCacheBean.fromUser = user;
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			msgCacheBean.msgId = bundle.getString("msgid");
			msgCacheBean.orderId = bundle.getInt("orderid", -1);
			// "title" is put with putString by most callers and putSerializable by some; both hold
			// a String.
			String title = bundle.getString("title");
			if (title == null) {
				title = bundle.getString("doctorname");
			}
			if (title != null) {
				msgCacheBean.toUserTitle = title;
			}
			if (bundle.getString("iconurl") != null) {
				msgCacheBean.toUserIcon = bundle.getString("iconurl");
			}
			HYDoctor.Doctor doctor = (HYDoctor.Doctor) bundle.getSerializable("doctor");
			if (doctor != null) {
				msgCacheBean.toId = doctor.getId();
				msgCacheBean.toUserIcon = doctor.getImageUrl();
				if (title == null) {
					msgCacheBean.toUserTitle = doctor.getRealname();
				}
			}
			systemMessage = (MessageRecord) bundle.getSerializable("systemMessage");
		}
		// A conversation names both sides in its msgId ("7_42"), a doctor chat only the doctor.
		if (msgCacheBean.toId == -1) {
			msgCacheBean.toId = getToId(msgCacheBean.msgId);
		} else if (msgCacheBean.msgId == null && msgCacheBean.userId != -1) {
			msgCacheBean.msgId = HYChatSender.getMsgId(msgCacheBean.userId, msgCacheBean.toId);
		}
	}

	/**
	 * The id in msgId that is not the user's, or -1 (also for "1", the J1 doctor).
	 */
	private int getToId(String msgId) {
		if (msgId == null) {
			return -1;
		}
		String[] ids = msgId.split("_");
		for (String id : ids) {
			if (ids.length == 2 && StringUtils.isNumericString(id) && Integer.parseInt(id) != msgCacheBean.userId) {
				return Integer.parseInt(id);
			}
		}
		return -1;
	}

	/**
	 * 读取聊天记录: the newest page, then the system message if one came with the intent.
	 */
	private void loadChatRecord() {
		if (msgCacheBean.msgId == null) {
			showSystemMessage();
			return;
		}
		HYSenderResultModel resultModel = HYChatSender.sendChatRecord(msgCacheBean, msgCacheBean.userId, msgCacheBean.toId,
				msgCacheBean.msgId, msgCacheBean.orderId);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				showSystemMessage();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
				showSystemMessage();
			}
		}, this);
	}

	private void showSystemMessage() {
		if (systemMessage != null) {
			msgCacheBean.msgList.add(systemMessage);
			systemMessage = null;
		}
		showNewest();
	}

	private void showNewest() {
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * 发送文字消息; the text stays in the box until the server has taken it.
	 */
	@OnClick(R.id.btn_send)
	public void sendClick(View v) {
		String text = etSendMessage.getText().toString();
		if (StringUtils.isBlank(text) || msgCacheBean.msgId == null) {
			return;
		}
		MessageInfo.Builder builder = MessageInfo.newBuilder();
		builder.setMsgId(msgCacheBean.msgId);
		if (msgCacheBean.orderId != -1) {
			builder.setOrderId(msgCacheBean.orderId);
		}
		builder.setCreateDate(DateFormatUtils.getCurrentDateTime());
		builder.setMsgType(MsgType.text);
		builder.setMsgValue(text);
		final MessageInfo msg = builder.build();
		msgCacheBean.sendMsg = msg;
		HYSenderResultModel resultModel = HYChatSender.sendMsg(msgCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				msgCacheBean.msgList.add(MessageRecord.newBuilder().setMsg(msg).setToId(msgCacheBean.toId).build());
				etSendMessage.setText("");
				showNewest();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_LONG).show();
			}
		}, this);
	}

	/**
	 * 接收消息: HYChatSender keeps only this conversation's messages in receiveMsg.
	 */
	private void receiveMsg() {
		HYSenderManager.receiveService(HYChatSender.receiverMsg(msgCacheBean), new HYReceiveCallback() {
			@Override
			public void success() {
				MessageInfo msg = msgCacheBean.receiveMsg;
				if (msg != null) {
					msgCacheBean.receiveMsg = null;
					msgCacheBean.msgList.add(MessageRecord.newBuilder().setMsg(msg).setToId(msgCacheBean.userId).build());
					showNewest();
				}
			}
		}, this);
	}

	@Override
	protected void onDestroy() {
		HYSenderManager.cancelAllReceiveAndRequest(this);
		super.onDestroy();
	}
}
