/*
 * Caches one drug's name, price, amount and image URL, all as text.
 */
package com.j1.wireless.viewcache;

public class HYDrugCacheBean extends HYViewCacheBean {

	public String drugName;
	public String drugPrice;
	public String drugAmount;
	public String imgUrl;
}
