/*
 * Hands out one shared disk cache whose size limit follows the configured minimum storage in
 * megabytes. Each getCache call rereads the config, and a value of zero or less falls back to 512.
 * A changed limit shuts down the old cache and builds a new one in the external cache directory,
 * using ParamEncoder for keys.
 */
package com.sydedex.api.ad.cache;

import android.content.Context;

import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.common.cache.ProxyCache;
import com.sydedex.api.common.util.FileUtils;
import com.transsion.core.CoreUtil;

import java.io.File;

public class CacheManager {

    private static ProxyCache cache;

    /**
     * Starts at 512 so the default config builds the first cache without a shutdown and rebuild.
     */
    private static int cacheSizeMb = 512;

    public ProxyCache getCache() {
        int minstorage = AdConfigManager.getInstance().getConfig().getMinstorage();
        if (minstorage <= 0) {
            minstorage = 512;
        }

        // A changed size limit replaces the existing cache
        if (cacheSizeMb != minstorage) {
            cacheSizeMb = minstorage;
            if (cache != null) {
                cache.shutdown();
            }
            cache = createCache(CoreUtil.getContext(), cacheSizeMb);
            return cache;
        }

        if (cache == null) {
            cache = createCache(CoreUtil.getContext(), cacheSizeMb);
        }

        return cache;
    }

    private static ProxyCache createCache(Context context, int cacheSizeMb) {
        // Megabytes become bytes here, for example 512 * 1024 * 1024 = 536870912.
        return new ProxyCache.Builder(context)
                .maxCacheSize(cacheSizeMb * 1024L * 1024)
                .cacheDirectory(new File(FileUtils.getExternalCacheDirectory(), "Bubo"))
                .keyGenerator(new ParamEncoder())
                .build();
    }

    /**
     * The instance is created by class initialization on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final CacheManager INSTANCE = new CacheManager();
    }

    public static CacheManager getInstance() {
        return CacheManager.SingletonHolder.INSTANCE;
    }

}
