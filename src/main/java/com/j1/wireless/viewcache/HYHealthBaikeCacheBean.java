/*
 * Holds a single baikeAmount string, which starts empty rather than null.
 */
package com.j1.wireless.viewcache;

public class HYHealthBaikeCacheBean extends HYViewCacheBean {
	
	public String baikeAmount = "";
}
