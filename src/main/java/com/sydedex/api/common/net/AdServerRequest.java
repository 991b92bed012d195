/*
 * POSTs a body to the ad server with the given headers and hands the outcome, on the main looper,
 * first to the ResponseListener and then to the callback. The body is asked of the
 * ParamsProvider when the request is sent.
 */
package com.sydedex.api.common.net;

import android.os.Looper;
import android.util.Log;

import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.common.download.params.ParamsProvider;
import com.sydedex.api.common.util.log.RequestLogger;
import com.transsion.http.HttpClient;
import com.transsion.http.impl.StringCallback;

import java.util.Map;

/**
 * The listener and the callback both see each outcome. The listener learns only success or
 * failure; the callback gets the status and body to parse.
 */
public class AdServerRequest extends BaseRequest<BaseController> {

    public interface ResponseListener {
        void onSuccess();

        void onFailure();
    }

    private Map<String, String> headers;
    /**
     * Empty until setUrl is called.
     */
    private String url = "";
    private ParamsProvider bodyProvider;
    private ResponseListener listener;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBodyProvider(ParamsProvider bodyProvider) {
        this.bodyProvider = bodyProvider;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Each call sends a fresh POST with the current headers and body.
     */
    public void execute() {
        performRequest();
    }

    @Override
    protected void performRequest() {
        try {
            // The body is taken from the provider at this point, or "" when there is none. Connect
            // and read each time out after 15 s, and results are delivered on the main looper.
            HttpClient.post()
                    .log(HippoAd.isDebug())
                    .url(url)
                    .headers(headers)
                    .content(bodyProvider != null ? bodyProvider.getBody() : "")
                    .sslSocketFactory(sslSocketFactory)
                    .connectTimeout(15000)
                    .readTimeout(15000)
                    .build().execute(new StringCallback(Looper.getMainLooper()) {
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            RequestLogger.d("post request : " + url + ", success");
                            // Both targets are checked at delivery time, so a destroy before the
                            // response arrives silences them.
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            if (callback != null) {
                                callback.onResponse(statusCode, response);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response, Throwable tr) {
                            RequestLogger.d("post request : " + url + ", failed");
                            if (listener != null) {
                                listener.onFailure();
                            }
                            if (callback != null) {
                                callback.onError(statusCode, response, tr);
                            }
                        }
                    });
        } catch (Throwable t) {
            // A failure to build or start the request is only logged; neither the listener nor the
            // callback hears of it.
            RequestLogger.e("post request error : " + Log.getStackTraceString(t));
        }
    }

    @Override
    public void destroy() {
        // Clears the listener here and the callback in super, so neither receives a late outcome.
        listener = null;
        super.destroy();
    }
}
