// Stand-in server (see StandInServer): chat consults. Opening (or finding) a patient's order with a doctor, a
// message (stored and pushed to the other side), paged history, waiting for a doctor, shaking for a bonus, and
// a user's consult orders.
package standin;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYTrade;
import com.j1.pb.model.HYUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ChatHandlers {

	/** Records and orders per page, as the app's Constants.PAGE_SIZE. */
	private static final int PAGE_SIZE = 10;
	/** The J1 doctor's msgId: each user has one conversation with it. */
	private static final String J1_DOCTOR = "1";

	static HYChat.ChatVerifyResponse chatVerify(Session session, HYChat.ChatVerifyRequest request) {
		StandInState state = StandInServer.state();
		HYChat.ChatVerifyResponse.Builder response = HYChat.ChatVerifyResponse.newBuilder();
		HYDoctor.Doctor doctor = DoctorHandlers.doctor(request.getDoctorId());
		if (request.getPatientId() <= 0) {
			return response.setStatus(-1).setMsg("请先登录").build();
		}
		if (doctor == null) {
			return response.setStatus(-1).setMsg("该医生不存在").build();
		}
		Integer orderId = orderOf(request.getPatientId(), doctor.getId());
		if (orderId == null) {
			orderId = state.nextId.incrementAndGet();
			state.orders.add(HYTrade.ConsultOrder.newBuilder().setId(orderId).setCreateDate(QuestionHandlers.now())
					.setDoctorName(doctor.getRealname())
					.setPrice(doctor.getConsultPrice() > 0 ? Math.round(doctor.getConsultPrice()) + "元" : "免费").build());
			state.orderParties.put(orderId, new int[] { request.getPatientId(), doctor.getId() });
		}
		return response.setStatus(0).setOrderId(orderId).build();
	}

	/** Stored with an id, the time and its sender, then pushed to the receiver's connections. */
	static HYChat.SendMsgResponse sendMsg(Session session, HYChat.SendMsgRequest request) {
		HYChat.SendMsgResponse.Builder response = HYChat.SendMsgResponse.newBuilder();
		if (request.getFromId() <= 0) {
			return response.setStatus(-1).setMsg("请先登录").build();
		}
		if (request.getMsg().getMsgId().isEmpty() || request.getMsg().getMsgValue().isEmpty()) {
			return response.setStatus(-1).setMsg("消息不能为空").build();
		}
		HYChat.MessageInfo.Builder msg = request.getMsg().toBuilder()
				.setId(String.valueOf(StandInServer.state().nextId.incrementAndGet())).setFromUser(user(request.getFromId()));
		if (msg.getCreateDate().isEmpty()) {
			msg.setCreateDate(QuestionHandlers.now());
		}
		int toId = request.hasToId() ? request.getToId() : -1;
		chat(msg.getMsgId(), toId > 0 ? toId : request.getFromId())
				.add(HYChat.MessageRecord.newBuilder().setMsg(msg).setToId(toId).build());
		if (toId > 0) {
			StandInServer.push(toId, request.toBuilder().setMsg(msg).build());
		}
		return response.setStatus(0).build();
	}

	/** The page of records just before end id (the newest page without one), oldest first, and the other side. */
	static HYChat.ChatRecordResponse chatRecord(Session session, HYChat.ChatRecordRequest request) {
		List<HYChat.MessageRecord> chat = chat(request.getMsgId(), request.getFromId());
		int end = request.hasEndId() ? 0 : chat.size();
		for (int i = 0; i < chat.size(); i++) {
			if (chat.get(i).getMsg().getId().equals(request.getEndId())) {
				end = i;
			}
		}
		HYUser.User toUser = HYUser.User.getDefaultInstance();
		for (String id : request.getMsgId().split("_")) {
			if (!request.getMsgId().equals(J1_DOCTOR) && !id.equals(String.valueOf(request.getFromId()))) {
				toUser = user(Integer.parseInt(id));
			}
		}
		return HYChat.ChatRecordResponse.newBuilder().setStatus(0).addAllMsgList(chat.subList(Math.max(0, end - PAGE_SIZE), end))
				.setToUser(toUser).build();
	}

	/** The doctor, and how many other patients' orders with it, opened before the user's, it has not answered yet. */
	static HYChat.DocWithIDResponse docWithId(Session session, HYChat.DocWithIDRequest request) {
		StandInState state = StandInServer.state();
		HYDoctor.Doctor doctor = DoctorHandlers.doctor(request.getDoctorId());
		if (doctor == null) {
			return HYChat.DocWithIDResponse.newBuilder().setStatus(-1).setMsg("该医生不存在").build();
		}
		Integer mine = orderOf(session.userId, doctor.getId());
		int queue = 0;
		for (HYTrade.ConsultOrder order : state.orders) {
			int patient = state.orderParties.get(order.getId())[0];
			if (state.orderParties.get(order.getId())[1] == doctor.getId() && patient != session.userId
					&& (mine == null || order.getId() < mine) && !answered(patient, doctor.getId())) {
				queue++;
			}
		}
		return HYChat.DocWithIDResponse.newBuilder().setStatus(0).setDoctor(doctor).setUserInQueue(queue).build();
	}

	/** A logged-in user's first shake wins the next bonus of the data file; later shakes win nothing. */
	static HYChat.ShakeResponse shake(Session session, HYChat.ShakeRequest request) {
		StandInState state = StandInServer.state();
		HYChat.ShakeResponse.Builder response = HYChat.ShakeResponse.newBuilder();
		if (session.userId <= 0) {
			return response.setStatus(-1).setMsg("请先登录").build();
		}
		if (state.bonuses.containsKey(session.userId)) {
			return response.setStatus(-1).setMsg("您已经领过抵用券了").build();
		}
		// bonus|name
		List<String[]> bonuses = state.records("bonus");
		String bonus = bonuses.get(state.bonuses.size() % bonuses.size())[0];
		state.bonuses.put(session.userId, bonus);
		return response.setStatus(0).setBonus(bonus).build();
	}

	/** The user's orders, newest first, the page after the order with the start id. */
	static HYTrade.AllMyConsultOrdersResponse consultOrders(Session session, HYTrade.AllMyConsultOrdersRequest request) {
		StandInState state = StandInServer.state();
		HYTrade.AllMyConsultOrdersResponse.Builder response = HYTrade.AllMyConsultOrdersResponse.newBuilder().setStatus(0);
		for (int i = state.orders.size() - 1; i >= 0 && response.getOrdersCount() < PAGE_SIZE; i--) {
			HYTrade.ConsultOrder order = state.orders.get(i);
			if (state.orderParties.get(order.getId())[0] == request.getUserId()
					&& (!request.hasStartId() || order.getId() < request.getStartId())) {
				response.addOrders(order);
			}
		}
		return response.build();
	}

	private static Integer orderOf(int patient, int doctor) {
		for (HYTrade.ConsultOrder order : StandInServer.state().orders) {
			int[] parties = StandInServer.state().orderParties.get(order.getId());
			if (parties[0] == patient && parties[1] == doctor) {
				return order.getId();
			}
		}
		return null;
	}

	/** Whether the doctor has written to the patient (the app's msgId puts the smaller id first). */
	private static boolean answered(int patient, int doctor) {
		for (HYChat.MessageRecord record : chat(Math.min(patient, doctor) + "_" + Math.max(patient, doctor), patient)) {
			if (record.getToId() == patient) {
				return true;
			}
		}
		return false;
	}

	/** A conversation's records, oldest first; the J1 doctor's is kept per user. */
	private static List<HYChat.MessageRecord> chat(String msgId, int userId) {
		String key = msgId.equals(J1_DOCTOR) ? J1_DOCTOR + "#" + userId : msgId;
		return StandInServer.state().chats.computeIfAbsent(key, k -> new CopyOnWriteArrayList<HYChat.MessageRecord>());
	}

	/** A doctor or a patient as the User a message names. */
	private static HYUser.User user(int id) {
		HYDoctor.Doctor doctor = DoctorHandlers.doctor(id);
		if (doctor != null) {
			return HYUser.User.newBuilder().setId(id).setRealname(doctor.getRealname()).setImageUrl(doctor.getImageUrl()).build();
		}
		HYUser.User user = StandInServer.state().userById(id);
		return user != null ? user : HYUser.User.newBuilder().setId(id).build();
	}
}
