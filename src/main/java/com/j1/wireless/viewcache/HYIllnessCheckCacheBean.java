/*
 * Holds a list of Department messages, created empty so callers can add to it without a null
 * check.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

public class HYIllnessCheckCacheBean extends HYViewCacheBean{
	
	public List<HYQuestion.Department> departmentList = new ArrayList<HYQuestion.Department>();
}
