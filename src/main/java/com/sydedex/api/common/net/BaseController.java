/*
 * Receives the raw outcome of a request. onResponse parses the body into the response type that a
 * BaseTask<T> subclass names (BaseResponse when none is named) and hands it on; a body that does
 * not parse, like a transport failure, reaches onError.
 */
package com.sydedex.api.common.net;

import android.util.Log;

import com.sydedex.api.ad.data.BaseResponse;
import com.sydedex.api.common.constant.ErrorCode;
import com.transsion.json.Tson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseController {

    public void onResponse(int statusCode, String response) {
        Object parsed;
        try {
            parsed = Tson.fromJson(response, responseClass());
        } catch (Throwable t) {
            onError(new ErrorCode(ErrorCode.RESPONSE_PARSE_ERROR, Log.getStackTraceString(t)));
            return;
        }
        onResponse(statusCode, parsed);
    }

    public void onError(int statusCode, String response, Throwable throwable) {
        onError(new ErrorCode(ErrorCode.NETWORK_ERROR,
                statusCode + " " + (throwable != null ? throwable.toString() : response)));
    }

    protected abstract void onResponse(int statusCode, Object response);

    protected abstract void onError(ErrorCode errorCode);

    private Class<?> responseClass() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return BaseResponse.class;
    }
}
