/*
 * Runs three recurring jobs through AlarmService: a device ping, an ad configuration request and
 * an upload of queued impression batches. Each public entry point sends its request and then
 * restarts its alarm service, so the next run is scheduled whatever the result. A successful ad
 * response goes to AdConfigManager and AdDataStore, and every outcome is stored in prefs as
 * "millis,result" for HippoInfoView to show. Impressions are drained from ImpressionManager into a
 * new batch, merged with the queue stored in prefs, sent up to Constants.IMPRESSION_MAX at a time,
 * and written back once the callbacks finish. Busy state goes out through AdActionDispatcher, with
 * 1 on dispatch and 0 on completion.
 */
package com.sydedex.api.ad.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sydedex.api.ad.constants.Constants;
import com.sydedex.api.ad.context.AlarmService;
import com.sydedex.api.ad.data.AdResponse;
import com.sydedex.api.ad.data.BaseResponse;
import com.sydedex.api.ad.data.ImpressionData;
import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.data.PlayData;
import com.sydedex.api.ad.interfaces.IAdRequestListener;
import com.sydedex.api.ad.payload.ApiConfig;
import com.sydedex.api.ad.payload.RequestSigner;
import com.sydedex.api.ad.request.ActivateRequest;
import com.sydedex.api.ad.request.PingRequest;
import com.sydedex.api.ad.stats.AdStatsReporter;
import com.sydedex.api.common.constant.ErrorCode;
import com.sydedex.api.common.download.BaseTask;
import com.sydedex.api.common.download.params.ParamsProvider;
import com.sydedex.api.common.util.DateUtils;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.PrefsUtils;
import com.sydedex.api.common.util.Logger;
import com.transsion.json.Tson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLoader {

    /**
     * Latest ad request, kept so cancelRequests() can destroy it; each doRequestAds() call
     * replaces it.
     */
    private ActivateRequest adRequest;
    /**
     * Impression uploads started in the current pass; saveImpressions() and cancelRequests()
     * destroy them and empty the list.
     */
    private List<ActivateRequest> pendingRequests = new ArrayList<>();
    /**
     * Working impression queue shared by sendQueuedImpressions() and its callbacks, newest batch
     * first; each pass replaces it.
     */
    private List<ImpressionData> impressions;

    /**
     * 启动ping服务
     */
    public void startPingService(Context context) {
        startAlarmService(context.getApplicationContext(), new Intent("hippo.intent.action.ping.service"));
    }

    /**
     * 启动广告请求服务
     */
    public void startRequestService(Context context) {
        startAlarmService(context.getApplicationContext(), new Intent("hippo.intent.action.request.service"));
    }

    /**
     * 启动广告统计服务
     */
    public void startImpressionService(Context context) {
        startAlarmService(context.getApplicationContext(), new Intent("hippo.intent.action.impression.service"));
    }

    /**
     * 启动定时服务
     */
    private void startAlarmService(Context context, Intent intent) {
        // The explicit class plus own package means the intent can only reach this app's
        // AlarmService.
        intent.setClass(context, AlarmService.class);
        intent.setPackage(context.getPackageName());
        // From API 26, services started in the background must use startForegroundService, and the
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 发送ping请求
     */
    public void ping(Context context) {
        String deviceCode = PrefsUtils.getPrefs().getString("device_code", "");
        String url = ApiConfig.getBaseUrl() + "/hippo/screen/ping" + "?devcode=" + deviceCode;
        new PingRequest().setUrl(url).requestIfOnline();
        // The ping alarm is re-armed right after requestIfOnline() returns, not in a callback, so
        // pings keep repeating whatever the request's outcome.
        startPingService(context.getApplicationContext());
        AdStatsReporter.getInstance().ping();
    }

    /**
     * 请求AD数据
     */
    public void requestAds(Context context) {
        requestAdsWithListener(context, null);
    }

    /**
     * 请求AD数据
     */
    public void requestAdsWithListener(Context context, final IAdRequestListener listener) {
        doRequestAds(listener);
        startRequestService(context.getApplicationContext());
    }

    /**
     * 发起广告请求
     */
    public void doRequestAds(final IAdRequestListener listener) {
        // Seconds, taken once and shared by the signed body and saveLastRequest, so the request
        // and its recorded outcome carry the same time.
        final long requestTime = System.currentTimeMillis() / 1000;

        String url = ApiConfig.getBaseUrl() + "/hippo/screen/r";
        // The body is built lazily by the ParamsProvider, so the signature is computed only when
        // the request asks for its body.
        adRequest = new ActivateRequest(requestTime).withUrl(url).withBodyProvider(new ParamsProvider() {
            @Override
            public String getBody() {
                return RequestSigner.buildAdBody(requestTime);
            }
        }).addListener(new BaseTask<AdResponse>() {
            @Override
            protected void onResponse(final int statusCode, final Object response) {
                // Clears the busy state raised by the dispatch of 1 before executeRequest() in
                // doRequestAds(); every exit path sends 0, so receivers must tolerate repeats.
                AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.request", 0);
                if (null == response) {
                    return;
                }
                int code = ((AdResponse) response).getCode();
                // Code -10003 only flips the stored "observer" flag; no listener call,
                // last-request record or stats report follows.
                if (-10003 == code) {
                    boolean observer = PrefsUtils.getPrefs().getBoolean("observer");
                    PrefsUtils.getPrefs().putBoolean("observer", !observer);
                    return;
                }
                // Any nonzero server code is reported to the listener as RESPONSE_AD_IS_EMPTY,
                // whatever the actual code was.
                if (Constants.BUSINESS_SUCCESS_CODE != code) {
                    Logger.i("get ads error : " + code);
                    if (listener != null) {
                        listener.onError(ErrorCode.RESPONSE_AD_IS_EMPTY);
                    }
                    saveLastRequest(requestTime, "Empty");
                    // Result codes passed to reportConfigRequest: 0 success, 1 nonzero server
                    // code, -1 transport error, 2 timeout.
                    AdStatsReporter.getInstance().reportConfigRequest(1);
                } else {
                    Logger.i("get ads success");
                    // Config and data are stored before the listener runs, so a listener reading
                    // AdConfigManager or AdDataStore sees the new response.
                    AdConfigManager.getInstance().setConfig(((AdResponse) response).getConfig());
                    AdDataStore.getInstance().saveResponse((AdResponse) response);

                    if (listener != null) {
                        listener.onSuccess((AdResponse) response);
                    } else {
                        // The success broadcast is sent only when no listener is given; a listener
                        // replaces it.
                        AdActionDispatcher.getInstance().notifyChange("hippo.action.request.success", 1);
                    }
                    saveLastRequest(requestTime, "Success");
                    AdStatsReporter.getInstance().reportConfigRequest(0);
                }
            }

            @Override
            protected void onError(final ErrorCode errorCode) {
                Logger.i("get ads error : " + errorCode.getErrorCode() + " | "
                        + errorCode.getErrorMessage());
                if (listener != null) {
                    listener.onError(errorCode);
                }
                saveLastRequest(requestTime, "Failed");
                AdStatsReporter.getInstance().reportConfigRequest(-1);
                AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.request", 0);
            }

            @Override
            public void onTimeout() {
                if (listener != null) {
                    listener.onTimeOut();
                }

                Logger.i("get ads timeout");
                saveLastRequest(requestTime, "Timeout");
                AdStatsReporter.getInstance().reportConfigRequest(2);
                AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.request", 0);
            }

            @Override
            public void onFinish() {
                AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.request", 0);
            }
        });
        // Busy is raised before executeRequest(), so a completion callback's 0 cannot be overtaken
        // by this 1.
        AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.request", 1);
        adRequest.executeRequest();
    }

    //save last request
    private void saveLastRequest(long requestTime, String result) {
        // Seconds become milliseconds; for example, requestTime 12 with "Success" is stored as
        // "12000,Success", which HippoInfoView splits on the comma.
        StringBuilder builder = new StringBuilder();
        builder.append(requestTime * 1000).append(",").append(result);
        PrefsUtils.getPrefs().putStringImmediately("last_request", builder.toString());
    }

    //save last impression
    private void saveLastImpression(long requestTime, String result) {
        StringBuilder builder = new StringBuilder();
        builder.append(requestTime * 1000).append(",").append(result);
        PrefsUtils.getPrefs().putStringImmediately("last_impression", builder.toString());
    }

    /**
     * 发送广告统计
     */
    public void sendImpressions(Context context) {
        // The upload runs first, and the alarm is then re-armed whatever happened.
        sendQueuedImpressions();
        startImpressionService(context);
    }

    private void sendQueuedImpressions() {
        // The new batch is drained before the stored queue is read, so collected items leave
        // ImpressionManager even if the stored JSON fails to parse.
        final ImpressionData newImpression = buildImpressionData();
        try {
            String storedImpressions = PrefsUtils.getPrefs().getString("impressions_datas");
            if (EmptyUtils.isStringEmpty(storedImpressions)) {
                impressions = new ArrayList<>();
            } else {
                PlayData playData = Tson.fromJson(storedImpressions, PlayData.class);
                impressions = playData.getImpressions();
                removeExpiredImpressions();
            }
            if (newImpression != null) {
                // Inserted at index 0, the newest batch is sent first and is the one whose outcome
                // becomes last_impression.
                impressions.add(0, newImpression);
            }
        } catch (Throwable e) {
            // After a parse failure, the stored queue is dropped and only the new batch survives.
            Logger.e("parse impression error : " + Log.getStackTraceString(e));
            if (newImpression != null) {
                impressions = new ArrayList<>();
                impressions.add(0, newImpression);
            }
        }
        // With nothing queued, no request is sent and prefs are left untouched.
        if (EmptyUtils.isCollectionEmpty(impressions)) {
            Logger.i("empty impression data, skip impression request");
            return;
        }

        // Batches past the cap are not sent this pass but stay in the list, so they are persisted
        // and retried later; with a cap of 5 and 7 batches, indices 0–4 go out and 5–6 wait.
        final int count = Math.min(impressions.size(), Constants.IMPRESSION_MAX);
        // Counts outstanding requests. The callback that brings it to 0 persists the queue.
        final AtomicInteger numberToSend = new AtomicInteger(count);
        try {
            for (int i = 0; i < count; i++) {
                final int finalIndex = i;
                // Captured by object, so the callback's remove() still finds it after other
                // callbacks have shifted the indices.
                final ImpressionData impression = impressions.get(finalIndex);
                final String url = ApiConfig.getBaseUrl() + "/hippo/screen/imp";
                // Per-request seconds, used both for the signed body and for the last_impression
                // record.
                final long time = System.currentTimeMillis() / 1000;
                ActivateRequest request = new ActivateRequest(time).withUrl(url).withBodyProvider(new ParamsProvider() {
                    @Override
                    public String getBody() {
                        return RequestSigner.buildImpressionBody(impression, time);
                    }
                }).addListener(new BaseTask<BaseResponse>() {
                    @Override
                    protected void onResponse(final int statusCode,
                                              final Object response) {
                        AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.impression", 0);
                        if (response != null && ((BaseResponse) response).isSuccess()) {
                            Logger.i("send impression success.");
                            // Only a confirmed success removes the batch; every other outcome
                            // keeps it for the next pass.
                            impressions.remove(impression);//remove this impression
                            if (numberToSend.decrementAndGet() == 0) {
                                //only when all the requests are finished,
                                // save impressions
                                saveImpressions();
                            }

                            //save the first request status
                            if (0 == finalIndex) {
                                // Only the request for index 0, the newest batch, records its
                                // status.
                                saveLastImpression(time, "Success");
                            }
                            AdStatsReporter.getInstance().reportImpression(0);
                        } else if (numberToSend.decrementAndGet() == 0) {
                            // A refused or empty answer keeps its batch queued and stored.
                            saveImpressions();
                        }
                    }

                    @Override
                    protected void onError(ErrorCode errorCode) {
                        Logger.i("send impression error : " + errorCode.getErrorCode() + " | "
                                + errorCode.getErrorMessage());
                        if (numberToSend.decrementAndGet() == 0) {
                            //only when all the requests are finished,
                            // save impressions
                            saveImpressions();
                        }
                        if (0 == finalIndex) {
                            saveLastImpression(time, "Failed");
                        }

                        AdStatsReporter.getInstance().reportImpression(-1);
                        AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.impression", 0);
                    }

                    @Override
                    public void onTimeout() {
                        Logger.i("send impression timeout");
                        if (numberToSend.decrementAndGet() == 0) {
                            //only when all the requests are finished,
                            // save impressions
                            saveImpressions();
                        }

                        if (0 == finalIndex) {
                            saveLastImpression(time, "Timeout");
                        }
                        AdStatsReporter.getInstance().reportImpression(2);
                        AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.impression", 0);
                    }

                    @Override
                    public void onFinish() {
                        // onFinish persists the queue as it stands and destroys whatever requests
                        // are in pendingRequests at that moment, without regard to numberToSend.
                        saveImpressions();
                        AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.impression", 0);
                    }
                });
                // One busy signal is sent per request, and each request's callbacks send their own
                // 0.
                AdActionDispatcher.getInstance().notifyChange("hippo.intent.action.impression", 1);
                request.executeRequest();
                // Added after executeRequest(), so a saveImpressions() that runs before this line
                // cannot cancel this request.
                pendingRequests.add(request);
            }
        } catch (Throwable e) {
            // If building or dispatching throws, the queue is written back and the requests
            // already started are destroyed.
            saveImpressions();
            Logger.e("send impression error : " + Log.getStackTraceString(e));
        }
    }

    //remove expired impressions
    private void removeExpiredImpressions() {
        if (EmptyUtils.isCollectionNotEmpty(impressions)) {
            List<ImpressionData> expiredImpressions = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            // implogttl is in minutes and batch times in seconds; for example, implogttl 30 gives
            // 1800, so a batch aged 1800 s or more is dropped.
            long expiredTime = AdConfigManager.getInstance().getConfig().getImplogttl() * 60;
            for (ImpressionData impression : impressions) {
                if ((now - impression.getTime()) >= expiredTime) {
                    expiredImpressions.add(impression);
                }
            }
            // Expired batches are collected first and removed afterwards, because removing inside
            // the for-each loop would throw ConcurrentModificationException.
            impressions.removeAll(expiredImpressions);
        }
    }

    /**
     * cancel pending requests and save impressions
     */
    private void saveImpressions() {
        // Outstanding requests are cancelled before the queue is written.
        clearPendingRequests();
        persistImpressions();
    }

    //save impressions to sp
    private void persistImpressions() {
        PlayData playData = new PlayData();
        // The whole remaining list is written as PlayData JSON, the same shape
        // sendQueuedImpressions() parses back.
        playData.setImpressions(impressions);
        PrefsUtils.getPrefs()
                .putStringImmediately("impressions_datas", Tson.toJson(playData));
    }

    /**
     * build impression data from the collected impression items
     */
    private ImpressionData buildImpressionData() {
        List<ImpressionItem> impressionItems = new ArrayList<>();
        // drainImpressions fills the list and returns false when nothing moved; no batch is
        // made then.
        boolean moved = ImpressionManager.getInstance().drainImpressions(impressionItems);
        Logger.i("impression Item moved = " + moved);
        if (!moved) {
            return null;
        }

        ImpressionData impression = new ImpressionData();
        impression.setBatchid(createBatchId());
        // Seconds since the epoch, the value removeExpiredImpressions() compares against the TTL.
        impression.setTime(System.currentTimeMillis() / 1000);
        impression.setImplist(impressionItems);
        return impression;
    }

    //create batch id
    private String createBatchId() {
        // The serial and its date persist across restarts; the serial restarts on a new date.
        int serialNumber = PrefsUtils.getPrefs().getInt("impression_serial", 0);
        String currentDate = DateUtils.formatDate(new Date());
        // On a new day, the stored date is replaced and the serial restarts, so the first batch of
        // each day gets 001.
        if (!currentDate.equals(PrefsUtils.getPrefs().getString("impression_date"))) {
            PrefsUtils.getPrefs().putStringImmediately("impression_date", currentDate);
            serialNumber = 0;
        }
        // The serial is pre-incremented, so numbering starts at 1.
        ++serialNumber;
        String deviceCode = PrefsUtils.getPrefs().getString("device_code");
        String activateCode = PrefsUtils.getPrefs().getString("activate_code");
        // Serials pad to three digits, so 7 gives "007", while 1234 keeps all four digits.
        DecimalFormat decimalFormat = new DecimalFormat("000"); // 不足3位时以 0 补足
        StringBuilder builder = new StringBuilder();
        // Format is deviceCode-activateCode-date-serial.
        builder.append(deviceCode).append("-").append(activateCode).append("-")
                .append(currentDate).append("-").append(decimalFormat.format(serialNumber));
        Logger.i("batch id = " + builder.toString());
        // The incremented serial is stored so the next batch continues from it.
        PrefsUtils.getPrefs().putIntImmediately("impression_serial", serialNumber);
        return builder.toString();
    }

    private void clearPendingRequests() {
        if (EmptyUtils.isCollectionNotEmpty(pendingRequests)) {
            // Each request is destroyed and the list is then emptied, so a request is never
            // destroyed twice through this list.
            for (ActivateRequest request : pendingRequests) {
                if (request != null) {
                    request.destroy();
                }
            }
        }
        pendingRequests.clear();
    }

    /**
     * 不再继续处理当前的所有请求
     */
    public void cancelRequests() {
        // adRequest is not cleared here, so a later call destroys the same request again.
        if (adRequest != null) {
            adRequest.destroy();
        }
        clearPendingRequests();
    }

    /**
     * The JVM builds instance once, on first class initialization triggered by getInstance(),
     * without explicit locking.
     */
    private static class SingletonHolder {
        private static final AdLoader instance = new AdLoader();
    }

    public static AdLoader getInstance() {
        return SingletonHolder.instance;
    }
}
