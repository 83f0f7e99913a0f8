/*
 * Formats dates for display with two shared SimpleDateFormat patterns, one with time and one
 * without, using the default locale for month names.
 */
package com.midato.shopberry.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple collection of DateFormat instances
 */
public final class DateFormats {
	
	private static DateFormats instance = new DateFormats();
	
	private DateFormats() {
		
	}
	
	public static DateFormats getInstance() {
		return instance;
	}
	
	/**
	 * The pattern writes the day without a leading zero, an abbreviated month, and a 24-hour time.
	 */
	private static final DateFormat dateTimeFormat = new SimpleDateFormat("d MMM yyyy HH:mm");
	private static final DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
	
	public static String formatDateTime(Date date) {
		return dateTimeFormat.format(date);
	}
	
	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}
}
