/*
 * Caches one doctor's details for a screen.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

public class HYDoctorInfoCacheBean extends HYViewCacheBean {

	public HYDoctor.Doctor doctor;
}
