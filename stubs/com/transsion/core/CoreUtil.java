// Stand-in for the vendor SDK class com.transsion.core.CoreUtil, written for this library.
// It keeps the application context and the debug flags.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context sContext;
    private static boolean sDebug;
    private static boolean sLogForceOpen;

    /** Keeps the application context of the given context. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setLogForceOpen(boolean logForceOpen) {
        sLogForceOpen = logForceOpen;
    }
}
