/*
 * Carries an order id, -1 until set, with a title and an icon, both starting empty.
 */
package com.j1.wireless.viewcache;

public class HYGetOrderIdCacheBean extends HYViewCacheBean {
	
	public int orderId = -1;
	public String title = "";
	public String icon = "";
}
