/*
 * Base response that adds a single AdConfig, read from the "config" key, to BaseResponse.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;

public class ConfigResponse extends BaseResponse implements Serializable {

    @TserializedName(name = "config")
    private AdConfig config;

    public AdConfig getConfig() {
        return config;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

}
