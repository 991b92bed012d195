/*
 * Finds the app's external files and cache directories through CoreUtil's context, and reads a
 * whole file into memory.
 */
package com.sydedex.api.common.util;

import android.Manifest;
import android.content.Context;

import com.transsion.core.CoreUtil;
import com.transsion.core.utils.PermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static File getExternalFilesDirectory() {
        Context context = CoreUtil.getContext();
        String[] perms = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both storage permissions must be granted; if either is missing, null is returned instead
        // of a directory.
        boolean hasPerm = !PermissionUtil.lacksPermissions(perms);
        if (!hasPerm) {
            return null;
        }

        return context.getExternalFilesDir(null);
    }

    public static File getExternalCacheDirectory() {
        Context context = CoreUtil.getContext();

        // There is no permission check here; the platform call returns null when external storage
        // is unavailable.
        return context.getExternalCacheDir();
    }

    public static byte[] readFileBytes(String filePath) {
        byte[] bytes = null;
        // On any IOException, including a missing file, the stack trace is printed and null is
        // returned.
        try (InputStream in = new FileInputStream(filePath)) {
            bytes = new byte[in.available()];
            in.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
