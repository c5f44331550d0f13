/*
 * String checks for form input: blank and empty tests, regex checks for digits, phone number,
 * password and age, and masking of a phone number for display. All checks give false for null
 * instead of throwing.
 */
package com.j1.healthcare.patient.utils;

public class StringUtils {

	/** null, 空串或只有空白 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** null或空串 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** 1到9位数字, 可以直接Integer.valueOf */
	public static boolean isNumericString(String str) {
		// Nine digits at most stays below Integer.MAX_VALUE (999,999,999 < 2,147,483,647), so
		// Integer.valueOf never overflows. A sign such as "-5" or "+5" fails.
		return str != null && str.matches("[0-9]{1,9}");
	}

	/** 手机号码: 1开头的11位数字 */
	public static boolean isPhoneNumber(String str) {
		return str != null && str.matches("1[0-9]{10}");
	}

	/** 密码: 6到16位, 不含空白 */
	public static boolean isValidPwd(String str) {
		return str != null && str.matches("\\S{6,16}");
	}

	/** 年龄: 0到120 */
	public static boolean isAgeFormat(String str) {
		// "0" to "120" pass and "121" fails; leading zeros pass too, so "007" counts as 7.
		return isNumericString(str) && Integer.valueOf(str) <= 120;
	}

	/** 显示用的手机号码: 138****5678 */
	public static String mobileFormat(String mobile) {
		if (mobile == null || mobile.length() != 11) {
			return mobile;
		}
		// Keeps the first three and the last four digits: "12345678901" becomes "123****8901".
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}
}
