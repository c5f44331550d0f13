/*
 * Holds a search type, a condition string that is null until set, and two SearchRecord result
 * lists, illnessList and drugList, each starting empty.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.List;

public class HYSearchBaikeCacheBean extends HYViewCacheBean {

	public HYBaike.SearchType searchTpye;
	public String searchCondition = null;
	public List<HYHome.SearchRecord> illnessList = new ArrayList<HYHome.SearchRecord>();
	public List<HYHome.SearchRecord> drugList = new ArrayList<HYHome.SearchRecord>();
	
}
