/*
 * Caches a question being composed: text, sex, age, department and image.
 */
package com.j1.wireless.viewcache;

public class HYPostQuesCacheBean extends HYViewCacheBean {

	public String quesInfo;
	public String sex;
	/** -1 表示未填 */
	public int age = -1;
	public String department;
	public String quesImg;
}
