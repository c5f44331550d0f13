package com.j1.wireless.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

	private static final HYUser.LoginResponse REPLY = HYUser.LoginResponse.newBuilder().setStatus(0).setToken("token")
			.setUser(HYUser.User.newBuilder().setId(7).setRealname("张三").setMobile("13800000000")).build();

	/** A reply whose body comes in two reads reaches its callback whole. */
	@Test
	public void bodyInTwoReadsArrivesWhole() throws Exception {
		HYReceiveTask task = receive(HYPacket.HEADER_LENGTH + 10, true);
		assertFalse(task.responseEntity.isError);
		assertEquals(REPLY, task.responseEntity.entity);
	}

	/** A body that has not come yet when the header is read is waited for. */
	@Test
	public void bodyAfterTheHeaderArrivesWhole() throws Exception {
		HYReceiveTask task = receive(HYPacket.HEADER_LENGTH, true);
		assertFalse(task.responseEntity.isError);
		assertEquals(REPLY, task.responseEntity.entity);
	}

	/** A body cut short by the server closing the connection is an error, not a reply. */
	@Test
	public void bodyCutShortIsAnError() throws Exception {
		HYReceiveTask task = receive(HYPacket.HEADER_LENGTH + 10, false);
		assertTrue(task.responseEntity.isError);
		assertNull(task.responseEntity.entity);
	}

	/**
	 * The reply's frame sent in two parts, the first the given bytes, as the poll loop reads them; the second
	 * part is the rest, or the server closes the connection instead. Returns the receive task once done.
	 */
	private static HYReceiveTask receive(int first, boolean rest) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			HYConnect connect = new HYConnect(loopback.getHostAddress(), server.getLocalPort(), 6000);
			Socket peer = server.accept();

			HYReceiveTask task = new HYReceiveTask();
			task.token = HYSender.createRequestToken();
			task.callback = new HYSenderCallBack() {
				@Override
				public boolean senderSuccess(HYReceiveTask t) {
					return true;
				}

				@Override
				public boolean senderFailure(HYReceiveTask t) {
					return false;
				}
			};
			HYBusinessController.shareInstance().addTask(task);

			HYRequestEntity frame = HYBusiness.shareInstance().executeRequest(REPLY);
			frame.setToken(task.token);
			byte[] data = frame.data();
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
			if (rest) {
				out.write(data, first, data.length - first);
				out.flush();
			} else {
				peer.close();
			}
			long end = System.currentTimeMillis() + 10000;
			while (HYBusinessController.shareInstance().tasks.containsKey(task.token) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			peer.close();
			connect.disconnect();
			return task;
		}
	}

	/** A task sent while all the queue's threads are busy runs once one is free; cancel stops the queue. */
	@Test
	public void aTaskWhileAllThreadsAreBusyRunsLater() throws Exception {
		final CountDownLatch free = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(1);
		HYSenderQueue queue = HYSenderQueue.shareInstance();
		for (int i = 0; i < queue.getMaximumPoolSize(); i++) {
			queue.executeReceiveTask(new HYReceiveTask() {
				@Override
				public void run() {
					try {
						free.await();
					} catch (InterruptedException e) {
					}
				}
			});
		}
		queue.executeReceiveTask(new HYReceiveTask() {
			@Override
			public void run() {
				ran.countDown();
			}
		});
		free.countDown();
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		queue.cancel();
		assertTrue(queue.isShutdown());
	}
}
