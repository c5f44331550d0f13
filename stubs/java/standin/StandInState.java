// Stand-in server (see StandInServer): its state, in memory. Each area adds the fields it needs.
package standin;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYTrade;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInState {

	/** The data file's records by type: "type|field|field..." gives key type, value the fields. */
	private final Map<String, List<String[]>> catalogue = new ConcurrentHashMap<String, List<String[]>>();

	/** Users by mobile, and MD5(password) by mobile (the app sends MD5 hex). */
	public final Map<String, HYUser.User> users = new ConcurrentHashMap<String, HYUser.User>();
	public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** SMS codes sent, by mobile, and the mobiles whose code was checked (register steps 1 and 2). */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	public final Set<String> verifiedMobiles = ConcurrentHashMap.newKeySet();
	/** Login tokens: token to user id. */
	public final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
	/** The user each device (its uuid from the handshake) is logged in as, set by login and registration. */
	public final Map<String, Integer> deviceUsers = new ConcurrentHashMap<String, Integer>();
	/** Uploaded files by name (UploadFiles). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	/** The ids of pushed home sessions that the app answered as stored (HomeHandlers). */
	public final Set<String> homeSessionsStored = ConcurrentHashMap.newKeySet();

	public final AtomicInteger nextId = new AtomicInteger(1000);

	/** Questions in the order asked, each one's asker (user id) and answers by question id (QuestionHandlers). */
	public final List<HYQuestion.SingleQuestion> questions = new CopyOnWriteArrayList<HYQuestion.SingleQuestion>();
	public final Map<String, Integer> askers = new ConcurrentHashMap<String, Integer>();
	public final Map<String, List<HYQuestion.SingleAnswer>> answers = new ConcurrentHashMap<String, List<HYQuestion.SingleAnswer>>();
	/** Case records by user id in the order made, and each record's courses by record id (DossierHandlers). */
	public final Map<Integer, List<HYDossier.SingleIll>> ills = new ConcurrentHashMap<Integer, List<HYDossier.SingleIll>>();
	public final Map<Integer, List<HYDossier.SingleTreatment>> courses = new ConcurrentHashMap<Integer, List<HYDossier.SingleTreatment>>();

	/** Consult orders in the order opened, each one's {patient id, doctor id} by order id, the chat records by msgId
	 * (the J1 doctor's "1" per user: "1#userId"), oldest first, and the bonus each user won (ChatHandlers). */
	public final List<HYTrade.ConsultOrder> orders = new CopyOnWriteArrayList<HYTrade.ConsultOrder>();
	public final Map<Integer, int[]> orderParties = new ConcurrentHashMap<Integer, int[]>();
	public final Map<String, List<HYChat.MessageRecord>> chats = new ConcurrentHashMap<String, List<HYChat.MessageRecord>>();
	public final Map<Integer, String> bonuses = new ConcurrentHashMap<Integer, String>();

	StandInState(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\|", -1);
			String[] values = new String[fields.length - 1];
			for (int i = 1; i < fields.length; i++) {
				values[i - 1] = fields[i].trim();
			}
			records(fields[0].trim()).add(values);
		}
		// user|id|mobile|password|realname|gender|age
		for (String[] f : records("user")) {
			addUser(Integer.parseInt(f[0]), f[1], MD5Utils.Md5(f[2]), f[3], f[4], Integer.parseInt(f[5]));
		}
		// question|id|asker's user id|department|sex|age|date|question
		for (String[] f : records("question")) {
			questions.add(HYQuestion.SingleQuestion.newBuilder().setId(f[0]).setDepartment(f[2]).setSex(f[3]).setAge(f[4])
					.setCreateDate(f[5]).setQuestionInfo(f[6]).build());
			askers.put(f[0], Integer.parseInt(f[1]));
		}
		// file|name
		for (String[] f : records("file")) {
			files.put(f[0], Files.readAllBytes(data.resolveSibling(f[0])));
		}
	}

	/** The data file's records of one type, in file order. */
	public List<String[]> records(String type) {
		return catalogue.computeIfAbsent(type, k -> new ArrayList<String[]>());
	}

	public HYUser.User addUser(int id, String mobile, String md5Password, String realname, String gender, int age) {
		HYUser.User user = HYUser.User.newBuilder().setId(id).setMobile(mobile).setRealname(realname)
				.setGender(gender).setAge(age).build();
		users.put(mobile, user);
		passwords.put(mobile, md5Password);
		return user;
	}

	public HYUser.User userById(int id) {
		for (HYUser.User user : users.values()) {
			if (user.getId() == id) {
				return user;
			}
		}
		return null;
	}
}
