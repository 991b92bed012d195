/*
 * Sends a plain GET to a URL set by the caller and passes the outcome to the inherited callback.
 * requestIfOnline checks connectivity first and returns quietly when offline, so the callback
 * never fires in that case. performRequest builds the request with 15-second connect and read
 * timeouts, the inherited sslSocketFactory and debug logging, and delivers the result on the main
 * looper.
 */
package com.sydedex.api.ad.request;

import android.os.Looper;
import android.util.Log;

import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.common.net.BaseController;
import com.sydedex.api.common.net.BaseRequest;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.log.RequestLogger;
import com.transsion.core.utils.NetUtil;
import com.transsion.http.HttpClient;
import com.transsion.http.impl.StringCallback;

public class PingRequest extends BaseRequest<BaseController> {

    /**
     * Empty until setUrl is called; setUrl returns this so it can be chained before
     * requestIfOnline.
     */
    private String url = "";
    /**
     * Read once when the request object is created, so a later debug toggle does not affect this
     * instance.
     */
    private boolean debugEnabled = HippoAd.isDebug();

    public PingRequest setUrl(String url){
        this.url = url;
        return this;
    }

    public void requestIfOnline() {
        if (!NetUtil.checkNetworkState()) {
            Logger.i("PingRequest network unavailable!");
            return;
        }
        performRequest();
    }

    /**
     * Any throwable from building or starting the request is logged and swallowed, and the
     * callback is not told about it.
     */
    @Override
    protected void performRequest() {
        try {
            HttpClient.get()
                    .log(debugEnabled)
                    .url(url)
                    .sslSocketFactory(sslSocketFactory)

                    .connectTimeout(15000)
                    .readTimeout(15000)

                    .build().execute(new StringCallback(Looper.getMainLooper()) {
                        // Both handlers run on the main thread because the StringCallback is bound
                        // to the main looper; when callback is null the result is only logged.
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            RequestLogger.d("base get request : " + url + ", success");
                            if (callback != null) {
                                callback.onResponse(statusCode, response);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response, Throwable tr) {
                            RequestLogger.d("base get request : " + url + ", failed");
                            if (callback != null) {
                                callback.onError(statusCode, response, tr);
                            }
                        }
                    });
        } catch (Throwable t) {
            RequestLogger.e("base get request error : " + Log.getStackTraceString(t));
        }
    }
}
