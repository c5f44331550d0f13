// Stand-in server (see StandInServer): doctors from the data file. All doctors (filtered by city and
// department, paging by key), one doctor, and the doctors a user has consulted; their counts come from the orders.
package standin;

import com.j1.pb.model.HYDoctor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DoctorHandlers {

	/** Doctors per page, as the app's Constants.PAGE_SIZE. */
	private static final int PAGE_SIZE = 10;

	/** showCondition "city=X,department=Y" (either part may be left out). */
	static HYDoctor.AllDocResponse allDoc(Session session, HYDoctor.AllDocRequest request) {
		String city = null, department = null;
		for (String part : request.getShowCondition().split(",")) {
			String[] pair = part.split("=", 2);
			if (pair[0].trim().equals("city") && pair.length == 2) {
				city = pair[1].trim();
			} else if (pair[0].trim().equals("department") && pair.length == 2) {
				department = pair[1].trim();
			}
		}
		List<HYDoctor.Doctor> found = new ArrayList<HYDoctor.Doctor>();
		// doctor|id|realname|title|hospital|department|city|...
		for (String[] f : StandInServer.state().records("doctor")) {
			if ((city == null || city.equals(f[5])) && (department == null || department.equals(f[4]))) {
				found.add(doctor(Integer.parseInt(f[0])));
			}
		}
		return HYDoctor.AllDocResponse.newBuilder().setStatus(0).addAllDoctor(page(found, request.getStartId())).build();
	}

	static HYDoctor.GetDoctorInfoResponse doctorInfo(Session session, HYDoctor.GetDoctorInfoRequest request) {
		HYDoctor.Doctor doctor = doctor(request.getDoctorId());
		if (doctor == null) {
			return HYDoctor.GetDoctorInfoResponse.newBuilder().setStatus(-1).setMsg("该医生不存在").build();
		}
		return HYDoctor.GetDoctorInfoResponse.newBuilder().setStatus(0).setDoctor(doctor).build();
	}

	/** The doctors the user has opened a consult with (ChatHandlers.chatVerify), in the data file's order. */
	static HYDoctor.PrivateDocResponse privateDoc(Session session, HYDoctor.PrivateDocRequest request) {
		Set<Integer> consulted = new HashSet<Integer>();
		for (int[] parties : StandInServer.state().orderParties.values()) {
			if (String.valueOf(parties[0]).equals(request.getUserId())) {
				consulted.add(parties[1]);
			}
		}
		List<HYDoctor.Doctor> found = new ArrayList<HYDoctor.Doctor>();
		for (String[] f : StandInServer.state().records("doctor")) {
			if (consulted.contains(Integer.parseInt(f[0]))) {
				found.add(doctor(Integer.parseInt(f[0])));
			}
		}
		return HYDoctor.PrivateDocResponse.newBuilder().setStatus(0).addAllDoctor(page(found, request.getStartId())).build();
	}

	/** The doctor of the data file with the id (key: the record's place in the file), or null. */
	static HYDoctor.Doctor doctor(int id) {
		List<String[]> records = StandInServer.state().records("doctor");
		for (int i = 0; i < records.size(); i++) {
			// doctor|id|realname|title|hospital|department|city|price|relation type|expert field|intro|education|achievement
			String[] f = records.get(i);
			if (Integer.parseInt(f[0]) == id) {
				Set<Integer> patients = new HashSet<Integer>();
				int consults = 0;
				for (int[] parties : StandInServer.state().orderParties.values()) {
					if (parties[1] == id) {
						patients.add(parties[0]);
						consults++;
					}
				}
				return HYDoctor.Doctor.newBuilder().setKey(i + 1).setId(id).setRealname(f[1]).setTitle(f[2]).setHospital(f[3])
						.setDepartment(f[4]).setConsultPrice(Float.parseFloat(f[6])).setRelationType(f[7]).setExpertField(f[8])
						.setIntro(f[9]).setEducation(f[10]).setAchievement(f[11]).setPatientAmount(patients.size())
						.setConsultAmount(consults).build();
			}
		}
		return null;
	}

	/** The doctors after the one whose key is startKey (0: from the first), one page. */
	private static List<HYDoctor.Doctor> page(List<HYDoctor.Doctor> list, int startKey) {
		List<HYDoctor.Doctor> page = new ArrayList<HYDoctor.Doctor>();
		for (HYDoctor.Doctor doctor : list) {
			if (doctor.getKey() > startKey && page.size() < PAGE_SIZE) {
				page.add(doctor);
			}
		}
		return page;
	}
}
