/*
 * Packs one request into wire bytes: a 16-byte big-endian header, then the protobuf body,
 * encrypted if its service code needs it.
 */
package com.j1.wireless.Business;

import com.google.protobuf.GeneratedMessage;

import java.nio.ByteBuffer;

/** 发送的数据: 包头和pb实体 */
public class HYRequestEntity {

	public HYPacket packet = new HYPacket();

	public GeneratedMessage entity;

	public void setToken(int token) {
		packet.token = token;
	}

	/** 包头加(加密后的)包体, 每次重发都重新生成 */
	public byte[] data() throws Exception {
		byte[] body = HYBusiness.shareInstance().cipher(true, packet.serviceCode, entity.toByteArray());
		// bodyLength counts the bytes actually sent; when encrypted, PKCS5 padding turns a 20-byte
		// message into 32, giving 48 bytes in all.
		packet.bodyLength = body.length;
		ByteBuffer buf = ByteBuffer.allocate(HYPacket.HEADER_LENGTH + body.length);
		buf.putInt(packet.serviceCode).putInt(packet.token).putInt(packet.bodyLength).putInt(0);
		buf.put(body);
		return buf.array();
	}
}
