/*
 * Shared helpers for the Robolectric tests. The first call to servers() builds one set of stub
 * servers from the data and keystore files under stubs/server, and later calls reuse it. waitFor
 * and pump keep advancing the paused main looper, so callbacks posted to it run while real
 * threads, such as socket readers, make progress in wall-clock time.
 */
package com.selreren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The stub servers, started once in-process on free ports, and a wait that runs the main looper
 * with Robolectric's clock in step with real time.
 */
public final class TestHost {
    private static StubServers servers;

    public static synchronized StubServers servers() throws Exception {
        // The check runs under the class lock and the servers are kept in a static field, so every
        // test that calls this sees the same servers on the same ports.
        if (servers == null) {
            servers = new StubServers(Paths.get("stubs/server/data.json"), Paths.get("stubs/server/keystore.p12"),
                    freePort(), freePort(), freePort());
        }
        return servers;
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again before the
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each round advances the looper by 50 ms of simulated time, tests the condition, then sleeps
     * 20 ms of real time for other threads; after 15 s of wall-clock time it returns false.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition depends only on time, so the looper keeps running for the whole period;
        // pump(100) gives roughly five rounds.
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
