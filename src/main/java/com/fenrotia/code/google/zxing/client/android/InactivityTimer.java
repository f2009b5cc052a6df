/*
 * Keeps one pending finish task on a single-thread scheduler. The constructor arms it, and each
 * onActivity cancels and re-arms it for a full five minutes. shutdown cancels it and stops the
 * thread. When the task fires, FinishListener calls finish from the scheduler thread.
 */
package com.fenrotia.code.google.zxing.client.android;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Finishes the scan screen after five minutes without a scan.
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Activity activity;
    private ScheduledFuture<?> inactivityFuture;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        cancel();
        inactivityFuture = executor.schedule(new FinishListener(activity), INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    private void cancel() {
        if (inactivityFuture != null) {
            // Passing true also interrupts a finish that is already running.
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }

    public void shutdown() {
        cancel();
        executor.shutdownNow();
    }
}
