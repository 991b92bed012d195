/*
 * Computes a file's MD5 as a 32-character lower-case hex string, reading it in 1024-byte chunks.
 * Returns null when the path is not a regular file or when reading or hashing fails.
 */
package com.sydedex.api.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Utils {

    public static String md5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        byte buffer[] = new byte[1024];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Throwable tr) {
            Logger.defaultLogger.e(Log.getStackTraceString(tr));
            return null;
        }

        return toHexString(digest.digest());
    }

    private static String toHexString(byte data[]) {
        StringBuilder sb = new StringBuilder();
        if (data == null || data.length <= 0) {
            return null;
        }
        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);
            // Pads single-digit values, so byte 0x0A becomes "0a" rather than "a", keeping two
            // characters per byte.
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
