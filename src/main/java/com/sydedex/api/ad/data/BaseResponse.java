/*
 * Base of the server's responses: the business code, 0 on success.
 */
package com.sydedex.api.ad.data;

import com.sydedex.api.ad.constants.Constants;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    private int code;

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == Constants.BUSINESS_SUCCESS_CODE;
    }
}
