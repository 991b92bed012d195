/*
 * Builds the JSON bodies for activation, ad and impression requests. Each body object is created
 * once and kept in a static field. Device facts such as brand, model, screen, Android ID and
 * location are set only at creation, while per-request values are refreshed on every call.
 * fillBaseParams refreshes the shared base body, and the activation and ad builders then copy its
 * attributes into their own body before serializing with Tson. Any failure is logged and an empty
 * string is returned.
 */
package com.sydedex.api.ad.payload;

import android.os.Build;
import android.util.Log;

import com.sydedex.api.ad.data.ActivateRequestBody;
import com.sydedex.api.ad.data.AdRequestBody;
import com.sydedex.api.ad.data.BaseRequestBody;
import com.sydedex.api.ad.data.ImpressionData;
import com.sydedex.api.ad.data.ImpressionRequestBody;
import com.sydedex.api.common.util.DeviceUtils;
import com.sydedex.api.common.util.LocationHelper;
import com.sydedex.api.common.util.NetworkUtils;
import com.sydedex.api.common.util.PrefsUtils;
import com.sydedex.api.common.util.Logger;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.ScreenUtil;
import com.transsion.json.Tson;

import java.util.Locale;
import java.util.UUID;

public class RequestSigner {

    // 只创建一次即可
    private static BaseRequestBody baseBody = null;
    private static ActivateRequestBody activateBody = null;
    private static AdRequestBody adBody = null;
    private static ImpressionRequestBody impressionBody = null;

    public static String buildActivateBody(long currentTime) {
        try {
            // The body is created once, but the activation code is reread from preferences on
            // every call.
            if (activateBody == null) {
                activateBody = new ActivateRequestBody();
            }

            activateBody.setActcode(PrefsUtils.getPrefs().getString("activate_code"));

            // Must run before copyAttrs so the copied base values carry this call's time and a
            // fresh request id.
            fillBaseParams(currentTime);

            baseBody.copyAttrs(activateBody);

            return Tson.toJson(activateBody);
        } catch (Throwable t) {
            Logger.e("buildActivateBody throw : " + Log.getStackTraceString(t));
        }
        return "";
    }

    public static String buildAdBody(long currentTime) {
        try {
            if (adBody == null) {
                // Device and screen values are captured only on the first build and reused
                // afterwards.
                adBody = new AdRequestBody();
                adBody.setBrand(Build.BRAND);
                adBody.setMac(DeviceUtils.getMacAddress());
                adBody.setMake(Build.MANUFACTURER);
                adBody.setModel(Build.MODEL);
                adBody.setOs("Android");
                adBody.setOsv(Build.VERSION.RELEASE);
                adBody.setSd(ScreenUtil.getDensity());
                adBody.setSh(ScreenUtil.getWinHeight());
                adBody.setSw(ScreenUtil.getWinWidth());
            }

            // Language is read on every call so a locale change shows up in the next body.
            adBody.setLang(Locale.getDefault().getLanguage());

            fillBaseParams(currentTime);

            baseBody.copyAttrs(adBody);

            return Tson.toJson(adBody);
        } catch (Throwable t) {
            Logger.e("buildAdBody throw : " + Log.getStackTraceString(t));
        }
        return "";
    }


    /**
     * Fills the shared base body. Android ID and location are read once, while device code,
     * connection type, request id, time and timezone are refreshed on every call. An exception is
     * only logged, and fields set before it stay in place.
     */
    private static void fillBaseParams(long currentTime) {
        try {
            if (baseBody == null) {
                baseBody = new BaseRequestBody();
                baseBody.setAnid(com.transsion.core.deviceinfo.DeviceInfo.getAndroidID());

                LocationHelper locationHelper = new LocationHelper();
                baseBody.setLat(locationHelper.getLatitude());
                baseBody.setLon(locationHelper.getLongitude());

                baseBody.setSdkver("1.2.0.1");
            }

            baseBody.setDevcode(PrefsUtils.getPrefs().getString("device_code"));
            baseBody.setConn(NetworkUtils.getConnectionType());
            baseBody.setReqid(generateRequestId());
            baseBody.setTime(currentTime);
            baseBody.setTimezone(DeviceUtils.getTimeZoneOffset());
        } catch (Throwable t) {
            Logger.e("fillBaseParams throw : " + Log.getStackTraceString(t));
        }
    }

    public static String buildImpressionBody(ImpressionData impressionData, long currentTime) {
        try {
            // Runs first so the base body holds this call's request id and time, which are then
            // copied field by field rather than through copyAttrs.
            fillBaseParams(currentTime);

            if (impressionBody == null) {
                impressionBody = new ImpressionRequestBody();
            }

            impressionBody.setDevcode(baseBody.getDevcode());

            impressionBody.setReqid(baseBody.getReqid());
            // The batch id and impression list come from the caller's ImpressionData on every
            // call.
            impressionBody.setBatchid(impressionData.getBatchid());
            impressionBody.setTime(baseBody.getTime());
            impressionBody.setTimezone(baseBody.getTimezone());
            impressionBody.setImplist(impressionData.getImplist());

            return Tson.toJson(impressionBody);
        } catch (Throwable t) {
            Logger.e("buildImpressionBody throw : " + Log.getStackTraceString(t));
        }
        return "";
    }

    // Random UUID without dashes
    private static String generateRequestId() {
        // For example, a 36-character UUID string becomes 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
