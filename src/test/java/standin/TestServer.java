package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.GeneratedMessage;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.HYSender;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.DataInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For tests: the stand-in server in the test's JVM, and waiting for replies on the main looper. A test class
 * that extends it has the server running while its tests run.
 */
public class TestServer {

	protected static StandInState server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = start();
	}

	@AfterClass
	public static void stopServer() {
		stop();
	}

	/** Starts the server (waiting while another test run holds its ports) and sets the socket host as WelcomeActivity does. */
	public static StandInState start() throws Exception {
		long end = System.currentTimeMillis() + 180000;
		StandInState state;
		while (true) {
			try {
				state = StandInServer.start();
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		Constants.setSOCKET_SERVER_HOST(InetAddress.getByName("api.healthapp.example").getHostAddress());
		return state;
	}

	public static void stop() {
		StandInServer.stop();
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds; fails after 20 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no result within 20 s");
			}
			Thread.sleep(20);
		}
	}

	/** Another device: sends one request on a connection of its own and returns the reply. */
	public static Object otherDevice(GeneratedMessage request) throws Exception {
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
		entity.setToken(HYSender.createRequestToken());
		try (Socket socket = new Socket(Constants.getSOCKET_SERVER_HOST(), Constants.SOCKET_SERVER_PORT)) {
			socket.getOutputStream().write(entity.data());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int serviceCode = in.readInt();
				int token = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readInt();
				in.readFully(body);
				if (token == entity.packet.token) {
					return HYBusiness.shareInstance().executeResponseWithServiceCode(serviceCode, ByteBuffer.wrap(body));
				}
			}
		}
	}
}
