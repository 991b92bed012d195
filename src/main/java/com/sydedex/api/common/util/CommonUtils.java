/*
 * Small helpers for URL file names, capitalizing, an MD5 auth token built from stored device and
 * activation codes, and a check for a cached file under the external cache's Bubo folder.
 */
package com.sydedex.api.common.util;

import com.transsion.http.util.MD5;

import java.io.File;

public class CommonUtils {

    public static String getFileName(String url) {
        // Returns the text after the last slash, so "a/b/c.png" gives "c.png"; with no slash
        // lastIndexOf is -1 and the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String buildAuthHeader(long time) {
        String devCode = PrefsUtils.getPrefs().getString("device_code", "");
        String acCode = PrefsUtils.getPrefs().getString("activate_code", "");
        String content = "devcode=" + devCode + "&actcode=" + acCode + "&time=" + time;
        String auth = MD5.MD5Encode(content);
        Logger.defaultLogger.i("build auth header | time = " + time);
        return auth;
    }

    public static boolean isFileCached(String url) {
        String cachePath = FileUtils.getExternalCacheDirectory() + File.separator + "Bubo" + File.separator;
        File cacheFile = new File(cachePath + getFileName(url));
        return cacheFile.exists();
    }

}
