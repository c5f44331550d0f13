// Stand-in server (see StandInServer): case records per user. The list (paging by start id), removing one,
// one record with its courses in time order, and AddIllRequest: a new record with its first course, a new
// course of a record, or changes to a record (its recovery date).
package standin;

import com.j1.pb.model.HYDossier;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class DossierHandlers {

	/** Records per page, as the app's Constants.PAGE_SIZE. */
	private static final int PAGE_SIZE = 10;

	/** Newest first. */
	static HYDossier.IllHistoryResponse illHistory(Session session, HYDossier.IllHistoryRequest request) {
		List<HYDossier.SingleIll> list = new ArrayList<HYDossier.SingleIll>();
		for (HYDossier.SingleIll ill : ills(request.hasUserId() ? request.getUserId() : session.userId)) {
			list.add(0, ill);
		}
		int from = request.hasStartId() ? list.size() : 0;
		for (int i = 0; i < list.size() && request.hasStartId(); i++) {
			if (list.get(i).getId() == request.getStartId()) {
				from = i + 1;
			}
		}
		return HYDossier.IllHistoryResponse.newBuilder().setStatus(0)
				.addAllIllList(list.subList(from, Math.min(from + PAGE_SIZE, list.size()))).build();
	}

	static HYDossier.RemoveIllHistoryResponse removeIll(Session session, HYDossier.RemoveIllHistoryRequest request) {
		if (!ills(session.userId).removeIf(ill -> ill.getId() == request.getCaseId())) {
			return HYDossier.RemoveIllHistoryResponse.newBuilder().setStatus(-1).setMsg("病例不存在").build();
		}
		StandInServer.state().courses.remove(request.getCaseId());
		return HYDossier.RemoveIllHistoryResponse.newBuilder().setStatus(0).build();
	}

	static HYDossier.SingleIllDetailResponse illDetail(Session session, HYDossier.SingleIllDetailRequest request) {
		HYDossier.SingleIll ill = find(session.userId, request.getCaseId());
		if (ill == null) {
			return HYDossier.SingleIllDetailResponse.newBuilder().setStatus(-1).setMsg("病例不存在").build();
		}
		List<HYDossier.SingleTreatment> courses = new ArrayList<HYDossier.SingleTreatment>(courses(ill.getId()));
		courses.sort(Comparator.comparing(course -> day(course.getBeginDate())));
		return HYDossier.SingleIllDetailResponse.newBuilder().setStatus(0).setSingleIll(ill).addAllTreatments(courses).build();
	}

	static HYDossier.AddIllResponse addIll(Session session, HYDossier.AddIllRequest request) {
		StandInState state = StandInServer.state();
		HYDossier.AddIllResponse.Builder response = HYDossier.AddIllResponse.newBuilder();
		if (session.userId <= 0) {
			return response.setStatus(-1).setMsg("请先登录").build();
		}
		HYDossier.SingleIll ill = request.getIll();
		if (!ill.hasId()) {
			ill = ill.toBuilder().setId(state.nextId.incrementAndGet()).build();
			ills(session.userId).add(ill);
		} else if (find(session.userId, ill.getId()) == null) {
			return response.setStatus(-1).setMsg("病例不存在").build();
		} else if (!request.hasTreatment()) {
			List<HYDossier.SingleIll> list = ills(session.userId);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == ill.getId()) {
					list.set(i, list.get(i).toBuilder().mergeFrom(ill).build());
				}
			}
		}
		if (request.hasTreatment()) {
			courses(ill.getId()).add(request.getTreatment().toBuilder().setId(state.nextId.incrementAndGet()).build());
		}
		return response.setStatus(0).build();
	}

	private static List<HYDossier.SingleIll> ills(int userId) {
		return StandInServer.state().ills.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<HYDossier.SingleIll>());
	}

	private static List<HYDossier.SingleTreatment> courses(int illId) {
		return StandInServer.state().courses.computeIfAbsent(illId, k -> new CopyOnWriteArrayList<HYDossier.SingleTreatment>());
	}

	private static HYDossier.SingleIll find(int userId, int illId) {
		for (HYDossier.SingleIll ill : ills(userId)) {
			if (ill.getId() == illId) {
				return ill;
			}
		}
		return null;
	}

	/** The app sends "2014-09-05" from one form and "2014-9-5" from the other. */
	private static LocalDate day(String date) {
		try {
			return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-M-d"));
		} catch (RuntimeException e) {
			return LocalDate.MIN;
		}
	}
}
