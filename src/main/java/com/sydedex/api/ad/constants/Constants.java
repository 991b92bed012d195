/*
 * Holds fixed values shared across the code: a token string, a storage name with the keys for
 * items saved under it, and numeric limits and codes.
 */
package com.sydedex.api.ad.constants;

/**
 * Every field is a compile-time constant, so classes that use them copy the values in, and
 * changing one means recompiling those classes too.
 */
public class Constants {
    public static final String TOKEN_TEST = "YOUR_TEST_TOKEN";

    public static final String SP_NAME = "ta_sdk_tv";
    public static final String SP_DEV_CODE_KEY = "device_code";
    public static final String SP_ACT_CODE_KEY = "activate_code";
    public static final String SP_ACTIVATED_KEY = "activated";
    public static final String SP_CONFIG_KEY = "config";
    public static final String SP_PLAY_LIST_KEY = "play_list";
    public static final String SP_CREATIVE_LIST_KEY = "creative_list";
    public static final String SP_IMPRESSIONS_DATA_KEY = "impressions_datas";
    public static final String SP_IMPRESSIONS_ITEM_KEY = "impressions_items";
    public static final String SP_OBSERVER_KEY = "observer";

    public static final int ATHENA_TID = 4197;
    public static final int IMPRESSION_MAX = 10;
    public static final int BUSINESS_SUCCESS_CODE = 0;
    public static final int MAX_RETRY = 3;

    /**
     * Float division gives about 1.7778, the same ratio as 16 to 9.
     */
    public static final float RATIO = 1920f / 1080f;
}
