package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.ChatMsgViewAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AudioHttpUtils;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.BonusDialog;
import com.j1.healthcare.patient.view.PickPhotoMenu;
import com.j1.healthcare.patient.view.PullUpDownListView;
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
import com.j1.wireless.viewcache.HYShakeCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYWaitDocWithIdCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面. It is opened either for a conversation (msgid, title, iconurl, orderid, optionally a
 * systemMessage shown after the history) or for a doctor (doctor, doctorname, orderid). It shows the
 * cached records, then the history, sends text, pictures and voice, and adds the messages the server
 * pushes for this conversation. While other patients wait for the doctor it gives way to the waiting
 * room; a shake of the phone asks for a bonus. A pull on the list shows the page of messages before them.
 */
public class ChattingActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

	private static final int TAKE_PHOTO_CODE = 1;
	private static final int PICK_CODE = 2;
	/** 摇一摇: an acceleration above this on any axis (gravity is about 9.8) */
	private static final float SHAKE_VALUE = 19;

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.listview)
	private PullUpDownListView listView;
	@ViewInject(R.id.et_sendmessage)
	private EditText etSendMessage;
	@ViewInject(R.id.btn_rcd)
	private Button btnRecord;

	private Context mContext;
	private HYMsgCacheBean msgCacheBean;
	/** The rows shown: the cached records until the history has come, then msgCacheBean.msgList. */
	private List<MessageRecord> msgList = new ArrayList<MessageRecord>();
	private ChatMsgViewAdapter adapter;
	private MessageRecord systemMessage;
	private PickPhotoMenu pickMenu;
	private String photoPath;
	private MediaRecorder recorder;
	private String audioPath;
	private SensorManager sensorManager;
	private HYShakeCacheBean shakeCacheBean = new HYShakeCacheBean();
	private boolean isShaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);
		ViewUtils.inject(this);
		mContext = this;
		initCacheBean();

		titleBar.setTitle(msgCacheBean.toUserTitle);
		titleBar.setConfirmText("设置");
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.ib_back) {
					finish();
				} else if (v.getId() == R.id.bt_ab_confirm) {
					// 更多设置: the chat records page and the complaint page need msgId and userId
					Intent intent = new Intent(mContext, ChatSettingActivity.class);
					intent.putExtra("msgId", msgCacheBean.msgId);
					intent.putExtra("userId", msgCacheBean.userId);
					startActivity(intent);
				}
			}
		});

		adapter = new ChatMsgViewAdapter(mContext, msgList, msgCacheBean.toId);
		HYUser.User user = HYUserSessionCacheBean.shareInstance().user;
		adapter.setIconUrl(user != null ? user.getImageUrl() : null, msgCacheBean.toUserIcon);
		listView.setAdapter(adapter);
		listView.setListViewListener(this);
		btnRecord.setOnTouchListener(recordListener);
		sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

		loadCachedRecord();
		loadChatRecord();
		receiveMsg();
		waitDoctor();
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
	 * 先显示缓存的聊天记录 (HYChatSender keeps the newest page of each conversation).
	 */
	private void loadCachedRecord() {
		if (msgCacheBean.msgId == null) {
			return;
		}
		Cursor cursor = new SQLOperateImpl(mContext).select(SQLOperateImpl.SELECT_MYCHATRECORD,
				new String[] { String.valueOf(msgCacheBean.userId), msgCacheBean.msgId });
		while (cursor != null && cursor.moveToNext()) {
			try {
				msgList.add(MessageRecord.parseFrom(cursor.getBlob(cursor.getColumnIndexOrThrow("msgrecord"))));
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 读取聊天记录: the newest page, then the system message if one came with the intent.
	 */
	private void loadChatRecord() {
		if (msgCacheBean.msgId == null) {
			showSystemMessage();
			return;
		}
		sendChatRecord(new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				showSystemMessage();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				// without the history the cached records stay
				if (msgCacheBean.msgList.isEmpty()) {
					msgCacheBean.msgList.addAll(msgList);
				}
				showSystemMessage();
			}
		});
	}

	/**
	 * 下拉: the page before the oldest message shown, above it (the controller shows "数据已经加载完毕." when
	 * there is none).
	 */
	@Override
	public void onRefresh() {
		sendChatRecord(new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				listView.stopRefresh();
				showRecords();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				listView.stopRefresh();
			}
		});
	}

	@Override
	public void onLoadMore() {
	}

	/** The page of the conversation before msgCacheBean.msgList's first message (the newest page for none). */
	private void sendChatRecord(HYViewSenderCallback callback) {
		HYSenderManager.senderService(HYChatSender.sendChatRecord(msgCacheBean, msgCacheBean.userId, msgCacheBean.toId,
				msgCacheBean.msgId, msgCacheBean.orderId), callback, this);
	}

	private void showSystemMessage() {
		if (systemMessage != null) {
			msgCacheBean.msgList.add(systemMessage);
			systemMessage = null;
		}
		showNewest();
	}

	private void showNewest() {
		showRecords();
		listView.setSelection(listView.getHeaderViewsCount() + adapter.getCount() - 1);
	}

	private void showRecords() {
		msgList.clear();
		msgList.addAll(msgCacheBean.msgList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 发送文字消息; the text stays in the box until the server has taken it.
	 */
	@OnClick(R.id.btn_send)
	public void sendClick(View v) {
		String text = etSendMessage.getText().toString();
		if (!StringUtils.isBlank(text)) {
			sendMessage(MsgType.text, text);
		}
	}

	/**
	 * 发送消息: text, or the address of an uploaded picture or voice.
	 */
	private void sendMessage(final MsgType msgType, String value) {
		if (msgCacheBean.msgId == null) {
			return;
		}
		MessageInfo.Builder builder = MessageInfo.newBuilder();
		builder.setMsgId(msgCacheBean.msgId);
		if (msgCacheBean.orderId != -1) {
			builder.setOrderId(msgCacheBean.orderId);
		}
		builder.setCreateDate(DateFormatUtils.getCurrentDateTime());
		builder.setMsgType(msgType);
		builder.setMsgValue(value);
		final MessageInfo msg = builder.build();
		msgCacheBean.sendMsg = msg;
		HYSenderResultModel resultModel = HYChatSender.sendMsg(msgCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				msgCacheBean.msgList.add(MessageRecord.newBuilder().setMsg(msg).setToId(msgCacheBean.toId).build());
				if (msgType == MsgType.text) {
					etSendMessage.setText("");
				}
				showNewest();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_LONG).show();
			}
		}, this);
	}

	/**
	 * 发送图片: take a photo or pick one from the album.
	 */
	@OnClick(R.id.btn_select_photo)
	public void photoClick(View v) {
		if (pickMenu == null) {
			pickMenu = new PickPhotoMenu(this);
			pickMenu.getBitmapUtils(getApplicationContext());
		}
		pickMenu.setDisplayStyle(PickPhotoMenu.MENU);
		pickMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.bt_take_photo) {
					takePicture();
				} else if (v.getId() == R.id.bt_pick_photo) {
					Intent intent = new Intent(mContext, PickPictureActivity.class);
					// one picture a message: the album lets 9 minus this many be picked
					intent.putExtra("selected_pic", 8);
					startActivityForResult(intent, PICK_CODE);
				}
				pickMenu.dismiss();
			}
		});
		pickMenu.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
	}

	private void takePicture() {
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.APP_PICTURE_FOLDER);
		folder.mkdirs();
		// the camera app writes the photo to this path
		photoPath = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpeg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, TAKE_PHOTO_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		List<String> paths = new ArrayList<String>();
		if (requestCode == TAKE_PHOTO_CODE) {
			paths.add(photoPath);
		} else if (requestCode == PICK_CODE && data != null && data.getStringArrayListExtra("selected_path") != null) {
			paths.addAll(data.getStringArrayListExtra("selected_path"));
		}
		ImgHttpUtils.setUpdateImageResultListener(new ImgHttpUtils.IUploadImageResult() {
			@Override
			public void uploadResult(int code, String result) {
				if (code == SUCCESS) {
					// the addresses of the uploaded pictures, in order, comma separated
					for (String url : result.split(",")) {
						sendMessage(MsgType.image, url);
					}
				} else {
					Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_LONG).show();
				}
			}
		});
		ImgHttpUtils.setImageToServer(paths, mContext);
	}

	/**
	 * 按住说话: recording runs while the button is held; on release the voice is uploaded and sent.
	 */
	private View.OnTouchListener recordListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startRecord();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopRecord();
			}
			return false;
		}
	};

	private void startRecord() {
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.CHAT_AUDIO_FILE_PATH);
		folder.mkdirs();
		File audio = new File(folder, "chat.amr");
		audio.delete();
		audioPath = audio.getAbsolutePath();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(audioPath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecord() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// released at once: nothing was recorded
		}
		recorder.release();
		recorder = null;
		if (!new File(audioPath).exists()) {
			Toast.makeText(mContext, "录音时间太短", Toast.LENGTH_SHORT).show();
			return;
		}
		AudioHttpUtils.setUpdateAudioResultListener(new AudioHttpUtils.IUploadAudioResult() {
			@Override
			public void uploadResult(int status, String result) {
				if (status == SUCCESS) {
					sendMessage(MsgType.voice, result);
				} else {
					Toast.makeText(mContext, R.string.chat_send_error, Toast.LENGTH_LONG).show();
				}
			}
		});
		AudioHttpUtils.setAudioToServer(audioPath, mContext);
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

	/**
	 * 等待医生: while patients before this one wait for the doctor, the waiting room takes this
	 * screen's place.
	 */
	private void waitDoctor() {
		if (msgCacheBean.toId == -1) {
			return;
		}
		final HYWaitDocWithIdCacheBean waitCacheBean = new HYWaitDocWithIdCacheBean();
		HYSenderResultModel resultModel = HYChatSender.sendWaitDocWithId(waitCacheBean, msgCacheBean.toId);
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				if (waitCacheBean.queueCount > 0) {
					Intent intent = new Intent(mContext, ChatReadyAcitivity.class);
					intent.putExtras(getIntent());
					intent.putExtra("doctor", waitCacheBean.doctor);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void failure(HYResponseModel responseModel) {
			}
		}, this);
	}

	private SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			for (float value : event.values) {
				if (Math.abs(value) > SHAKE_VALUE) {
					shake();
					return;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * 摇一摇: the server's bonus shows in the bonus dialog (one request at a time).
	 */
	private void shake() {
		if (isShaking) {
			return;
		}
		isShaking = true;
		HYSenderResultModel resultModel = HYChatSender.sendShake(shakeCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				isShaking = false;
				BonusDialog dialog = new BonusDialog(mContext, R.style.MyDialog, true);
				((TextView) dialog.findViewById(R.id.tv_bouns_price)).setText(shakeCacheBean.bonus);
				dialog.show();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				isShaking = false;
			}
		}, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(shakeListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		HYSenderManager.cancelAllReceiveAndRequest(this);
		adapter.stopPlayer();
		super.onDestroy();
	}
}
