// Stand-in server (see StandInServer): one client connection, read frame by frame.
package standin;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class Session implements Runnable {

	/** Push tokens lie above the client's request tokens (100000000..888888888). */
	private static final AtomicInteger pushToken = new AtomicInteger(900000000);

	private final Socket socket;
	private final OutputStream out;
	/** Token of the request being handled. */
	private int token;
	/** The user logged in on this connection, -1 for none. */
	public volatile int userId = -1;
	public String deviceUuid;
	public String deviceToken;

	Session(Socket socket) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				int serviceCode = in.readInt();
				token = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readInt();
				in.readFully(body);
				try {
					Message request = (Message) HYBusiness.shareInstance().executeResponseWithServiceCode(serviceCode, ByteBuffer.wrap(body));
					StandInServer.Handler<Message> handler = StandInServer.HANDLERS.get(serviceCode);
					StandInServer.log("<- " + serviceCode + " " + request.getDescriptorForType().getName() + " token " + token
							+ (handler == null ? " (no handler)" : ""));
					GeneratedMessage reply = handler == null ? null : handler.handle(this, request);
					if (reply != null) {
						reply(reply);
					}
				} catch (Exception e) {
					StandInServer.log("frame " + serviceCode + " failed: " + e);
				}
			}
		} catch (EOFException e) {
			// client closed
		} catch (IOException e) {
			// closed
		} finally {
			close();
			StandInServer.sessions.remove(this);
		}
	}

	/** Answers the request being handled. */
	public void reply(GeneratedMessage message) {
		send(message, token);
	}

	/** Sends a frame the client did not ask for. */
	public void push(GeneratedMessage message) {
		send(message, pushToken.incrementAndGet());
	}

	/** One write per frame, so a body arrives with its header. */
	private synchronized void send(GeneratedMessage message, int token) {
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(message);
		entity.setToken(token);
		try {
			out.write(entity.data());
			out.flush();
			StandInServer.log("-> " + entity.packet.serviceCode + " " + message.getDescriptorForType().getName() + " token " + token);
		} catch (Exception e) {
			StandInServer.log("send failed: " + e);
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
