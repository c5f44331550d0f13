/*
 * Reads one response body from the socket after its packet header is known, parses it by service
 * code and hands the result to the callback and to HYBusinessController. run() reads bodyLength
 * bytes from channel, and when a read comes up short, readLength waits on the connection's
 * selector and reads the remainder recursively. A complete body is parsed through HYBusiness, the
 * callback's boolean result sets responseEntity.isError, and the task is always passed to
 * receiveTask unless an exception occurs first. In finally the connection is set back to idle and
 * the channel and connection references are dropped.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYResponseEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

// 接收任务
public class HYReceiveTask implements Runnable {
	private HYTaskState state;

	public HYReceiveTaskType type = HYReceiveTaskType.ReceiveTypeLocal;
	public HYResponseEntity responseEntity = new HYResponseEntity();

	/**
	 * Matches the token of the HYSenderResultModel and sender task built in senderService, tying
	 * this receive to its request.
	 */
	public int token;

	public HYSenderCallBack callback = null;

	public SocketChannel channel;

	public HYConnect sockConnect;

	public boolean isTaskCancel; // 任务是否取消

	/**
	 * Set when the task object is built, so isTimeout measures from construction, not from the
	 * start of reading.
	 */
	public long createTime = System.currentTimeMillis();

	public synchronized HYTaskState getState() {
		return state;
	}

	public synchronized void setState(HYTaskState state) {
		this.state = state;
	}

	public void submitReceiveTask() {
		HYSenderQueue.shareInstance().executeReceiveTask(this);
	}

	/**
	 * True once more than 45000 ms (45 seconds) have passed since createTime.
	 */
	public boolean isTimeout() {
		return (System.currentTimeMillis() - createTime) > 45000;
	}

	/**
	 * Reads exactly length bytes from connect.changChannel, waiting up to 50000 ms on connect.sel
	 * for a readable key. A short read recurses for the remainder and appends it: for length 100
	 * with 60 bytes read, the call fetches 40 more, checks that limit is 40 and puts them after
	 * the first 60. The returned buffer is not flipped, so callers flip it before copying from it.
	 */
	public static ByteBuffer readLength(int length, HYConnect connect)
			throws IOException {
		LogUtils.d(String.format(
				"SENDER Start Recursion receiveLength: %d connect: %s", length,
				connect));
		if (connect.sel.select(50000) > 0) {
			Iterator<SelectionKey> it = connect.sel.selectedKeys().iterator();
			SocketChannel readChannel = null;
			SelectionKey readKey = null;
			while (it.hasNext()) {
				readKey = it.next();
				if (readKey.isReadable()) {
					readChannel = (SocketChannel) readKey.channel();
					it.remove();
					break;
				}
			}
			// Thrown when the selector reported keys but none was readable; a select timeout and a
			// read of zero or fewer bytes also throw.
			if (readChannel == null) {
				throw new IOException("SENDER sync ERROR channel not is empty");
			} else {
				ByteBuffer buf = ByteBuffer.allocate(length);
				int readByte = connect.changChannel.read(buf);
				if (readByte > 0) {
					if (readByte == length) {
						return buf;
					}
					LogUtils.d(String.format("SENDER readByte: %d", readByte));
					ByteBuffer sliceBuf = readLength(length - readByte,
							connect);
					if (sliceBuf == null) {
						return null;
					}

					if (sliceBuf.limit() != (length - readByte)) {
						throw new IOException(
								String.format(
										"SENDER sync ERROR read Status: 0 limit: %d, readbyte: %d",
										sliceBuf.limit(), length - readByte));
					}
					buf.put((ByteBuffer) sliceBuf.flip());
					return buf;
				} else {
					throw new IOException(String.format(
							"SENDER sync ERROR read Status: %d", readByte));
				}
			}
		} else {
			throw new IOException("SENDER sync sender ERROR SELECT");
		}
	}

	@Override
	public void run() {
		boolean success = false;
		// A negative length is clamped to 0; a zero-length body skips the read loop and is not
		// parsed, so only a previously set entity can reach the callback.
		int bodyLength = responseEntity.packet.bodyLength;
		if (bodyLength < 0) {
			bodyLength = 0;
		}
		ByteBuffer byteBuffer = ByteBuffer.allocate(bodyLength);
		int receiveLength = 0;
		int totalLength = bodyLength;
		int readByte = 0;

		LogUtils.d(String
				.format("SENDER recieve serviceCode: %d token: %d bodyLength: %d task: %s",
						responseEntity.packet.serviceCode, token, bodyLength,
						this));
		while (receiveLength != totalLength) {
			try {
				readByte = channel.read(byteBuffer);
				// A connection marked trash stops the loop even if bytes were just read, leaving
				// the body incomplete.
				if (sockConnect.getStatus() == HYConnectStatus.trash) {
					break;
				}
				// Zero means no data yet on the non-blocking channel: readLength waits for the rest.
				if (readByte >= 0) {
					LogUtils.d(String.format(
							"SENDER receiveLength: %d totalLength: %d",
							readByte, totalLength));
					receiveLength += readByte;
					if (receiveLength != totalLength) {
						ByteBuffer restBuf = readLength(bodyLength
								- receiveLength, sockConnect);
						LogUtils.d(String.format(
								"SENDER Recursion End length: %d",
								restBuf.limit()));
						byteBuffer.put((ByteBuffer) restBuf.flip());
						receiveLength += restBuf.limit();
					}
				} else {
					LogUtils.d("SENDER ERROR receiveLength: " + readByte);
					// End of stream: the connection is closed and cleared, so finally does not set
					// it back to idle.
					if (sockConnect != null) {
						sockConnect.disconnect();
						sockConnect = null;
					}
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.e("接收出现错误");
				break;
			} catch (BufferOverflowException e) {
				e.printStackTrace();
				LogUtils.e("接收出现错误");
				break;
			}
		}
		try {
			if (state == HYTaskState.TaskStateCancel) {
				success = false;
			}

			// A body cut short by a read error or disconnect is an error, and is not parsed.
			if (receiveLength != totalLength) {
				responseEntity.isError = true;
			} else if (byteBuffer != null && byteBuffer.limit() > 0) {
				try {
					LogUtils.d(String
							.format("SENDER Start Format Data connect %s dataLength: %d serviceCode: %d receiveTask: %s",
									sockConnect, byteBuffer.limit(),
									responseEntity.packet.serviceCode, this));

					responseEntity.entity = HYBusiness.shareInstance()
							.executeResponseWithServiceCode(
									responseEntity.packet.serviceCode,
									byteBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (responseEntity.entity != null) {
				LogUtils.i(String.format("receive serviceCode: %d class: %s",
						responseEntity.packet.serviceCode,
						responseEntity.entity.getClass().getName()));
				// success needs a parsed entity and a task that was not cancelled; otherwise
				// senderFailure runs, which for the callbacks in HYQuestionSender returns false
				// and so marks the entity as an error.
				if (isTaskCancel == false && responseEntity.entity != null) {
					success = true;
				}
				responseEntity.isError = !(success ? senderSuccess()
						: senderFailure());
			}

			HYBusinessController.shareInstance().receiveTask(this);
		} catch (Exception e) {
			if (sockConnect != null) {
				sockConnect.disconnect();//接收断开socket
			}
			e.printStackTrace();
		} finally {
			// Runs on every path, including after a parse exception or disconnect, so the task
			// always ends in TaskStateFinish.
			this.state = HYTaskState.TaskStateFinish;
			if (sockConnect != null) {
				sockConnect.setReadStatus(HYConnectStatus.idle);
				sockConnect = null;
			}
			channel = null;
			sockConnect = null;
		}
	}

	/**
	 * With no callback, failure reports false and success reports true, so a task without a
	 * callback is not flagged as an error.
	 */
	public boolean senderFailure() {
		if (callback != null) {
			return callback.senderFailure(this);
		}
		return false;
	}

	public boolean senderSuccess() {
		if (callback != null) {
			return callback.senderSuccess(this);
		}
		return true;
	}
}
