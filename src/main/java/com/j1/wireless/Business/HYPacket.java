package com.j1.wireless.Business;

/**
 * 数据包头: serviceCode, token, bodyLength (头后面的字节数), 线上是16字节, 四个大端int, 最后一个保留为0
 */
public class HYPacket {

	public static final int HEADER_LENGTH = 16;

	public int serviceCode;

	public int token;

	public int bodyLength;
}
