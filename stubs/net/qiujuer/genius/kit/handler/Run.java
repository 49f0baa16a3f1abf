// Stand-in for the Genius-Kit handler helper, which no registry serves.
package net.qiujuer.genius.kit.handler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class Run {

    /**
     * Runs the action on the main thread and waits for it to finish; interrupts do not cut the
     * wait short.
     */
    public static void onUiSync(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        boolean interrupted = false;
        while (done.getCount() > 0) {
            try {
                done.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
