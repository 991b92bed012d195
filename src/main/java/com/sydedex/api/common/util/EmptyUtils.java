/*
 * Null-tolerant emptiness checks: a null collection or string counts as empty, as do a size of
 * zero and the empty string.
 */
package com.sydedex.api.common.util;

import android.text.TextUtils;

import java.util.Collection;

public class EmptyUtils {
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return null == collection || collection.size() == 0;
    }

    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        return null != collection && collection.size() > 0;
    }

    public static boolean isStringNotEmpty(String string) {
        return !TextUtils.isEmpty(string);
    }

    public static boolean isStringEmpty(String string) {
        return TextUtils.isEmpty(string);
    }
}
