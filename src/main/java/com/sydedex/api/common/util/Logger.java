/*
 * Shared log channels: an SDK logger tagged HIPPO_SDK and a download logger tagged Download.
 * defaultLogger and LOG copy the sdkLogger reference at class initialization, so reassigning
 * sdkLogger later leaves them on the old instance.
 */
package com.sydedex.api.common.util;

import com.transsion.core.log.ObjectLogUtils;

public class Logger {
    public static ObjectLogUtils sdkLogger = new ObjectLogUtils.Builder()
            .setGlobalTag("HIPPO_SDK")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();

    public static ObjectLogUtils defaultLogger = sdkLogger;

    public static ObjectLogUtils downloadLogger = new ObjectLogUtils.Builder()
            .setGlobalTag("Download")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();

    /**
     * The playback log, on the SDK logger.
     */
    public static ObjectLogUtils LOG = sdkLogger;

    /**
     * The static i, d and e calls all write through defaultLogger.
     */
    public static void i(Object msg) {
        defaultLogger.i(msg);
    }

    public static void d(Object msg) {
        defaultLogger.d(msg);
    }

    public static void e(Object msg) {
        defaultLogger.e(msg);
    }
}
