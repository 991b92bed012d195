package com.sydedex.api.common.constant;

/**
 * Switches shared across the SDK. selfGlideEnabled turns false once GlideLoader has failed.
 */
public class SdkFlags {
    public static boolean selfGlideEnabled = true;
}
