package com.sydedex.api.common.cache.key;

/**
 * Names the cached file of a URL.
 */
public interface CacheKeyGenerator {
    String generate(String url);
}
