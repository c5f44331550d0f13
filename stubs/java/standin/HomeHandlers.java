// Stand-in server (see StandInServer): the hall's banner and the department list, from the data file.
package standin;

import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;

class HomeHandlers {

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
}
