/*
 * Base of the SDK's requests: the callback that receives the outcome and an optional SSL socket
 * factory. Subclasses send the request in performRequest; destroy drops the callback, so a late
 * outcome reaches nobody.
 */
package com.sydedex.api.common.net;

import javax.net.ssl.SSLSocketFactory;

public abstract class BaseRequest<T extends BaseController> {

    protected T callback;

    protected SSLSocketFactory sslSocketFactory;

    public void setCallback(T callback) {
        this.callback = callback;
    }

    protected abstract void performRequest();

    public void destroy() {
        callback = null;
    }
}
