package com.app.stats;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread that a room's socket work runs on: connecting and handing what arrives to the room's
 * observer, in order. After shutdown it runs what is already queued and ends.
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
        tasks.add(() -> { });
    }

    @Override
    public void run() {
        while (true) {
            Runnable task = null;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                if (shutdown) {
                    task = tasks.poll();
                    if (task == null) {
                        return;
                    }
                }
            }
            if (task != null) {
                task.run();
            }
            if (shutdown && tasks.isEmpty()) {
                return;
            }
        }
    }
}
