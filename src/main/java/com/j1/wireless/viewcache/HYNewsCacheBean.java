/*
 * Holds a list of NewsByDay entries, created empty so it is not null before anything is assigned.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.List;

public class HYNewsCacheBean extends HYViewCacheBean {
	
	public List<HYHome.NewsByDay> news = new ArrayList<HYHome.NewsByDay>();
}
