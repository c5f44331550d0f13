/*
 * Integer states shared by a connection's status and readStatus; idle is 0.
 */
package com.j1.wireless.sender.network;

/** 连接状态(status)和读状态(readStatus) */
public class HYConnectStatus {

	public static final int idle = 0;

	/** 正在读一个包 */
	public static final int reading = 1;

	public static final int trash = 2;

	public static final int runingKeepAlive = 3;
}
