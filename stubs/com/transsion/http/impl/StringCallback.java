// Stand-in for the vendor SDK class com.transsion.http.impl.StringCallback, written for this
// library. It delivers the result on its looper through an Android Handler.
package com.transsion.http.impl;

import android.os.Handler;
import android.os.Looper;

public abstract class StringCallback {
    private final Handler handler;

    public StringCallback(Looper looper) {
        this.handler = new Handler(looper);
    }

    public abstract void onSuccess(int statusCode, String response);

    public abstract void onFailure(int statusCode, String response, Throwable throwable);

    /** Runs onSuccess or onFailure on this callback's looper. */
    public void deliver(boolean success, int statusCode, String response, Throwable throwable) {
        handler.post(() -> {
            if (success) {
                onSuccess(statusCode, response);
            } else {
                onFailure(statusCode, response, throwable);
            }
        });
    }
}
