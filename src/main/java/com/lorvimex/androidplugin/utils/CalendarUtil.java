package com.lorvimex.androidplugin.utils;

import java.util.Calendar;

/**
 * Alarm times in the device's time zone. A time of day that has already passed today is not
 * moved to tomorrow.
 */
public class CalendarUtil {

	/**
	 * Today at hour (12-hour clock), minute and sec, with amOrPm as Calendar.AM or Calendar.PM.
	 */
	public static Calendar getCalendarAlarm(int hour, int minute, int sec, int amOrPm){
		Calendar calendar = Calendar.getInstance();
		// HOUR runs 0 to 11 and the calendar is lenient: 3 with PM gives 15:00, 12 with AM gives
		// noon, and 12 with PM gives midnight at the start of tomorrow.
		calendar.set(Calendar.HOUR, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, sec);
		// With milliseconds zeroed, the result is exact to the second, so callers can compare it
		// with equals.
		calendar.set(Calendar.MILLISECOND, 0);
		// HOUR and AM_PM are set after getInstance, so they decide the hour rather than the
		// current HOUR_OF_DAY.
		calendar.set(Calendar.AM_PM, amOrPm);
		return calendar;
	}

	public static long getMilliSeconds(int hour, int minute, int sec, int amOrPm){
		return getCalendarAlarm(hour, minute, sec, amOrPm).getTimeInMillis();
	}

	/**
	 * That time of day, day days after today.
	 */
	public static long getMilliSecondsAfterDay(int day, int hour, int minute, int sec, int amOrPm){
		Calendar calendar = getCalendarAlarm(hour, minute, sec, amOrPm);
		// The add rolls month and year over: 2 days from the 30th of a 31-day month gives the 1st.
		calendar.add(Calendar.DAY_OF_MONTH, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * Now plus the given days, hours, minutes and seconds.
	 */
	public static long getMilliSecondsShortTime(int day, int hour, int minute, int sec){
		// Day counts longer than a month roll over, so 40 days crosses at least one month end.
		return getMilliSecondsLongTime(0, 0, 0, day, hour, minute, sec);
	}

	/**
	 * Now plus the given years, months, weeks, days, hours, minutes and seconds.
	 */
	public static long getMilliSecondsLongTime(int year, int month, int week, int day, int hour, int minute, int sec){
		Calendar calendar = Calendar.getInstance();
		// Units are added largest first. Jan 31 plus 1 month clamps to the end of February before
		// the weeks and days are added.
		calendar.add(Calendar.YEAR, year);
		calendar.add(Calendar.MONTH, month);
		calendar.add(Calendar.WEEK_OF_YEAR, week);
		calendar.add(Calendar.DAY_OF_MONTH, day);
		calendar.add(Calendar.HOUR_OF_DAY, hour);
		calendar.add(Calendar.MINUTE, minute);
		calendar.add(Calendar.SECOND, sec);
		return calendar.getTimeInMillis();
	}
}
