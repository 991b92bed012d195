// Stand-in for the vendor SDK class com.transsion.core.utils.ScreenUtil, written for this library.
// It reads the display metrics of the application context.
package com.transsion.core.utils;

import android.util.DisplayMetrics;

import com.transsion.core.CoreUtil;

public class ScreenUtil {

    public static float getDensity() {
        return metrics().density;
    }

    public static int getWinWidth() {
        return metrics().widthPixels;
    }

    public static int getWinHeight() {
        return metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return CoreUtil.getContext().getResources().getDisplayMetrics();
    }
}
