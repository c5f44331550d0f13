// Stand-in server (see StandInServer): heartbeat and device handshake.
package standin;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.model.HYSystem;

import java.util.UUID;

class SystemHandlers {

	/** The heartbeat is echoed. */
	static GeneratedMessage keepLive(Session session, HYSystem.KeepLiveRequest request) {
		return request;
	}

	/** Answers, then pushes VerifyResponse with the connection's device token; the connection has its device's user. */
	static GeneratedMessage deviceInfo(Session session, HYSystem.deviceInfoRequest request) {
		session.deviceUuid = request.getUuid();
		session.userId = StandInServer.state().deviceUsers.getOrDefault(request.getUuid(), -1);
		session.deviceToken = UUID.randomUUID().toString();
		StandInServer.log("device " + request.getUuid() + " version " + request.getAppVersion() + " channel " + request.getChannel());
		session.reply(HYSystem.deviceInfoResponse.getDefaultInstance());
		session.push(HYSystem.VerifyResponse.newBuilder().setStatus(0).setToken(session.deviceToken).build());
		return null;
	}
}
