package com.midato.shopberry.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Helper methods to handle date ranges
 */
public final class DateRanges {
	/**
	 * The arithmetic is done in int before widening to long; the result, 86,400,000, fits in an
	 * int.
	 */
	public static long MILLIS_PER_DAY = 24*60*60*1000;
	
	/**
	 * Returns the coming Sunday (or the given day if it is a Sunday)
	 * at 14:00:00.999
	 */
	public static Date endOfWeek(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // note: sunday is 1
		if(dayOfWeek != Calendar.SUNDAY) {
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Example: Wednesday (4) moves
			// ahead 7 - 4 + 1 = 4 days to Sunday.
			calendar.add(Calendar.DAY_OF_MONTH, (7 - dayOfWeek) + 1);
		}
		
		//cheat: set time to 2:00pm!
		calendar.set(Calendar.HOUR_OF_DAY, 14);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
	
	/**
	 * Returns the last day of the given month at 14:00:00.999
	 */
	public static Date endOfMonth(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		
		// Takes the real month length, such as 28 or 29 in February.
		int lastDayInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, lastDayInMonth);
		//cheat: set time to 2:00pm!
		calendar.set(Calendar.HOUR_OF_DAY, 14);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
