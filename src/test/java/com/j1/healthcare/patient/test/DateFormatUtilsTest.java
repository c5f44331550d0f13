package com.j1.healthcare.patient.test;

import android.test.AndroidTestCase;

import com.j1.healthcare.patient.utils.DateFormatUtils;

public class DateFormatUtilsTest extends AndroidTestCase {
	
	/**
	 * Expects a date-only string to come back unchanged by formatDate.
	 */
	public void whitoutTimeTest(){
		String result = DateFormatUtils.formatDate("2014-09-19");
		System.out.println(result);
		assertEquals("2014-09-19", result);
	}
}
