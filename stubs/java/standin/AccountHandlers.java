// Stand-in server (see StandInServer): register (SMS code, code check, password), login, user detail.
package standin;

import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;

import java.security.SecureRandom;
import java.util.UUID;

class AccountHandlers {

	private static final SecureRandom random = new SecureRandom();

	/** Step 1: the SMS code goes to the server's log, standing in for the SMS gateway. */
	static HYUser.RegisterResponse register(Session session, HYUser.RegisterRequest request) {
		StandInState state = StandInServer.state();
		HYUser.RegisterResponse.Builder response = HYUser.RegisterResponse.newBuilder();
		if (!request.getMobile().matches("1[0-9]{10}")) {
			return response.setStatus(-1).setMsg("手机号码格式不正确").build();
		}
		if (state.users.containsKey(request.getMobile())) {
			return response.setStatus(-1).setMsg("该手机号码已注册").build();
		}
		String code = String.format("%06d", random.nextInt(1000000));
		state.smsCodes.put(request.getMobile(), code);
		StandInServer.log("SMS to " + request.getMobile() + ": 验证码 " + code);
		return response.setStatus(0).setMsg("验证码已发送").build();
	}

	/** Step 2: the code sent to the mobile. */
	static HYUser.RegisterStop2Response checkCode(Session session, HYUser.RegisterStop2Request request) {
		StandInState state = StandInServer.state();
		HYUser.RegisterStop2Response.Builder response = HYUser.RegisterStop2Response.newBuilder();
		String code = state.smsCodes.get(request.getMobile());
		if (code == null || !code.equals(request.getVerifyCode())) {
			return response.setStatus(-1).setMsg("验证码错误").build();
		}
		state.smsCodes.remove(request.getMobile());
		state.verifiedMobiles.add(request.getMobile());
		return response.setStatus(0).build();
	}

	/** Step 3: the password (MD5 as sent) creates the user, who is then logged in. */
	static HYUser.RegisterStop3Response setPassword(Session session, HYUser.RegisterStop3Request request) {
		StandInState state = StandInServer.state();
		HYUser.RegisterStop3Response.Builder response = HYUser.RegisterStop3Response.newBuilder();
		if (!state.verifiedMobiles.contains(request.getMobile())) {
			return response.setStatus(-1).setMsg("请先验证手机号码").build();
		}
		if (request.getPassword().isEmpty()) {
			return response.setStatus(-1).setMsg("请设置密码").build();
		}
		state.verifiedMobiles.remove(request.getMobile());
		HYUser.User user = state.addUser(state.nextId.incrementAndGet(), request.getMobile(), request.getPassword(), "", "", 0);
		return response.setStatus(0).setUser(user).setToken(signIn(session, user)).build();
	}

	static HYUser.LoginResponse login(Session session, HYUser.LoginRequest request) {
		StandInState state = StandInServer.state();
		HYUser.LoginResponse.Builder response = HYUser.LoginResponse.newBuilder();
		HYUser.User user = state.users.get(request.getMobile());
		if (user == null) {
			return response.setStatus(-1).setMsg("该手机号码尚未注册").build();
		}
		if (!state.passwords.get(request.getMobile()).equals(request.getPassword())) {
			return response.setStatus(-1).setMsg("密码错误").build();
		}
		return response.setStatus(0).setUser(user).setToken(signIn(session, user)).build();
	}

	static HYUser.UserDetailResponse userDetail(Session session, HYUser.UserDetailRequest request) {
		HYUser.User user = StandInServer.state().userById(request.getUserId());
		if (user == null) {
			return HYUser.UserDetailResponse.newBuilder().setStatus(-1).setMsg("用户不存在").build();
		}
		return HYUser.UserDetailResponse.newBuilder().setStatus(0).setUser(user).build();
	}

	/** Logs the user in on this connection and its device; the connections and devices where the user was before are forced offline. */
	private static String signIn(Session session, HYUser.User user) {
		StandInState state = StandInServer.state();
		for (Session other : StandInServer.sessions) {
			if (other != session && other.userId == user.getId()) {
				other.userId = -1;
				other.push(HYSystem.forceOfflineRequest.newBuilder().setMsg("您的账号已在其他设备登录").build());
			}
		}
		state.tokens.values().removeIf(id -> id == user.getId());
		state.deviceUsers.values().removeIf(id -> id == user.getId());
		if (session.deviceUuid != null) {
			state.deviceUsers.put(session.deviceUuid, user.getId());
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		state.tokens.put(token, user.getId());
		session.userId = user.getId();
		return token;
	}
}
