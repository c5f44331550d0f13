/*
 * Holds one received packet: its header, the parsed message and any error details.
 */
package com.j1.wireless.Business;

/** 接收的数据: 包头, 解析后的pb实体和错误信息 */
public class HYResponseEntity {

	public HYPacket packet = new HYPacket();

	public Object entity;

	public boolean isError;

	public String errorTitle;

	public String errorInfo;

	public int errNo;
}
