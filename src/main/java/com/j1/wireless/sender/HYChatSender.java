/*
 * Sends chat-related protobuf requests (chat history pages, outgoing messages, chat verification,
 * consult lists, shake and doctor lookups) and registers a listener for incoming messages. Each
 * send method fills a builder from its arguments or a cache bean, gets an entity from
 * HYBusiness.executeRequest, and wraps it in a result model. It then hands the model, a callback
 * and the entity to senderService. The callback's senderSuccess casts the response, copies the
 * server text into the error fields on a nonzero status, and otherwise writes results back into
 * the same cache bean it closed over. All methods share one static SQLOperateImpl built when the
 * class loads. Several callbacks also rewrite local tables for chat records, consults and home
 * sessions.
 */
package com.j1.wireless.sender;

import static com.j1.healthcare.patient.business.SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL;
import static com.j1.healthcare.patient.business.SQLOperateImpl.DELETE_MYCHATRECORD;
import static com.j1.healthcare.patient.business.SQLOperateImpl.DELETE_MYCONSULT;
import static com.j1.healthcare.patient.business.SQLOperateImpl.INSERT_HOME_SQL;
import static com.j1.healthcare.patient.business.SQLOperateImpl.INSERT_MYCHATRECORD;
import static com.j1.healthcare.patient.business.SQLOperateImpl.INSERT_MYCONSULT;

import android.content.Context;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYChat.ChatRecordRequest;
import com.j1.pb.model.HYChat.ChatRecordResponse;
import com.j1.pb.model.HYChat.ChatVerifyRequest;
import com.j1.pb.model.HYChat.ChatVerifyResponse;
import com.j1.pb.model.HYChat.DocWithIDRequest;
import com.j1.pb.model.HYChat.DocWithIDResponse;
import com.j1.pb.model.HYChat.GetMyConsultRequest;
import com.j1.pb.model.HYChat.GetMyConsultResponse;
import com.j1.pb.model.HYChat.MessageInfo;
import com.j1.pb.model.HYChat.MessageRecord;
import com.j1.pb.model.HYChat.MsgType;
import com.j1.pb.model.HYChat.SendMsgRequest;
import com.j1.pb.model.HYChat.SendMsgResponse;
import com.j1.pb.model.HYChat.ShakeRequest;
import com.j1.pb.model.HYChat.ShakeResponse;
import com.j1.pb.model.HYChat.SingleConsult;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.pb.model.HYHome.HomeSessionType;
import com.j1.pb.model.HYUser.User;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYMsgCacheBean;
import com.j1.wireless.viewcache.HYShakeCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYWaitDocWithIdCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYChatSender extends HYSender
{
	/**
	 * Created once in the static block and shared by every method. saveChatRecordToDb,
	 * saveMsgToHomeSessionDb and saveMyConsultToDb check it for null and only log a warning when
	 * it is missing.
	 */
	private static SQLOperateImpl sqlOperation;
	static{//会话的缓存优化
		 // The singleton is obtained before its static appContext field is read, and the database
		 // helper is built from that context.
		 AppContextObject.shareInstance();
		Context appContext = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(appContext);
	}
	
	/**
	 * Asks for one page of chat history for a conversation. A value of -1 in fromId, toId or
	 * orderId leaves that field unset. msgId is derived with getMsgId only when it is null and
	 * both ids are given, so a null msgId with a -1 id is sent without a msgId.
	 */
	public static HYSenderResultModel sendChatRecord(final HYMsgCacheBean cacheBean, final int fromId, final int toId,String msgId,final int orderId){
		HYChat.ChatRecordRequest.Builder builder = HYChat.ChatRecordRequest.newBuilder();
		if (msgId==null  && fromId != -1 && toId!= -1) {
			msgId = getMsgId(fromId,toId);
		}
		if (msgId != null) {
			builder.setMsgId(msgId);
		}
		if (fromId != -1) {
			builder.setFromId(fromId);
		}
		if (toId != -1) {
			builder.setToId(toId);
		}
		if (orderId != -1) {
			builder.setOrderId(orderId);
		}
		// endId is the id of the first entry in msgList. The success branch fills that list by
		// prepending, so each request names the oldest record already loaded. An empty list leaves
		// endId unset.
		String endId = null;
		int msgSize = cacheBean.msgList.size();
		if (msgSize != 0  ) {
			endId = cacheBean.msgList.get(0).getMsg().getId();
		}
		if (endId != null) {
			builder.setEndId(endId);
		}
		ChatRecordRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		// senderSuccess returns true only when the response was applied. A nonzero status only
		// copies the server message into errorInfo, and senderFailure reports false without
		// touching the cache.
		HYSenderCallBack callBack = new HYSenderCallBack()
		{	
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				ChatRecordResponse response = (ChatRecordResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				} else if (response.getMsgListCount() == 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = "数据已经加载完毕.";
					// 这里设置 为 -2 表示已经加载完毕了
					receiveTask.responseEntity.errNo = -2;
					// Only for an empty cache: the conversation's record rows are deleted (the
					// empty list inserts nothing). A home-session entry with empty text and the
					// current time is then written, with the title falling back to the formatted
					// mobile when realname is empty. With a non-empty cache this branch returns
					// false and changes nothing.
					if (cacheBean.msgList.size() == 0) {
						cacheBean.toUser = response.getToUser();
						saveChatRecordToDb(cacheBean.msgList,cacheBean.userId,cacheBean.msgId,cacheBean.orderId,cacheBean.toUser);
						
						MessageInfo.Builder msgInfoBuilder = MessageInfo.newBuilder();
						msgInfoBuilder.setMsgId(cacheBean.msgId);
						msgInfoBuilder.setOrderId(cacheBean.orderId);
						msgInfoBuilder.setCreateDate(DateFormatUtils.getCurrentDateTime());
						msgInfoBuilder.setMsgType(MsgType.text);
						msgInfoBuilder.setMsgValue("");
						String title = cacheBean.toUser.getRealname();
						if (StringUtils.isEmpty(title)) {
							title = StringUtils.mobileFormat(cacheBean.toUser.getMobile());
						}
						saveMsgToHomeSessionDb(msgInfoBuilder.build(), title, cacheBean.toUser.getImageUrl());
						isSuccess = true;
					}
				}else {
					// Older records go to the front, so the list stays oldest first and index 0
					// keeps feeding endId on the next call. toUser is set before saving because
					// every stored row serializes it.
					cacheBean.msgList.addAll(0,response.getMsgListList());
					cacheBean.toUser = response.getToUser();
					saveChatRecordToDb(cacheBean.msgList,cacheBean.userId,cacheBean.msgId,cacheBean.orderId,cacheBean.toUser);
					isSuccess = true;
					
					// Runs only while the list holds between 1 and PAGE_SIZE records. Here the
					// title falls back to the formatted mobile only when that mobile is non-empty,
					// unlike the empty-result branch above.
					if (cacheBean.msgList.size() <= Constants.PAGE_SIZE && cacheBean.msgList.size()> 0) {
						String title = cacheBean.toUser.getRealname();
						if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(cacheBean.toUser.getMobile())) {
							title = StringUtils.mobileFormat(cacheBean.toUser.getMobile());
						}
						// The last entry is the newest record, so the home session shows the
						// latest message. orderId comes from the cache bean, not from the record.
						MessageInfo info = cacheBean.msgList.get(cacheBean.msgList.size()-1).getMsg();
						
						MessageInfo.Builder msgInfoBuilder = MessageInfo.newBuilder();
						msgInfoBuilder.setMsgId(info.getMsgId());
						msgInfoBuilder.setOrderId(cacheBean.orderId);
						msgInfoBuilder.setCreateDate(info.getCreateDate());
						msgInfoBuilder.setMsgType(info.getMsgType());
						msgInfoBuilder.setMsgValue(info.getMsgValue());
						saveMsgToHomeSessionDb(msgInfoBuilder.build(), title, cacheBean.toUser.getImageUrl());
					}
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}
	
	/**
	 * Replaces every cached row for (userId, msgId): delete first, then insert. The list is oldest
	 * first, so the newest PAGE_SIZE + 1 records, at its end, are stored in their order; with a
	 * PAGE_SIZE of 10 that is 11. toUser is serialized into every row, so it must be
	 * non-null when records exist.
	 */
	private static void saveChatRecordToDb(List<MessageRecord> msgRecords,final int userId,final String msgId ,final int orderId,User toUser){
		if(sqlOperation != null && msgRecords != null){
			sqlOperation.delete(DELETE_MYCHATRECORD, new Object[]{userId,msgId});
			// Start index example: with 5 records the difference is negative, so max picks 0 and
			// all 5 rows are written in list order.
			for (int i = Math.max(0, msgRecords.size() - Constants.PAGE_SIZE - 1); i < msgRecords.size(); i++) {
				MessageRecord msgRecord = msgRecords.get(i);
				byte[] recordByte = msgRecord.toByteArray();
				Object[] objects = new Object[]{
						userId,orderId,msgId,toUser.toByteArray(),recordByte
				};
				sqlOperation.insert(INSERT_MYCHATRECORD, objects);
			}
		}else {
			LogUtils.w("没有成功缓存  chat record 数据");
		}
	}
	
	/**
	 * Puts the smaller id first so both directions of a conversation share one id. (7, 3) and (3,
	 * 7) both give "3_7", and equal ids such as (5, 5) give "5_5". The initial empty value is
	 * always overwritten.
	 */
	public static String getMsgId(int userId,int doctorId){
		String messgeId ="";
		if (userId > doctorId) {
			messgeId = doctorId+"_"+userId;
		}else {
			messgeId = userId+"_"+doctorId;
		}
		return messgeId;
	}
	
	/**
	 * Sends cacheBean.sendMsg from userId to toId, leaving any -1 id unset. On success the sent
	 * message becomes the home-session entry, using toUserTitle and toUserIcon for its title and
	 * icon.
	 */
	public static HYSenderResultModel sendMsg(final HYMsgCacheBean cacheBean )
	{
		
		SendMsgRequest.Builder builder = SendMsgRequest.newBuilder();
		if (cacheBean != null) {
			if (cacheBean.toId != -1) {
				builder.setToId(cacheBean.toId);
			}
			if (cacheBean.userId != -1) {
				builder.setFromId(cacheBean.userId);
			}
			if (cacheBean.sendMsg != null) {
				builder.setMsg(cacheBean.sendMsg);
			}
		}
		SendMsgRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack()
		{
			
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				SendMsgResponse response = (SendMsgResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				}else {
					saveMsgToHomeSessionDb(cacheBean.sendMsg, cacheBean.toUserTitle, cacheBean.toUserIcon);
					isSuccess = true;
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}
	
	/**
	 * Keeps one home-session row per msgId and Consult action: the existing row matching those two
	 * keys is deleted before the insert. A msgId of "1" is only logged and never written.
	 * HYUserSessionCacheBean must already hold a user, because its id fills the first column.
	 */
	private static void saveMsgToHomeSessionDb(MessageInfo msg,String toUserTitle,String toUserIcon){
		if (sqlOperation != null && msg != null ) {
			if (msg.getMsgId().equals("1")) {
				LogUtils.w("过滤健一医生");
			}else {
				HomeSession.Builder homeSessionBuilder = HomeSession.newBuilder();
				homeSessionBuilder.setAction(HomeSessionType.Consult);
				if(toUserTitle != null){
					homeSessionBuilder.setTitle(toUserTitle);
				}
				// 0:文字 1:图片 2:语音
				switch (msg.getMsgType().getNumber()) {
				case 1:
					homeSessionBuilder.setContent("[图片]");
					break;
				case 0:
					homeSessionBuilder.setContent(msg.getMsgValue());
					break;
				case 2:
					homeSessionBuilder.setContent("[语音]");
					break;
				default:
					homeSessionBuilder.setContent("");
					break;
				}
				// The message's createDate becomes the session time stamp, so callers that build
				// placeholders pass the current date time.
				homeSessionBuilder.setTimeStamp(msg.getCreateDate());
				if (toUserIcon != null) {
					homeSessionBuilder.setIconUrl(toUserIcon);
				}
				homeSessionBuilder.setMsgId(msg.getMsgId());
				// The order id is stored as text, for example 42 becomes "42".
				homeSessionBuilder.setBusinessId(String.valueOf(msg.getOrderId()));
				
				HomeSession consultSession = homeSessionBuilder.build();
				// The delete keys are passed as strings, with the action number converted the same
				// way it is written below, so the new row replaces the old one.
				sqlOperation.delete(DELETE_HOME_WITH_ID_TYPE_SQL, new String[]{consultSession.getMsgId(),String.valueOf(consultSession.getAction().getNumber())});
				// Values follow the placeholder order of INSERT_HOME_SQL: user id, msgId,
				// serialized session, action number, then two fixed values.
				Object[] objects = new Object[]{
						HYUserSessionCacheBean.shareInstance().user.getId(),
						consultSession.getMsgId(),
						consultSession.toByteArray(),
						consultSession.getAction().getNumber(),
						1,
						0
				};
				sqlOperation.insert(INSERT_HOME_SQL, objects );
			}
		}else {
			LogUtils.w("没有成功缓存 msg数据到Homesession数据库");
		}
	}

	/**
	 * Sends nothing and does not call senderService. Instead it registers a receiver for pushed
	 * SendMsgRequest messages. A push is accepted only when its msgId passes getValidMsgId and
	 * equals msgCacheBean.msgId. Otherwise receiveMsg is cleared and false is returned, so
	 * messages for other conversations never reach this bean.
	 */
	public static HYReceiveResultModel receiverMsg(final HYMsgCacheBean msgCacheBean)
	{
		HYReceiveResultModel resultModel = new HYReceiveResultModel(SendMsgRequest.class);
		HYBusinessController.shareInstance().addReceiveWithResultModel(resultModel, new HYSenderCallBack()
		{
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask) {
				boolean isSuccess = false;
				SendMsgRequest response = (SendMsgRequest) receiveTask.responseEntity.entity;
				MessageInfo msgInfo = response.getMsg();
				String msgId = msgInfo.getMsgId();
				if (!getValidMsgId(msgId)) {
					LogUtils.w("inValid msgid,already thown away !");
					msgCacheBean.receiveMsg = null;
				}else if (!msgId.equals(msgCacheBean.msgId)) {
					msgCacheBean.receiveMsg = null;
				}else {
					msgCacheBean.receiveMsg = response.getMsg();
					isSuccess = true;
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		});
		return resultModel;
	}
	
	/**
	 * Accepts "1", or any string of at least 3 characters that splits on "_" into exactly two
	 * parts. "3_7" passes, "3_7_9" gives three parts and fails, and "12" is too short.
	 * String.split drops trailing empty parts, so "ab_" yields one part and fails, while "_ab"
	 * yields two.
	 */
	private static boolean getValidMsgId(String  msgId){
		if (msgId == null || msgId.length() == 0 ) {
			return false;
		}
		boolean isValid = false;
		if (msgId.equals("1")) {
			isValid = true;
		} else if (msgId.length() < 3) {
			isValid = false;
		} else {
			String [] ids = msgId.split("_");
			if (ids != null && ids.length == 2) {
				isValid = true;
			}else {
				isValid = false;
			}
		}
		return isValid;
	}
	
	
	/** 
	* 验证是否能够聊天，成功后把orderId存入cacheBean
	*/ 
	public static HYSenderResultModel chatVerify(final HYGetOrderIdCacheBean cacheBean,final int patientId,final int doctorId)
	{
		ChatVerifyRequest.Builder builder = ChatVerifyRequest.newBuilder();
		builder.setDoctorId(doctorId);
		builder.setPatientId(patientId);

		ChatVerifyRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack()
		{
			
			
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				ChatVerifyResponse response = (ChatVerifyResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				} 
				else
				{
					// orderId is stored first because the placeholder message below reads it back
					// from the bean. The placeholder has empty text and the current time and is
					// keyed by getMsgId(patientId, doctorId). This gives the pair a home-session
					// row before any message is sent.
					cacheBean.orderId = response.getOrderId();
					MessageInfo.Builder msgBuilder = MessageInfo.newBuilder();
					msgBuilder.setMsgId(getMsgId(patientId,doctorId));
					msgBuilder.setOrderId(cacheBean.orderId);
					msgBuilder.setCreateDate(DateFormatUtils.getCurrentDateTime());
					msgBuilder.setMsgType(MsgType.text);
					msgBuilder.setMsgValue("");
					saveMsgToHomeSessionDb(msgBuilder.build(),cacheBean.title,cacheBean.icon);
					isSuccess = true;
				} 
				return isSuccess;
			}
			
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}
	
	/**
	 * Loads the next page of the user's consults into cacheBean.myConsultList. showCondition is
	 * sent only when it is non-null.
	 */
	public static HYSenderResultModel sendMyConsult(final HYUserSessionCacheBean cacheBean,final int userId,String showCondition)
	{
		GetMyConsultRequest.Builder builder = GetMyConsultRequest.newBuilder();
		builder.setUserId(userId);
		if (showCondition != null) {
			builder.setShowCondition(showCondition);
		}
		// startId is the id of the last consult already cached, so each request continues from the
		// end of the list. An empty list leaves it at -1 and unset. endId keeps -1 here, so its
		// guard leaves it unset.
		int startId = -1;
		int endId = -1;
		int consultSize = cacheBean.myConsultList.size();
		if (consultSize == 0 ) {
			startId = -1;
		}else {
			startId = cacheBean.myConsultList.get(consultSize-1).getId();
		}
		if (startId != -1) {
			builder.setStartId(startId);
		}
		if (endId != -1) {
			builder.setEndId(endId);
		}
		GetMyConsultRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack()
		{
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				GetMyConsultResponse response = (GetMyConsultResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				} else if (response.getConsultsCount() == 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = "数据已经加载完毕.";
					// 这里设置 为 -2 表示已经加载完毕了
					receiveTask.responseEntity.errNo = -2;
					// With an empty cache and no results, every cached consult row is deleted and
					// the call counts as success. With a non-empty cache it only reports the end
					// of data.
					if (cacheBean.myConsultList.size() == 0) {
						sqlOperation.delete(DELETE_MYCONSULT);
						isSuccess = true;
					}
				}else {
					// New consults are appended at the end, then the whole list is rewritten to
					// the table through saveMyConsultToDb.
					cacheBean.myConsultList.addAll(response.getConsultsList());
					saveMyConsultToDb(cacheBean.myConsultList);
					isSuccess = true;
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}
	
	/**
	 * Replaces the whole consult table with the first entries of the list. The break comes before
	 * the insert, so indices 0 through PAGE_SIZE are stored: PAGE_SIZE + 1 rows taken from the
	 * front of the list, each tagged with the current session user's id.
	 */
	private static void saveMyConsultToDb(List<SingleConsult> consultList){
		if(sqlOperation != null && consultList != null){
			sqlOperation.delete(DELETE_MYCONSULT);
			for (int i = 0; i < consultList.size(); i++) {
				SingleConsult singleConsult = consultList.get(i);
				if(i > Constants.PAGE_SIZE )break;
				byte[] consultByte = singleConsult.toByteArray();
				Object[] objects = new Object[]{
						HYUserSessionCacheBean.shareInstance().user.getId(),
						consultByte
				};
				sqlOperation.insert(INSERT_MYCONSULT, objects );
			}
		}else {
			LogUtils.w("没有成功缓存 my consult 数据");
		}
	}
	
	/**
	 * Sends an empty ShakeRequest. On success only the bonus is copied into cacheBean.
	 */
	public static HYSenderResultModel sendShake(final HYShakeCacheBean cacheBean)
	{
		ShakeRequest.Builder builder = ShakeRequest.newBuilder();
		ShakeRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack()
		{
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				ShakeResponse response = (ShakeResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				} else
				{
					cacheBean.bonus = response.getBonus();
					isSuccess = true;
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Looks up a doctor by id. On success the doctor and the user-in-queue value are copied into
	 * cacheBean.doctor and cacheBean.queueCount.
	 */
	public static HYSenderResultModel sendWaitDocWithId(final HYWaitDocWithIdCacheBean cacheBean,int doctorId)
	{
		DocWithIDRequest.Builder builder = DocWithIDRequest.newBuilder();
		builder.setDoctorId(doctorId);
		DocWithIDRequest request = builder.build();
		final HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		final HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack()
				
		{
			@Override
			public boolean senderSuccess(HYReceiveTask receiveTask)
			{
				boolean isSuccess = false;
				DocWithIDResponse response = (DocWithIDResponse) receiveTask.responseEntity.entity;
				if (response.getStatus() != 0)
				{
					receiveTask.responseEntity.errorTitle = "提示";
					receiveTask.responseEntity.errorInfo = response.getMsg();
				} else
				{
					cacheBean.doctor = response.getDoctor();
					cacheBean.queueCount = response.getUserInQueue();
					isSuccess = true;
				}
				return isSuccess;
			}
			
			@Override
			public boolean senderFailure(HYReceiveTask receiveTask)
			{
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

}
