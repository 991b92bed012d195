package com.sydedex.api.common.download.params;

/**
 * Supplies a request's body when the request is sent.
 */
public interface ParamsProvider {
    String getBody();
}
