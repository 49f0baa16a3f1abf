package com.calvodor.sdkbase.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.Semaphore;

/**
 * Lets at most MAX_CONCURRENT callers through at once and keeps the CPU awake while any of them
 * holds a permit.
 */
public class ConcurrencyLimiter {
    private static final int MAX_CONCURRENT = 2;

    private final Semaphore permits = new Semaphore(MAX_CONCURRENT, true);
    private final PowerManager.WakeLock wakeLock;

    public ConcurrencyLimiter(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rkcloud:request");
        wakeLock.setReferenceCounted(true);
    }

    public void acquire() {
        permits.acquireUninterruptibly();
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        permits.release();
    }
}
