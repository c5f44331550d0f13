/*
 * Caches a patient's illness history; the list starts empty rather than null.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.List;

public class HYIllHistoryCacheBean extends HYViewCacheBean {

	public List<HYDossier.SingleIll> illList = new ArrayList<HYDossier.SingleIll>();
}
