/*
 * Opens the Hippo_Tv preferences store; CommonUtils reads device and activation codes there.
 */
package com.sydedex.api.common.util;

import com.transsion.core.utils.SharedPreferencesUtil;

public class PrefsUtils {
    public static SharedPreferencesUtil getPrefs() {
        return SharedPreferencesUtil.getInstance("Hippo_Tv");
    }
}
