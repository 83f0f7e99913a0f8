package com.midato.shopberry.util;

/**
 * The alarm types AlarmScheduler.getAlarmMessage knows: two days before, one day before, one hour
 * before, and when the list is due.
 */
public final class AlarmTypes {
	/**
	 * This array is shared, so a caller that writes into it changes it for everyone.
	 */
	public static final int[] ALL = { 0, 1, 2, 3 };

	private AlarmTypes() {
	}
}
