/*
 * Holds the state of one message exchange: both users, their ids and an order id (each -1 until
 * set), a display title and icon, the record list, and the latest received and sent MessageInfo.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYUser;

import java.util.ArrayList;
import java.util.List;

public class HYMsgCacheBean extends HYViewCacheBean{

	public HYUser.User toUser;
	public HYUser.User fromUser;
	public int toId = -1;
	public int userId = -1;
	public int orderId = -1;
	public String toUserTitle = ""; 
	public String toUserIcon = "";
	public List<HYChat.MessageRecord> msgList = new ArrayList<HYChat.MessageRecord>();
	public HYChat.MessageInfo receiveMsg;
	public HYChat.MessageInfo sendMsg;
	public String msgId;
}
