/*
 * Holds a list of result strings that starts empty rather than null.
 */
package com.j1.wireless.viewcache;

import java.util.ArrayList;
import java.util.List;

public class HYSearchRemindCacheBean extends HYViewCacheBean {
	
	public List<String> resultList = new ArrayList<String>();
}
