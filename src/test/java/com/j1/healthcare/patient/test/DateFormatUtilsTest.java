/*
 * Runs under Robolectric and checks a single case of DateFormatUtils.formatDate: a date string
 * with no time part must come back exactly as it was given.
 */
package com.j1.healthcare.patient.test;

import com.j1.healthcare.patient.utils.DateFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateFormatUtilsTest {
	
	/**
	 * Expects a date-only string to come back unchanged by formatDate.
	 */
	@Test
	public void whitoutTimeTest(){
		String result = DateFormatUtils.formatDate("2014-09-19");
		System.out.println(result);
		assertEquals("2014-09-19", result);
	}
}
