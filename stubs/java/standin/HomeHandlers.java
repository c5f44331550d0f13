// Stand-in server (see StandInServer): the hall's banner, the department list, health news and
// scanned codes from the data file; home sessions pushed to the app and its answers.
package standin;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class HomeHandlers {

	/** Days of news in one NewsResponse. */
	static final int NEWS_DAYS = 2;

	/** The URL under which UploadFiles serves a file of the data file. */
	static String fileUrl(String name) {
		return "http://files.example/upload/files/" + name;
	}

	static HYHome.HomeBannerResponse homeBanner(Session session, HYHome.HomeBannerRequest request) {
		HYHome.HomeBannerResponse.Builder response = HYHome.HomeBannerResponse.newBuilder().setStatus(0);
		// banner|id|image file|target url
		for (String[] f : StandInServer.state().records("banner")) {
			response.addHomeBanner(HYHome.HomeBanner.newBuilder().setId(Integer.parseInt(f[0]))
					.setImageUrl(fileUrl(f[1])).setTargetUrl(f[2]));
		}
		return response.build();
	}

	static HYQuestion.GetDepartmentResponse department(Session session, HYQuestion.GetDepartmentRequest request) {
		HYQuestion.GetDepartmentResponse.Builder response = HYQuestion.GetDepartmentResponse.newBuilder().setStatus(0);
		// department|name
		for (String[] f : StandInServer.state().records("department")) {
			response.addDepartmentList(HYQuestion.Department.newBuilder().setName(f[0]));
		}
		return response.build();
	}

	/** The latest NEWS_DAYS days before end_date (all days without one), oldest first, as the app lists them. */
	static HYHome.NewsResponse news(Session session, HYHome.NewsRequest request) {
		TreeMap<String, HYHome.NewsByDay.Builder> days = new TreeMap<String, HYHome.NewsByDay.Builder>();
		// news|date|text|image file|target url
		for (String[] f : StandInServer.state().records("news")) {
			if (!request.hasEndDate() || f[0].compareTo(request.getEndDate()) < 0) {
				days.computeIfAbsent(f[0], date -> HYHome.NewsByDay.newBuilder().setDate(date)).addNews(HYHome.News.newBuilder()
						.setContent(f[1]).setImgUrl(fileUrl(f[2])).setTargetUrl(f[3]));
			}
		}
		List<HYHome.NewsByDay.Builder> all = new ArrayList<HYHome.NewsByDay.Builder>(days.values());
		HYHome.NewsResponse.Builder response = HYHome.NewsResponse.newBuilder().setStatus(0);
		for (HYHome.NewsByDay.Builder day : all.subList(Math.max(all.size() - NEWS_DAYS, 0), all.size())) {
			response.addNews(day);
		}
		return response.build();
	}

	/** The page of a scanned code; an unknown code has none. */
	static HYHome.ScanResponse scan(Session session, HYHome.ScanRequest request) {
		if (request.getBarcode().trim().isEmpty()) {
			return HYHome.ScanResponse.newBuilder().setStatus(-1).setMsg("条码为空，请重新扫描").build();
		}
		HYHome.ScanResponse.Builder response = HYHome.ScanResponse.newBuilder().setStatus(0);
		// scan|barcode|target url
		for (String[] f : StandInServer.state().records("scan")) {
			if (f[0].equals(request.getBarcode().trim())) {
				response.setTargetUrl(f[1]);
			}
		}
		return response.build();
	}

	/**
	 * Pushes home sessions (a doctor's answer, a reminder, a notice...) to the user's connections, -1 for
	 * those where nobody is logged in; the ids are the sessions' msg ids, which the app's answer repeats.
	 */
	public static String pushHomeSessions(int userId, HYHome.HomeSession... sessions) {
		StringBuilder ids = new StringBuilder();
		for (HYHome.HomeSession s : sessions) {
			ids.append(ids.length() == 0 ? "" : ",").append(s.getMsgId());
		}
		StandInServer.push(userId, HYHome.GetHomePageRequest.newBuilder().addAllSessionList(Arrays.asList(sessions))
				.setIds(ids.toString()).build());
		return ids.toString();
	}

	/** The app's answer to pushed home sessions: status 0 when it has stored them. */
	static GeneratedMessage homePageAnswer(Session session, HYHome.GetHomePageResponse response) {
		if (response.getStatus() == 0) {
			StandInServer.state().homeSessionsStored.add(response.getIds());
		}
		return null;
	}
}
