/*
 * Holds a scanned barCode and a targetUrl, both null until assigned.
 */
package com.j1.wireless.viewcache;

public class HYScanCacheBean extends HYViewCacheBean {
	
	public String barCode = null;
	public String targetUrl = null;
}
