/*
 * A lazily created shared instance converts between protobuf messages and packet bodies. Outgoing
 * messages get their service code from their class name, or 0 when the class is unmapped. Incoming
 * bodies are decrypted when needed and then parsed by calling the mapped class's static
 * parseFrom(byte[]) through reflection. cipher serves both directions and returns the data
 * untouched for service codes not marked for decoding.
 */
package com.j1.wireless.Business;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.service.mapping.ServiceCodeMapping;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * pb实体与字节的转换: 请求按类名找serviceCode, 应答按serviceCode找类并解析; ServiceCodeMapping.isDecode
 * 为真的包体用AES加解密
 */
public class HYBusiness {

	private static final byte[] KEY = "HYBusinessAesKey".getBytes();

	private static HYBusiness instance = null;

	public static synchronized HYBusiness shareInstance() {
		if (instance == null) {
			instance = new HYBusiness();
		}
		return instance;
	}

	/** 未映射的类serviceCode为0 */
	public HYRequestEntity executeRequest(GeneratedMessage msg) {
		HYRequestEntity requestEntity = new HYRequestEntity();
		requestEntity.entity = msg;
		Integer code = ServiceCodeMapping.getCodeByModel(msg.getClass().getName());
		requestEntity.packet.serviceCode = code == null ? 0 : code;
		return requestEntity;
	}

	/** body未flip, 数据取自array() */
	public Object executeResponseWithServiceCode(int serviceCode, ByteBuffer body) throws Exception {
		// Decryption comes first because the mapped class parses plain protobuf bytes; the whole
		// backing array is used, so the buffer must hold exactly the body.
		byte[] data = cipher(false, serviceCode, body.array());
		Class<?> model = Class.forName(ServiceCodeMapping.getModelByCode(serviceCode));
		return model.getMethod("parseFrom", byte[].class).invoke(null, data);
	}

	public byte[] cipher(boolean encrypt, int serviceCode, byte[] data) throws GeneralSecurityException {
		if (!ServiceCodeMapping.isDecode(serviceCode)) {
			return data;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return cipher.doFinal(data);
	}
}
