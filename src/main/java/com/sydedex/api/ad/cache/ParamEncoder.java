/*
 * Turns a URL into a cache key with the file-name helper, so URLs that give the same name share
 * one cached entry.
 */
package com.sydedex.api.ad.cache;

import com.sydedex.api.common.cache.key.CacheKeyGenerator;
import com.sydedex.api.common.util.CommonUtils;

public class ParamEncoder implements CacheKeyGenerator {
    @Override
    public String generate(String url) {
        return CommonUtils.getFileName(url);
    }
}
