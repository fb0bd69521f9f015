package com.zensadex.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZensaDexProfilerTest {

	/**
	 * One profiler a key; each start-stop pair adds a duration and logs them all; a stop without
	 * a start adds none, and a second start keeps the first start time.
	 */
	@Test
	public void eachStopAddsOneDurationAndLogsAll() throws Exception {
		ZensaDexProfiler profiler = ZensaDexProfiler.getProfiler("test-sync");
		assertSame(profiler, ZensaDexProfiler.getProfiler("test-sync"));
		profiler.stopProfiling();
		profiler.startProfiling();
		Thread.sleep(30);
		profiler.startProfiling();
		profiler.stopProfiling();
		profiler.startProfiling();
		profiler.stopProfiling();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Profiling");
		assertEquals(2, logs.size());
		String durations = logs.get(1).msg.replaceAll(".*Time: \\[(.*)\\]", "$1");
		assertTrue(logs.get(1).msg.startsWith("Key: test-sync Time: ["));
		assertTrue(Long.parseLong(durations.split(", ")[0]) >= 30);
		assertEquals(2, durations.split(", ").length);
	}
}
