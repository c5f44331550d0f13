/*
 * Caches the bonus text of a shake result.
 */
package com.j1.wireless.viewcache;

public class HYShakeCacheBean extends HYViewCacheBean {

	public String bonus;
}
