package com.midato.shopberry.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UtilTest {

	@Test
	public void base64RoundTripsAndRefusesBadInput() {
		byte[] data = "shopping list\u0000\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		for (int n = 0; n <= data.length; n++) {
			byte[] part = java.util.Arrays.copyOf(data, n);
			String text = Base64.encode(part);
			assertEquals(java.util.Base64.getEncoder().encodeToString(part), text);
			assertArrayEquals(part, Base64.decode(text));
		}
		try {
			Base64.decode("ab$d");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void dateRangesEndOnSundayAndLastDayOfMonthAtTwo() {
		Calendar wednesday = new GregorianCalendar(2026, Calendar.DECEMBER, 9, 9, 30);
		Calendar end = new GregorianCalendar();
		end.setTime(DateRanges.endOfWeek(wednesday.getTime()));
		assertEquals(13, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, end.get(Calendar.HOUR_OF_DAY));
		end.setTime(DateRanges.endOfWeek(end.getTime()));
		assertEquals(13, end.get(Calendar.DAY_OF_MONTH));
		end.setTime(DateRanges.endOfMonth(new GregorianCalendar(2028, Calendar.FEBRUARY, 3).getTime()));
		assertEquals(29, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.FEBRUARY, end.get(Calendar.MONTH));
	}
}
