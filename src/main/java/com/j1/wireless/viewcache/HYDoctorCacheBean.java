/*
 * Caches one all-doctors response in a single lazily created shared instance; the response field
 * stays null until something sets it.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

public class HYDoctorCacheBean extends HYViewCacheBean {

	private static HYDoctorCacheBean instance = null;

	public HYDoctor.AllDocResponse doctorList;

	public static synchronized HYDoctorCacheBean shareInstance() {
		if (instance == null) {
			instance = new HYDoctorCacheBean();
		}
		return instance;
	}
}
