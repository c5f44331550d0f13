/*
 * Mutable holder for one reminder message: a time as text, a title, the message body and an image
 * style code, each set and read back unchanged.
 */
package com.j1.healthcare.patient.model;

public class Reminder {
	/**
	 * Codes 1 to 4 meant for setImageStyle; the setter accepts any int, and an unset style reads
	 * as 0, which matches none of them.
	 */
	public static final int ONLINE = 1;
	public static final int NEED_PAY = 2;
	public static final int SOON_TIME_OUT = 3;
	public static final int TIME_OUT = 4;
	
	private int imgStyle;
	private String time;
	private String titleName;
	private String messageInfo;
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setImageStyle(int style) {
		this.imgStyle = style;
	}
	
	public int getImageStyle() {
		return imgStyle;
	}
	
	public void setMessageTitle(String title) {
		this.titleName = title;
	}
	
	public String getMessageTitle() {
		return titleName;
	}
	
	public void setMessageInfo(String info) {
		this.messageInfo = info;
	}
	
	public String getMessageInfo() {
		return messageInfo;
	}
}
