/*
 * One-shot timer on an Android Handler: start posts a runnable that calls whatever callback is set
 * when it fires, after intervalMs (60 s by default). stop cancels every pending post and drops the
 * handler, runnable and callback, so a later start rebuilds them.
 */
package com.sydedex.api.common.util;

import android.os.Handler;

public class CountdownTimer {

    public interface TimeoutCallback {
        void onTimeout();
    }

    private int intervalMs = 60 * 1000;

    /**
     * Bound to the Looper of the constructing thread, so the callback runs there; the handler that
     * start recreates uses the calling thread's Looper instead.
     */
    private Handler handler = new Handler();

    private TimeoutCallback callback;

    private Runnable runnable;

    public void setInterval(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setCallback(TimeoutCallback callback) {
        this.callback = callback;
    }

    public void start() {

        if (null == handler) {
            handler = new Handler();
        }

        if (null == runnable) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onTimeout();
                    }
                }
            };
        }

        // start never cancels an earlier post, so two starts before a stop deliver two callbacks.
        handler.postDelayed(runnable, intervalMs);

    }

    public void stop() {
        callback = null;

        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        runnable = null;
    }
}
