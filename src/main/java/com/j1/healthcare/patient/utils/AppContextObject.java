/*
 * Holds a static Context and lazily creates one shared instance when shareInstance is first
 * called.
 */
package com.j1.healthcare.patient.utils;

import android.content.Context;

public class AppContextObject {

	public  static Context appContext;
	
	
	static AppContextObject instance =null;
	
	public static AppContextObject shareInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new AppContextObject();
			return instance;
		}
	}
}
