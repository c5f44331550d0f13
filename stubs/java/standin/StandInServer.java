// Stands in for the app's server, which cannot be had: the app's socket protocol on 127.0.0.1:443
// and the upload/file service (UploadFiles) on 127.0.0.1:80, with its state in memory.
// Each frame, either way, is a 16-byte header of four big-endian ints (serviceCode, token, bodyLength,
// 0 reserved), then bodyLength bytes of the protobuf body, AES/ECB/PKCS5Padding-encrypted with
// HYBusiness's key except for KeepLiveRequest 3408 and forceOfflineRequest 3421 (HYRequestEntity.data(),
// HYBusiness.cipher, ServiceCodeMapping.isDecode).
package standin;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYTrade;
import com.j1.pb.model.HYUser;
import com.j1.pb.service.mapping.ServiceCodeMapping;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

	/** Answers one request; the reply goes back under the request's token (null: no reply). */
	public interface Handler<Q extends Message> {
		GeneratedMessage handle(Session session, Q request) throws Exception;
	}

	static final Map<Integer, Handler<Message>> HANDLERS = new HashMap<Integer, Handler<Message>>();

	// Every request the server answers, by its service code. Each area's handlers live in their own file.
	static {
		on(HYSystem.KeepLiveRequest.class, SystemHandlers::keepLive);
		on(HYSystem.deviceInfoRequest.class, SystemHandlers::deviceInfo);
		on(HYUser.RegisterRequest.class, AccountHandlers::register);
		on(HYUser.RegisterStop2Request.class, AccountHandlers::checkCode);
		on(HYUser.RegisterStop3Request.class, AccountHandlers::setPassword);
		on(HYUser.LoginRequest.class, AccountHandlers::login);
		on(HYUser.UserDetailRequest.class, AccountHandlers::userDetail);
		on(HYHome.HomeBannerRequest.class, HomeHandlers::homeBanner);
		on(HYQuestion.GetDepartmentRequest.class, HomeHandlers::department);
		on(HYHome.NewsRequest.class, HomeHandlers::news);
		on(HYHome.ScanRequest.class, HomeHandlers::scan);
		on(HYHome.GetHomePageResponse.class, HomeHandlers::homePageAnswer);
		on(HYBaike.HealthBaikeRequest.class, BaikeHandlers::healthBaike);
		on(HYBaike.IllnessCheckRequest.class, BaikeHandlers::illnessCheck);
		on(HYBaike.SearchRemindRequest.class, BaikeHandlers::searchRemind);
		on(HYBaike.SearchBaikeRequest.class, BaikeHandlers::searchBaike);
		on(HYBaike.DrugSecurityRequest.class, BaikeHandlers::drugSecurity);
		on(HYQuestion.AllQuestionRequest.class, QuestionHandlers::allQuestion);
		on(HYQuestion.PostQuestionRequest.class, QuestionHandlers::postQuestion);
		on(HYQuestion.GetMyQuestionRequest.class, QuestionHandlers::myQuestion);
		on(HYQuestion.GetQuestionDetailRequest.class, QuestionHandlers::questionDetail);
		on(HYQuestion.PostAnswerRequest.class, QuestionHandlers::postAnswer);
		on(HYDossier.IllHistoryRequest.class, DossierHandlers::illHistory);
		on(HYDossier.RemoveIllHistoryRequest.class, DossierHandlers::removeIll);
		on(HYDossier.SingleIllDetailRequest.class, DossierHandlers::illDetail);
		on(HYDossier.AddIllRequest.class, DossierHandlers::addIll);
		on(HYDoctor.AllDocRequest.class, DoctorHandlers::allDoc);
		on(HYDoctor.GetDoctorInfoRequest.class, DoctorHandlers::doctorInfo);
		on(HYDoctor.PrivateDocRequest.class, DoctorHandlers::privateDoc);
		on(HYChat.ChatVerifyRequest.class, ChatHandlers::chatVerify);
		on(HYChat.SendMsgRequest.class, ChatHandlers::sendMsg);
		on(HYChat.ChatRecordRequest.class, ChatHandlers::chatRecord);
		on(HYChat.DocWithIDRequest.class, ChatHandlers::docWithId);
		on(HYChat.ShakeRequest.class, ChatHandlers::shake);
		on(HYTrade.AllMyConsultOrdersRequest.class, ChatHandlers::consultOrders);
	}

	@SuppressWarnings("unchecked")
	static <Q extends Message> void on(Class<Q> request, Handler<Q> handler) {
		HANDLERS.put(ServiceCodeMapping.getCodeByModel(request.getName()), (Handler<Message>) (Handler<?>) handler);
	}

	private static StandInState state;
	private static ServerSocket socketServer;
	private static HttpServer httpServer;
	static final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Binds 127.0.0.1:443 and :80 with fresh state from stubs/data/catalogue.txt. */
	public static synchronized StandInState start() throws IOException {
		state = new StandInState(Paths.get("stubs/data/catalogue.txt"));
		socketServer = new ServerSocket();
		try {
			socketServer.setReuseAddress(true);
			socketServer.bind(new InetSocketAddress("127.0.0.1", 443));
			httpServer = UploadFiles.start(state);
		} catch (IOException e) {
			socketServer.close();
			throw e;
		}
		final ServerSocket server = socketServer;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						Session session = new Session(socket);
						sessions.add(session);
						Thread thread = new Thread(session, "standin " + socket.getPort());
						thread.setDaemon(true);
						thread.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "standin accept");
		acceptor.setDaemon(true);
		acceptor.start();
		log("listening on 127.0.0.1:443 (socket) and 127.0.0.1:80 (http)");
		return state;
	}

	public static synchronized void stop() {
		try {
			socketServer.close();
		} catch (IOException e) {
		}
		httpServer.stop(0);
		for (Session session : sessions) {
			session.close();
		}
		sessions.clear();
		log("stopped");
	}

	public static StandInState state() {
		return state;
	}

	/** Pushes a frame to every connection the user is logged in on. */
	public static void push(int userId, GeneratedMessage message) {
		for (Session session : sessions) {
			if (session.userId == userId) {
				session.push(message);
			}
		}
	}

	static void log(String line) {
		System.out.println("[standin] " + line);
	}
}
