/*
 * Posts a request (activation, play plan or impressions) to the ad server with a signature header
 * and a 60-second watchdog.
 * The constructor builds the header from a timestamp. addListener stores the BaseTask and installs
 * a listener that stops the watchdog on success or failure, and executeRequest sends the request
 * and then starts the timer. If no response stops it within 60 seconds, the task's onTimeout runs;
 * when offline, onFinish is called instead and nothing is sent.
 */
package com.sydedex.api.ad.request;

import com.sydedex.api.common.net.AdServerRequest;
import com.sydedex.api.common.download.BaseTask;
import com.sydedex.api.common.download.params.ParamsProvider;
import com.sydedex.api.common.util.CommonUtils;
import com.sydedex.api.common.util.CountdownTimer;
import com.sydedex.api.common.util.Logger;
import com.transsion.core.utils.NetUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivateRequest extends AdServerRequest {

    /**
     * Kept apart from the inherited callback so the timeout and offline paths can reach the task;
     * cleared in destroy.
     */
    private BaseTask task;
    private final CountdownTimer timeoutTimer = new CountdownTimer();

    /**
     * Runs only when no response has stopped the timer first.
     */
    private final CountdownTimer.TimeoutCallback timeoutListener = new CountdownTimer.TimeoutCallback() {
        @Override
        public void onTimeout() {
            if (task != null) {
                task.onTimeout();
            }
        }
    };

    /**
     * The timestamp given here feeds the auth header, which is the only header this request sets.
     */
    public ActivateRequest(long timestamp) {
        Map<String, String> headers = new LinkedHashMap<>(1);
        headers.put("TR-SCREEN-SDK-SIG", CommonUtils.buildAuthHeader(timestamp));
        setHeaders(headers);
    }


    /**
     * Call this before executeRequest, otherwise the offline and timeout paths have no task to
     * notify.
     */
    public ActivateRequest addListener(BaseTask task) {
        this.task = task;
        setCallback(task);
        setListener(new ResponseListener() {
            @Override
            public void onSuccess() {
                cancelTimeout();
            }

            @Override
            public void onFailure() {
                cancelTimeout();
            }
        });
        return this;
    }

    public ActivateRequest withBodyProvider(ParamsProvider provider) {
        setBodyProvider(provider);
        return this;
    }

    public ActivateRequest withUrl(String url) {
        setUrl(url);
        return this;
    }

    public void executeRequest() {
        if (!NetUtil.checkNetworkState()) {
            Logger.i("ActivateRequest network unavailable!");

            if (task != null) {
                task.onFinish();
            }
            return;
        }
        execute();
        // The timer starts after execute, and the listener installed in addListener stops it when
        // a response arrives.
        startTimeout();
    }

    private void startTimeout() {
        if (timeoutTimer != null) {
            // Stopping first resets any earlier countdown so repeated calls do not stack timers.
            timeoutTimer.stop();
            timeoutTimer.setCallback(timeoutListener);
            // 60 * 1000 ms is 60 seconds.
            timeoutTimer.setInterval(60 * 1000);
            timeoutTimer.start();
        }
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.stop();
        }
    }

    @Override
    public void destroy() {
        // The timer is stopped before the task is dropped, so a late timeout cannot run it.
        cancelTimeout();

        if (task != null) {
            task = null;
        }

        super.destroy();

        Logger.d("ad destroy");
    }
}
