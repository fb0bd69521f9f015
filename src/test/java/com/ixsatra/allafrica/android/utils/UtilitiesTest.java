/*
 * Tests the date helpers in Utilities: epoch milliseconds and yyyy-MM-dd strings turned into
 * display dates, the short relative labels for the gap between two calendars, and parsing of the
 * Twitter created_at format. Boundaries are checked one millisecond or one unit on each side.
 */
package com.ixsatra.allafrica.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * Wraps epoch milliseconds in a Calendar, the form getTimeDiff takes.
	 */
	private static Calendar at(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Article dates are epoch milliseconds shown in GMT; video dates go from yyyy-MM-dd to
	 * dd MMM yyyy, and anything else stays as it came.
	 */
	@Test
	public void dateFormats() {
		assertEquals("01 January 1970", Utilities.getDateFromTimeStamp("0"));
		// 1418688000000 is exactly 16420 days of 86400000 ms, midnight GMT starting 16 December
		// 2014, so one millisecond earlier is still the 15th.
		assertEquals("15 December 2014", Utilities.getDateFromTimeStamp("1418687999000"));
		assertEquals("16 December 2014", Utilities.getDateFromTimeStamp("1418688000000"));
		assertEquals("05 Mar 2014", Utilities.parseDate("2014-03-05"));
		// A string that isn't yyyy-MM-dd comes back unchanged.
		assertEquals("yesterday", Utilities.parseDate("yesterday"));
	}

	/**
	 * Seconds under a minute, minutes under an hour, hours under a day, then the day and month,
	 * with the year from 360 days on.
	 */
	@Test
	public void timeDifferenceBuckets() {
		// 1418630400000 is 08:00 GMT on 15 December 2014.
		long now = 1418630400000L;
		// 59999 ms is cut down to 59 s rather than rounded up to a minute.
		assertEquals("59s", Utilities.getTimeDiff(at(now), at(now - 59999)));
		// A time after now gives a negative count of seconds.
		assertEquals("-5s", Utilities.getTimeDiff(at(now), at(now + 5000)));
		assertEquals("1m", Utilities.getTimeDiff(at(now), at(now - 60000)));
		// 3599000 ms is 59.98 minutes, cut down to 59m.
		assertEquals("59m", Utilities.getTimeDiff(at(now), at(now - 3599000)));
		// 3700000 ms is just over an hour, shown as 1h.
		assertEquals("1h", Utilities.getTimeDiff(at(now), at(now - 3700000)));
		assertEquals("23h", Utilities.getTimeDiff(at(now), at(now - 86399000)));
		long day = 86400000L;
		// From a full day on, the label is the day and month, formatted in the default time zone.
		assertEquals(new SimpleDateFormat("dd MMM").format(new Date(now - day)),
				Utilities.getTimeDiff(at(now), at(now - day)));
		assertEquals(new SimpleDateFormat("dd MMM").format(new Date(now - 359 * day)),
				Utilities.getTimeDiff(at(now), at(now - 359 * day)));
		// At 360 days the two-digit year is added; at 359 it is not.
		assertEquals(new SimpleDateFormat("dd MMM yy").format(new Date(now - 360 * day)),
				Utilities.getTimeDiff(at(now), at(now - 360 * day)));
	}

	/**
	 * A tweet's created_at is read in the Twitter format and compared with now.
	 */
	@Test
	public void calculateDiffReadsTheTwitterFormat() throws Exception {
		SimpleDateFormat twitter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		twitter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The Twitter format drops milliseconds, and the extra 500 ms keeps the gap a little over
		// five whole minutes.
		String fiveMinutesAgo = twitter.format(new Date(System.currentTimeMillis() - 5 * 60000 - 500));
		assertEquals("5m", Utilities.calculateDiff(fiveMinutesAgo));
		try {
			// A date without the Twitter fields throws ParseException, whose message names the
			// input.
			Utilities.calculateDiff("2014-12-15");
			throw new AssertionError("parsed");
		} catch (ParseException expected) {
			assertTrue(expected.getMessage().contains("2014-12-15"));
		}
	}
}
