/*
 * Request body for activation: the base request fields plus an activate code.
 */
package com.sydedex.api.ad.data;

public class ActivateRequestBody extends BaseRequestBody {

    /**
     * activate code
     */
    private String actcode;

    public String getActcode() {
        return actcode;
    }

    public void setActcode(String actcode) {
        this.actcode = actcode;
    }
}
