/*
 * Owns one socket channel registered for reads on its own selector. send writes whole packets
 * under the object lock. executeSelectKey is called when the selector reports data; it assembles
 * the 16-byte header, then passes the channel to a receive task that reads the body. That task is
 * either the one waiting on the packet's token or a new push task. disconnect marks the connection
 * trash and closes the socket, leaving the selector for HYConnectPool.checkConnect.
 */
package com.j1.wireless.sender.network;

import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYReceiveTaskType;
import com.j1.wireless.sender.HYSenderTask;
import com.j1.wireless.sender.HYTaskState;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 一个到服务器的连接. 轮询线程发现可读时由executeSelectKey读包头, 包体交给对应token的接收任务读取;
 * 没有对应任务的包是服务器推送
 */
public class HYConnect {

	public Selector sel;

	public SocketChannel changChannel;

	public volatile int status = HYConnectStatus.idle;

	private volatile int readStatus = HYConnectStatus.idle;

	public long receiveUseTime;

	public long lastUseTime = System.currentTimeMillis();

	/**
	 * The header buffer is kept between calls so that a split header accumulates: 10 bytes now and
	 * 6 later complete it on the second call.
	 */
	private ByteBuffer header = ByteBuffer.allocate(HYPacket.HEADER_LENGTH);

	public HYConnect(String host, int port, int timeout) throws IOException {
		changChannel = SocketChannel.open();
		try {
			changChannel.socket().connect(new InetSocketAddress(host, port), timeout);
			// The channel is switched to non-blocking only after the blocking, time-limited
			// connect, because a selector registration needs a non-blocking channel.
			changChannel.configureBlocking(false);
			sel = Selector.open();
			changChannel.register(sel, SelectionKey.OP_READ);
		} catch (IOException e) {
			changChannel.close();
			throw e;
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public void addTask(HYSenderTask task) {
		lastUseTime = System.currentTimeMillis();
	}

	public synchronized void send(byte[] data) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(data);
		// A non-blocking write may send only part of the buffer, so the loop repeats until all of
		// it is written; the lock keeps packets from different threads from interleaving.
		while (buf.hasRemaining()) {
			changChannel.write(buf);
		}
		lastUseTime = System.currentTimeMillis();
	}

	/** 读一个包头(可分几次读完), 然后把包体交给接收任务; 不抛出异常 */
	public void executeSelectKey(SelectionKey key) {
		try {
			if (!key.isValid() || !key.isReadable()) {
				return;
			}
			if (changChannel.read(header) < 0) {
				disconnect();
				return;
			}
			if (header.hasRemaining()) {
				return;
			}
			header.flip();
			HYPacket packet = new HYPacket();
			packet.serviceCode = header.getInt();
			packet.token = header.getInt();
			packet.bodyLength = header.getInt();
			// The fourth header int is reserved and skipped; clearing readies the buffer for the
			// next packet's header.
			header.clear();

			HYReceiveTask task = HYBusinessController.shareInstance().tasks.get(packet.token);
			// No task waits on this token, so the packet is a server push, handled by the combined
			// handlers for its service code.
			if (task == null) {
				task = new HYReceiveTask();
				task.type = HYReceiveTaskType.ReceiveTypeRemote;
				task.token = packet.token;
				task.callback = HYBusinessController.shareInstance().receiveCallback(packet.serviceCode);
			}
			task.responseEntity.packet = packet;
			task.channel = changChannel;
			task.sockConnect = this;
			task.setState(HYTaskState.TaskStateRuning);
			receiveUseTime = lastUseTime = System.currentTimeMillis();
			readStatus = HYConnectStatus.reading;
			task.submitReceiveTask();
		} catch (Exception e) {
			LogUtils.e("SENDER read header ERROR " + e);
			disconnect();
		}
	}

	/** 标记为trash并关闭socket, selector由HYConnectPool.checkConnect关闭 */
	public void disconnect() {
		status = HYConnectStatus.trash;
		try {
			changChannel.close();
		} catch (IOException e) {
			LogUtils.e("SENDER close ERROR " + e);
		}
	}
}
