package com.sydedex.api.common.cache;

import java.io.File;

/**
 * Told how much of a URL's file the cache holds, in percent.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
