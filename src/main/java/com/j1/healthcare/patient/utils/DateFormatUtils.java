/*
 * Converts between date strings in the "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" forms. Every call
 * builds its own SimpleDateFormat. On bad input the methods return the input unchanged, or -1 for
 * a day count, instead of throwing.
 */
package com.j1.healthcare.patient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtils {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** "yyyy-MM-dd HH:mm:ss": 今天的显示"HH:mm", 其他的显示"yyyy-MM-dd"; 其他格式原样返回 */
	public static String formatDate(String dateTime) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_TIME);
			// Strict parsing rejects fields out of range, such as month 13, instead of rolling
			// them over, so that input comes back unchanged.
			format.setLenient(false);
			Date date = format.parse(dateTime);
			String day = new SimpleDateFormat(DATE).format(date);
			// A stamp of today at 09:07:00 gives "09:07"; a stamp from any other day gives just
			// its date part.
			return day.equals(getCurrentDate()) ? new SimpleDateFormat("HH:mm").format(date) : day;
		} catch (Exception e) {
			return dateTime;
		}
	}

	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE).format(new Date());
	}

	public static String getCurrentDateTime() {
		return new SimpleDateFormat(DATE_TIME).format(new Date());
	}

	/** 从start到end的天数, 接受"2014-3-5"这样不补零的日期; 解析失败返回-1 */
	public static long timeDifference(String start, String end) {
		try {
			// Both dates are midnight UTC, so no daylight-saving hour creeps in. The gap in
			// milliseconds is divided by 86,400,000: an end three days after the start gives 3,
			// and an end before the start gives a negative count.
			return (parseDay(end).getTime() - parseDay(start).getTime()) / (24 * 60 * 60 * 1000L);
		} catch (Exception e) {
			return -1;
		}
	}

	/** 日期补零为"yyyy-MM-dd"; 解析失败原样返回 */
	public static String dateFormatYYMMDD(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE);
			// It prints in UTC because parseDay parses in UTC. A local zone west of UTC would show
			// midnight UTC as the previous day.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(parseDay(date));
		} catch (Exception e) {
			return date;
		}
	}

	/** 补零为两位: 3 -> "03" */
	public static String isDouble(int number) {
		return String.format("%02d", number);
	}

	/**
	 * Parsing is lenient by default, which lets single-digit months and days through.
	 */
	private static Date parseDay(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date);
	}
}
