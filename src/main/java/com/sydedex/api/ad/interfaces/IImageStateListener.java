/*
 * Reports only whether an image step succeeded or failed, with no details.
 */
package com.sydedex.api.ad.interfaces;

public interface IImageStateListener {
    void onSuccess();

    void onFailed();
}
