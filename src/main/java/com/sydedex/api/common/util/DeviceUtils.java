/*
 * Reads device details: the Wi-Fi or Ethernet MAC address and the default time zone's offset from
 * UTC. On API 23 and later the MAC is read from the network interfaces. On older releases it comes
 * from WifiManager's connection info. The interface path yields an empty string when nothing is
 * found or an error is thrown.
 */
package com.sydedex.api.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.transsion.core.CoreUtil;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

public class DeviceUtils {

    public static String getMacAddress() {
        String mac = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mac = getMacFromInterfaces();
            Logger.sdkLogger.d("get mac from M+");
        } else {
            // Uses CoreUtil's application context; if the service or the connection info is null,
            // the empty default is returned.
            final WifiManager wifiManager = (WifiManager) CoreUtil.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    mac = wifiInfo.getMacAddress();
                }
            }
            Logger.sdkLogger.d("normal get mac");
        }
        Logger.sdkLogger.d("mac is " + mac);
        return mac;
    }

    private static String getMacFromInterfaces() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first interface named wlan0 or eth0, in any letter case, decides the result;
                // an empty or missing hardware address returns "" without checking the other name.
                if (networkInterface.getName().equalsIgnoreCase("wlan0") || networkInterface.getName().equalsIgnoreCase("eth0")) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null || hardwareAddress.length == 0) {
                        return "";
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // Each byte becomes two upper-case hex digits and a colon; Formatter
                        // treats a negative byte as unsigned, so bytes 0x02 and 0xAB give "02:AB:"
                        // before the trailing colon is removed.
                        builder.append(String.format("%02X:", b));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    return builder.toString();
                }
            }
        } catch (Throwable th) {
            Logger.sdkLogger.d("get mac is error: " + th.getMessage());
        }
        return "";
    }

    // offset of the default time zone from UTC, in hours
    public static float getTimeZoneOffset() {
        // The offset includes daylight saving at the current instant; 19800000 ms is 330 minutes,
        // giving 330 / 60.0 = 5.5, and -18000000 ms gives -5.0.
        int mins = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
        return mins / 60.0F + (mins % 60) / 60;
    }
}
