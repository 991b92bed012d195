/*
 * An error handed to request callbacks: a code and a message. RESPONSE_AD_IS_EMPTY stands for a
 * play plan the server refused; the others carry the HTTP status or a parse failure.
 */
package com.sydedex.api.common.constant;

public class ErrorCode {

    public static final ErrorCode RESPONSE_AD_IS_EMPTY = new ErrorCode(1001, "ad is empty");

    public static final int NETWORK_ERROR = 1002;

    public static final int RESPONSE_PARSE_ERROR = 1003;

    private final int errorCode;

    private final String errorMessage;

    public ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
