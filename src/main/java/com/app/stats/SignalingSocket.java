package com.app.stats;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread that a room's socket work runs on: connecting and handing what arrives to the room's
 * observer, in order. Shutdown drops what is still queued, so nothing reaches the observer after
 * the room is left, and ends the thread.
 */
public class SignalingSocket extends Thread {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean shutdown;

    public SignalingSocket() {
        super("signaling-socket");
        setDaemon(true);
    }

    public void initialize() {
        start();
    }

    public void execute(Runnable task) {
        if (!shutdown) {
            tasks.add(task);
        }
    }

    public void shutdown() {
        shutdown = true;
        tasks.clear();
        tasks.add(() -> { });
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                Runnable task = tasks.take();
                if (!shutdown) {
                    task.run();
                }
            } catch (InterruptedException e) {
                // Only shutdown ends the thread.
            }
        }
    }
}
