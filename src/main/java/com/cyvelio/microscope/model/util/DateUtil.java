package com.cyvelio.microscope.model.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.cyvelio.microscope.R;

import java.util.Calendar;

public class DateUtil
{
	/**
	 * 날자형태를 View형태로 현지화하여 돌려준다.
	 * 
	 * @param context
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getDateString(Context context, String year, String month, String day)
	{
		// Any null or empty part gives "". Non-numeric parts throw NumberFormatException.
		if(year == null || year.length () < 1 || month == null || month.length() < 1 || day == null || day.length() < 1)
			return "";
		
		return getDateString(context, Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
	}

	/**
	 * 날자형태를 View형태로 현지화하여 돌려준다.
	 * 
	 * @param context
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getDateString(Context context, int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		// Callers pass a 1-based month and Calendar expects 0-based, e.g. month 3 becomes
		// Calendar.MARCH (2).
		cal.set(year, month - 1, day);

		return DateFormat.getDateFormat(context).format(cal.getTime());
	}

	/**
	 * Returns the localized date, or the "today" string if the date is today.
	 * 
	 * @param context
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getDateStringWithToday(Context context, String year, String month, String day)
	{
		String strDate = getDateString(context, year, month, day);
		
		Calendar cal = Calendar.getInstance();
		// The +1 and -1 cancel out, so this sets today's own date again.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1 - 1, cal.get(Calendar.DATE));
		String strToday = DateFormat.getDateFormat(context).format(cal.getTime());
		
		// The dates are compared as formatted strings, so they match when the locale's date format
		// prints them the same. An empty strDate never matches.
		if(strDate.equals(strToday))
		{
			return context.getString(R.string.str_today);
		}
		return strDate;
	}
}
