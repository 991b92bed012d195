// Stand-in for the vendor SDK class com.transsion.core.utils.PermissionUtil, written for this
// library. It asks Android whether the permissions are granted.
package com.transsion.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

public class PermissionUtil {

    /** True when any of the permissions is not granted. */
    public static boolean lacksPermissions(String[] permissions) {
        Context context = CoreUtil.getContext();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
