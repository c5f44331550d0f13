// Stand-in server (see StandInServer): the health encyclopedia, illnesses by department and drugs by
// safety class, from the data file.
package standin;

import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BaikeHandlers {

	/** Drugs in one DrugSecurityResponse. */
	static final int DRUG_PAGE = 10;

	// illness|id|department|sub-department|name
	// drug|id|safety class|name|description

	static String pageUrl(String type, String id) {
		return "http://mobile-web.example/baike/" + type + "/" + id + ".html";
	}

	static HYBaike.HealthBaikeResponse healthBaike(Session session, HYBaike.HealthBaikeRequest request) {
		int amount = StandInServer.state().records("illness").size() + StandInServer.state().records("drug").size();
		return HYBaike.HealthBaikeResponse.newBuilder().setStatus(0).setBaikeAmount("已收录" + amount + "个词条").build();
	}

	/** Departments, their sub-departments, and these the illnesses with their pages, in file order. */
	static HYBaike.IllnessCheckResponse illnessCheck(Session session, HYBaike.IllnessCheckRequest request) {
		Map<String, Map<String, HYQuestion.Department.Builder>> departments = new LinkedHashMap<String, Map<String, HYQuestion.Department.Builder>>();
		for (String[] f : StandInServer.state().records("illness")) {
			departments.computeIfAbsent(f[1], name -> new LinkedHashMap<String, HYQuestion.Department.Builder>())
					.computeIfAbsent(f[2], name -> HYQuestion.Department.newBuilder().setName(name))
					.addChildren(HYQuestion.Department.newBuilder().setName(f[3]).setUrl(pageUrl("illness", f[0])));
		}
		HYBaike.IllnessCheckResponse.Builder response = HYBaike.IllnessCheckResponse.newBuilder().setStatus(0);
		for (Map.Entry<String, Map<String, HYQuestion.Department.Builder>> department : departments.entrySet()) {
			HYQuestion.Department.Builder parent = HYQuestion.Department.newBuilder().setName(department.getKey());
			for (HYQuestion.Department.Builder child : department.getValue().values()) {
				parent.addChildren(child);
			}
			response.addCheckPart(parent);
		}
		return response.build();
	}

	/** Illness and drug names that start with the condition. */
	static HYBaike.SearchRemindResponse searchRemind(Session session, HYBaike.SearchRemindRequest request) {
		Set<String> names = new LinkedHashSet<String>();
		for (String[] f : StandInServer.state().records("illness")) {
			if (f[3].startsWith(request.getCondition().trim())) {
				names.add(f[3]);
			}
		}
		for (String[] f : StandInServer.state().records("drug")) {
			if (f[2].startsWith(request.getCondition().trim())) {
				names.add(f[2]);
			}
		}
		return HYBaike.SearchRemindResponse.newBuilder().setStatus(0).addAllResult(names).build();
	}

	/** Drugs and illnesses whose name holds the condition; the type limits the search to one of them. */
	static HYBaike.SearchBaikeResponse searchBaike(Session session, HYBaike.SearchBaikeRequest request) {
		String condition = request.getCondition().trim();
		if (condition.isEmpty()) {
			return HYBaike.SearchBaikeResponse.newBuilder().setStatus(-1).setMsg("请输入搜索内容").build();
		}
		HYBaike.SearchBaikeResponse.Builder response = HYBaike.SearchBaikeResponse.newBuilder().setStatus(0);
		if (request.getType() != HYBaike.SearchType.SearchIllness) {
			for (String[] f : StandInServer.state().records("drug")) {
				if (f[2].contains(condition)) {
					response.addDrugs(HYHome.SearchRecord.newBuilder().setUrl(pageUrl("drug", f[0])).setTitle(f[2]).setContent(f[3]));
				}
			}
		}
		if (request.getType() != HYBaike.SearchType.SearchDrug) {
			for (String[] f : StandInServer.state().records("illness")) {
				if (f[3].contains(condition)) {
					response.addIllnesses(HYHome.SearchRecord.newBuilder().setUrl(pageUrl("illness", f[0])).setTitle(f[3])
							.setContent(f[1] + " " + f[2]));
				}
			}
		}
		return response.build();
	}

	/**
	 * The safety classes and a page of the drugs of the condition's class (the first class without
	 * one), those after start_id.
	 */
	static HYBaike.DrugSecurityResponse drugSecurity(Session session, HYBaike.DrugSecurityRequest request) {
		Set<String> classes = new LinkedHashSet<String>();
		for (String[] f : StandInServer.state().records("drug")) {
			classes.add(f[1]);
		}
		HYBaike.DrugSecurityResponse.Builder response = HYBaike.DrugSecurityResponse.newBuilder().setStatus(0).addAllSecurityClass(classes);
		String condition = request.hasCondition() ? request.getCondition() : classes.isEmpty() ? "" : classes.iterator().next();
		List<HYDossier.Drug> page = new ArrayList<HYDossier.Drug>();
		for (String[] f : StandInServer.state().records("drug")) {
			int id = Integer.parseInt(f[0]);
			if (f[1].equals(condition) && (!request.hasStartId() || id > request.getStartId()) && page.size() < DRUG_PAGE) {
				page.add(HYDossier.Drug.newBuilder().setId(id).setName(f[2]).setDescription(f[3]).setUrl(pageUrl("drug", f[0])).build());
			}
		}
		return response.addAllDrugs(page).build();
	}
}
