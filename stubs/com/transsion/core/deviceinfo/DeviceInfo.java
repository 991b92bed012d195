// Stand-in for the vendor SDK class com.transsion.core.deviceinfo.DeviceInfo, written for this
// library. It reads the Android ID from Android's secure settings.
package com.transsion.core.deviceinfo;

import android.provider.Settings;

import com.transsion.core.CoreUtil;

public class DeviceInfo {

    public static String getAndroidID() {
        return Settings.Secure.getString(CoreUtil.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
