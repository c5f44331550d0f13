/*
 * Caches the list of all doctors for a screen; the list starts empty.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

import java.util.ArrayList;
import java.util.List;

public class HYAllDoctorCacheBean extends HYViewCacheBean {

	public List<HYDoctor.Doctor> doctorList = new ArrayList<HYDoctor.Doctor>();
}
