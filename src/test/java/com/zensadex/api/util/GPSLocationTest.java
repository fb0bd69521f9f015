package com.zensadex.api.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationTest {

	private static final long NOW = 1418630400000L;

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void ageDecidesFirstThenAccuracy() {
		GPSLocation gps = new GPSLocation(null);
		Location current = fix("gps", NOW, 50);
		assertTrue(gps.isBetterLocation(current, null));
		assertTrue(gps.isBetterLocation(fix("network", NOW + 120001, 900), current));
		assertFalse(gps.isBetterLocation(fix("gps", NOW - 120001, 1), current));
		assertTrue(gps.isBetterLocation(fix("network", NOW - 1000, 40), current));
		assertTrue(gps.isBetterLocation(fix("network", NOW + 1000, 50), current));
		assertFalse(gps.isBetterLocation(fix("gps", NOW - 1000, 50), current));
	}

	/**
	 * A newer fix up to 200 m worse is taken only from the same provider; exactly two minutes
	 * newer is not yet significantly newer.
	 */
	@Test
	public void aSomewhatWorseNewerFixNeedsTheSameProvider() {
		GPSLocation gps = new GPSLocation(null);
		Location current = fix("gps", NOW, 50);
		assertTrue(gps.isBetterLocation(fix("gps", NOW + 120000, 250), current));
		assertFalse(gps.isBetterLocation(fix("network", NOW + 120000, 250), current));
		assertFalse(gps.isBetterLocation(fix("gps", NOW + 1000, 251), current));
		assertTrue(gps.isBetterLocation(fix(null, NOW + 1000, 60), fix(null, NOW, 50)));
		assertFalse(gps.isBetterLocation(fix(null, NOW + 1000, 60), current));
	}
}
