/*
 * Holds a condition string, a list of class names and a map from string keys to Drug lists; both
 * collections start empty, and condition starts null.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HYDrugSecurityCacheBean extends HYViewCacheBean{

	public String condition = null;
	public List<String> securityClassList = new ArrayList<String>();
	public HashMap<String, List<HYDossier.Drug>> drugTable = new HashMap<String, List<HYDossier.Drug>>();
	
}
