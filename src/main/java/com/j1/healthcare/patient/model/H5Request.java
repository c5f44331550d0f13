/*
 * Serializable description of a web page to open: its title, address, extra page content, and two
 * flags for back navigation and the action bar. The static constants supply page addresses, most
 * built on URL_HOST, and some carry %s placeholders that must be filled with String.format before
 * use. The flags are boxed Booleans, so a flag that was never set reads as null rather than false.
 */
package com.j1.healthcare.patient.model;

import java.io.Serializable;

public class H5Request implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes data written under the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5299453460320603455L;
	private String title;
	private String url;
	private String extras;		//额外的参数：html页面中需要额外添加或修改的内容
	/**
	 * Boxed, so an unset value is null, and unboxing it straight into a boolean throws
	 * NullPointerException; isShowActionBar behaves the same.
	 */
	private Boolean isBackable;	//是否允许返回到WebView的上一个页面
	private Boolean isShowActionBar;//是否显示Action Bar

	public static final String URL_HOST = "http://app.vendor.example/native";
	public static final String URL_RATE = URL_HOST + "/rate.html";
	public static final String URL_UPDATE = URL_HOST + "/update.html";
	public static final String URL_TOUSU = URL_HOST + "/tousu.html";
	public static final String URL_QUAN = URL_HOST + "/quan.html";
	public static final String URL_FEEDBACK = URL_HOST + "/feedback.html";
	public static final String URL_TOUSU_SUS = URL_HOST + "/tousu_sus.html";
	public static final String URL_SMREG = URL_HOST + "/smreg.html";
	public static final String URL_SMREG_DONE = URL_HOST + "/smreg_done.html";
	/**
	 * Absolute address not built on URL_HOST, so changing URL_HOST does not move it;
	 * URL_MALL_INDEX is the same.
	 */
	public static final String URL_MY_ORDER_LIST = "http://app.vendor.example/mall/orderlist.html";
	/**
	 * Filled with String.format; for example, format(URL_BAIKE_DRUG_DETAIL, "42") ends in
	 * "medicineId=42".
	 */
	public static final String URL_BAIKE_DRUG_DETAIL = URL_HOST+ "/medicinedetail.html?medicineId=%s";
	/**
	 * Takes two arguments in order, msgId first and userId second; passing fewer to String.format
	 * throws MissingFormatArgumentException.
	 */
	public static final String URL_TALK_SEARCH = URL_HOST + "/talk_search.html?msgId=%s&userId=%s";
	public static final String URL_FORGETPWD = URL_HOST + "/forgetpwd.html";
	public static final String URL_SET_NEW_PWD = URL_HOST + "/setNewPwd.html";
	
	public static final String URL_SELF_DATA = URL_HOST + "/selfData.html";
	public static final String URL_MALL_INDEX = "http://app.vendor.example/mall/index.html";
	
	public static final String URL_ABOUT = URL_HOST + "/about.html";
	public static final String URL_TERMS = URL_HOST + "/terms.html";
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Boolean getIsBackable() {
		return isBackable;
	}

	public void setIsBackable(Boolean isBackable) {
		this.isBackable = isBackable;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public Boolean getIsShowActionBar() {
		return isShowActionBar;
	}

	public void setIsShowActionBar(Boolean isShowActionBar) {
		this.isShowActionBar = isShowActionBar;
	}
}
