// Stand-in server (see StandInServer): its state, in memory. Each area adds the fields it needs.
package standin;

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
	/** Uploaded files by name (UploadFiles). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public final AtomicInteger nextId = new AtomicInteger(1000);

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
