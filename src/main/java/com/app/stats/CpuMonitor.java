/*
 * Measures this process's CPU load from the change in process CPU time and elapsed real time
 * between successive getCpuLoad calls. The first call only stores the baseline, so it returns 0
 * and adds no sample to the average.
 */
package com.app.stats;

import android.os.Process;
import android.os.SystemClock;

/**
 * This process's CPU use in percent of all cores, measured between calls of getCpuLoad.
 */
public class CpuMonitor {
    private long lastCpuMs = -1;
    private long lastWallMs;
    private int current;
    private long sum;
    private int samples;

    public synchronized int getCpuLoad() {
        long cpuMs = Process.getElapsedCpuTime();
        long wallMs = SystemClock.elapsedRealtime();
        // Skips the sample when no wall time has passed, which avoids a division by zero.
        if (lastCpuMs >= 0 && wallMs > lastWallMs) {
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            // Example: 400 ms of CPU over 1000 ms on 4 cores gives 400*100/4000 = 10. Integer
            // division truncates the result.
            current = (int) Math.min(100, (cpuMs - lastCpuMs) * 100 / ((wallMs - lastWallMs) * cores));
            sum += current;
            samples++;
        }
        lastCpuMs = cpuMs;
        lastWallMs = wallMs;
        return current;
    }

    public synchronized boolean hasCpuStats() {
        return samples > 0;
    }

    public synchronized int getCpuCurrent() {
        return current;
    }

    public synchronized int getCpuAverage() {
        return samples == 0 ? 0 : (int) (sum / samples);
    }
}
