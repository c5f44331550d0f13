package com.j1.wireless.sender;

import static org.junit.Assert.assertEquals;

import com.j1.pb.model.HYUser;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HYReceiveTaskTest {

	/** A reply whose body comes in two reads reaches its callback whole. */
	@Test
	public void bodyInTwoReadsArrivesWhole() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			HYConnect connect = new HYConnect(loopback.getHostAddress(), server.getLocalPort(), 6000);
			Socket peer = server.accept();

			final Object[] received = new Object[1];
			final CountDownLatch done = new CountDownLatch(1);
			HYReceiveTask task = new HYReceiveTask();
			task.token = HYSender.createRequestToken();
			task.callback = new HYSenderCallBack() {
				@Override
				public boolean senderSuccess(HYReceiveTask t) {
					received[0] = t.responseEntity.entity;
					done.countDown();
					return true;
				}

				@Override
				public boolean senderFailure(HYReceiveTask t) {
					return false;
				}
			};
			HYBusinessController.shareInstance().addTask(task);

			HYUser.LoginResponse reply = HYUser.LoginResponse.newBuilder().setStatus(0).setToken("token")
					.setUser(HYUser.User.newBuilder().setId(7).setRealname("张三").setMobile("13800000000")).build();
			HYRequestEntity frame = HYBusiness.shareInstance().executeRequest(reply);
			frame.setToken(task.token);
			byte[] data = frame.data();
			int first = HYPacket.HEADER_LENGTH + 10;
			OutputStream out = peer.getOutputStream();
			out.write(data, 0, first);
			out.flush();

			// as HYKeepAliveManager's poll loop
			while (connect.sel.select(1000) == 0) {
			}
			Iterator<SelectionKey> keys = connect.sel.selectedKeys().iterator();
			connect.executeSelectKey(keys.next());
			keys.remove();

			Thread.sleep(300);
			out.write(data, first, data.length - first);
			out.flush();
			done.await(10, TimeUnit.SECONDS);
			assertEquals(reply, received[0]);
			peer.close();
			connect.disconnect();
		}
	}
}
