/*
 * Receives one outcome of an ad request: a parsed AdResponse, an ErrorCode, or a timeout.
 */
package com.sydedex.api.ad.interfaces;

import com.sydedex.api.ad.data.AdResponse;
import com.sydedex.api.common.constant.ErrorCode;

public interface IAdRequestListener {
    void onSuccess(AdResponse response);

    void onError(ErrorCode err);

    void onTimeOut();
}
