/*
 * Holds the fields of one illness entry as public mutable values; illId, age and treatId start at
 * -1 and drugList starts empty rather than null.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.List;

public class HYAddIllCacheBean extends HYViewCacheBean {
	
	public int illId = -1;
	public String realname;
	public String sex;
	public String illness; 
	public String imgUrl;
	public String department;
	public String hospital; 
	public String doctor; 
	public String startDate;
	public String endDate;
	public String description;
	public HYDossier.SingleIll ill;
	public int age = -1;
	public int treatId = -1;
	public String startTreatmentDate;
	public List<HYDrugCacheBean> drugList = new ArrayList<HYDrugCacheBean>();
	public String illType;
}
