/*
 * Named timers kept in a static registry. getProfiler hands back one shared instance per key,
 * creating it on first use under the class lock. startProfiling records a start time only when
 * none is pending. stopProfiling appends the elapsed milliseconds to that key's list and logs the
 * whole list.
 */
package com.zensadex.api.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZensaDexProfiler {

    private String key;
    private List<Long> durations;
    private long startTime;

    private static Map<String, ZensaDexProfiler> profilers = new HashMap<String, ZensaDexProfiler>();

    private ZensaDexProfiler(String key) {
        this.key = key;
        durations = new ArrayList<Long>();
    }

    public static synchronized ZensaDexProfiler getProfiler(String key) {
        ZensaDexProfiler profiler = profilers.get(key);
        if (profiler == null) {
            profiler = new ZensaDexProfiler(key);
            profilers.put(key, profiler);
        }
        return profiler;
    }

    public void startProfiling() {
        // Zero means no run is pending, so a second start before stop keeps the first start time.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public void stopProfiling() {
        if (startTime != 0) {
            durations.add(System.currentTimeMillis() - startTime);
            // Resets to zero so the next startProfiling begins a new measurement; a stop with
            // nothing pending does nothing.
            startTime = 0;
            Log.v("Profiling", "Key: " + key + " Time: " + durations.toString());
        }
    }
}
