/*
 * Logs SDK statistics events through one lazily created instance. Each public report method first
 * checks the shared enabled flag. It then reads the device code from preferences and returns
 * silently if either check fails, so nothing is logged until a non-empty device code is stored.
 * Each accepted report becomes one info line on the default logger.
 */
package com.sydedex.api.ad.stats;

import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;

public class AdStatsReporter {

    /**
     * Holder is loaded only on the first getInstance call, and class initialization makes that
     * single construction thread safe.
     */
    private static class Holder {
        private final static AdStatsReporter instance
                = new AdStatsReporter();
    }

    public static AdStatsReporter getInstance() {
        return Holder.instance;
    }

    /**
     * Static, so it is shared by every caller; when false, each report returns before preferences
     * are read.
     */
    private static boolean enabled = true;

    /**
     * Read on every report rather than cached, so a device code saved later applies from the next
     * call.
     */
    private String getDeviceCode() {
        return PrefsUtils.getPrefs().getString("device_code");
    }

    private void logEvent(String event) {
        Logger.defaultLogger.i("log event : " + event);
    }

    /**
     * Example: event imp with value 7 logs "log event : imp | 7".
     */
    private void logEventWithValue(String event, int value) {
        Logger.defaultLogger.i("log event : " + event + " | " + value);
    }

    public void reportSdkStart() {
        if (!enabled) {
            return;
        }
        if (EmptyUtils.isStringEmpty(getDeviceCode())) {
            return;
        }

        logEvent("sdk_st");
    }

    public void reportConfigRequest(int status) {
        if (!enabled) {
            return;
        }
        if (EmptyUtils.isStringEmpty(getDeviceCode())) {
            return;
        }

        logEventWithValue("config_req", status);
    }

    public void reportImpression(int status) {
        if (!enabled) {
            return;
        }
        if (EmptyUtils.isStringEmpty(getDeviceCode())) {
            return;
        }

        logEventWithValue("imp", status);
    }

    public void reportDownload(int creativeId, int status) {
        if (!enabled) {
            return;
        }
        if (EmptyUtils.isStringEmpty(getDeviceCode())) {
            return;
        }
        // The logged value is the status; status 3 logs "log event : c_download | 3".
        logEventWithValue("c_download", status);
    }

    public void ping() {
        if (!enabled) {
            return;
        }
        if (EmptyUtils.isStringEmpty(getDeviceCode())) {
            return;
        }
        logEvent("ping");
    }
}
