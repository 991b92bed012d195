package com.sydedex.api.common.util.log;

import com.sydedex.api.common.util.Logger;

/**
 * Request log lines, on the SDK logger.
 */
public class RequestLogger {

    public static void d(String msg) {
        Logger.sdkLogger.d(msg);
    }

    public static void e(String msg) {
        Logger.sdkLogger.e(msg);
    }
}
