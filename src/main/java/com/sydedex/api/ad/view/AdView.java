/*
 * Hosts a stack of ad screens and switches between them as the device comes online, gets activated
 * and receives ads. The constructor inflates the base layout and subscribes to preference changes
 * and four ad actions, then posts view setup so sizes are measured. Setup shows a waiting screen
 * while offline; otherwise checkActivation picks the activation screen or readyToPlay. Request
 * results and action callbacks lead to startPlay, which hands a lazily built player view to
 * AdPlayManager. Screens are added and removed through one static main-thread Handler, and a
 * change to the "observer" preference resets back to activation.
 */
package com.sydedex.api.ad.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydedex.api.R;
import com.sydedex.api.ad.constants.Constants;
import com.sydedex.api.ad.context.AlarmReceiver;
import com.sydedex.api.ad.context.AlarmService;
import com.sydedex.api.ad.context.NetworkMonitor;
import com.sydedex.api.ad.stats.AdStatsReporter;
import com.sydedex.api.ad.data.AdResponse;
import com.sydedex.api.ad.data.Creative;
import com.sydedex.api.ad.interfaces.IActivateListener;
import com.sydedex.api.ad.interfaces.IAdRequestListener;
import com.sydedex.api.ad.interfaces.IConfigChangeListener;
import com.sydedex.api.ad.interfaces.IObserverListener;
import com.sydedex.api.ad.interfaces.IPlayStateListener;
import com.sydedex.api.ad.manager.AdActionDispatcher;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.ad.manager.AdDataStore;
import com.sydedex.api.ad.manager.AdDownloader;
import com.sydedex.api.ad.manager.AdLoader;
import com.sydedex.api.ad.manager.AdPlayManager;
import com.sydedex.api.ad.manager.AdSessionManager;
import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.manager.ImpressionManager;
import com.sydedex.api.common.constant.ErrorCode;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;
import com.transsion.core.utils.NetUtil;

import java.util.List;

public class AdView extends FrameLayout implements IActivateListener, IAdRequestListener, IObserverListener, IPlayStateListener {

    /**
     * Set by setConfigChangeListener; while it is null, notifyDisplayMode does nothing, including
     * the re-layout of child views.
     */
    private IConfigChangeListener configListener;

    /**
     * The three tips and deviceCodeText are looked up in initViews, so they stay null until the
     * posted setup has run; reset checks the tips for null before hiding them.
     */
    private View requestTip;
    private View impressionTip;
    private View downloadTip;
    private TextView deviceCodeText;
    /**
     * Built on the first startPlay and set back to null by reset and destroy, so the next playback
     * builds a new one.
     */
    private AdPlayerView playerView;
    private ActivateView activateView;
    private NetworkView networkView;
    private AdEmptyView tryView;

    private AlarmReceiver alarmReceiver;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private NetworkMonitor networkMonitor;
    /**
     * Static, so every AdView instance shares one Handler, created lazily on the main looper; its
     * runnables run on the UI thread in posting order, which keeps showView and removeViewLater
     * calls in sequence.
     */
    private static Handler mainHandler;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizing and child setup are posted because measured width and height are still zero during
     * construction and only become real once the view is attached and laid out.
     */
    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_hippo, this);
        AdSessionManager.getInstance().rescan();

        post(new Runnable() {
            public void run() {
                setLayoutParams(createLayoutParams());
                initViews();
                updateDeviceCodeVisibility();
            }
        });
        // Registration happens right away rather than in the posted block, so preference changes
        // and ad actions are received from construction onward.
        registerListeners();
        AdStatsReporter.getInstance().reportSdkStart();
    }

    /**
     * Mutates and returns this view's own LayoutParams rather than a new object, so every child
     * added by showView shares that instance. Outside fullscreen or custom size, one side is kept
     * and the other scaled by Constants.RATIO; in landscape a height of 1080 gives a width of
     * 1919.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        boolean fullscreen = PrefsUtils.getPrefs().getBoolean("observer_fullscreen", false);

        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (fullscreen || HippoAd.customSizeEnable()) {
            // use the measured size
            params.width = width;
            params.height = height;
        } else {
            // keep the 16:9 ratio
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // Orientation comes from the whole display's pixel size, not this view's measured
            // shape, so a square display counts as portrait.
            boolean isLand = dm.widthPixels > dm.heightPixels;
            if (isLand) {
                params.width = (int) (Constants.RATIO * height);
                params.height = height;
            } else {
                params.width = width;
                // Portrait keeps the width and multiplies it by the same ratio, so the
                // height is larger than the width. For example, a width of 720 gives a height of
                // 1279.
                params.height = (int) (Constants.RATIO * width);
            }
        }
        return params;
    }

    /**
     * Runs once from the constructor's posted block: while offline it shows the network screen and
     * waits for NetworkMonitor, otherwise it goes straight to the activation check.
     */
    private void initViews() {
        Logger.defaultLogger.i("HippoAD view init");

        alarmReceiver = new AlarmReceiver();
        alarmReceiver.register(getContext());

        deviceCodeText = findViewById(R.id.dev_code);
        requestTip = findViewById(R.id.tip_request);
        impressionTip = findViewById(R.id.tip_impression);
        downloadTip = findViewById(R.id.tip_download);

        if (!NetUtil.checkNetworkState()) {
            Logger.defaultLogger.i("not net");
            networkMonitor = new NetworkMonitor(getContext(), new NetworkMonitor.NetworkCallback() {
                @Override
                public void onConnected() {
                    Logger.defaultLogger.i("net connect");
                    // Posted to the main handler so the screen removal and activation check run on
                    // the UI thread, after any showView posted earlier on the same handler.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeViewLater(networkView);
                            checkActivation();
                        }
                    });
                }

                @Override
                public void onDisconnected() {
                    // Losing the connection later only logs; no screen is shown again.
                    Logger.defaultLogger.i("net lost");
                }
            });
            showNetworkView();
        } else {
            Logger.defaultLogger.i("has net");
            checkActivation();
        }
    }

    /**
     * A missing "activated" flag reads as false, so after reset clears the PrefsUtils store the
     * activation screen is shown.
     */
    private void checkActivation() {
        boolean activated = PrefsUtils.getPrefs().getBoolean("activated", false);
        Logger.defaultLogger.i("is activated  = " + activated);
        if (!activated) {
            showActivateView();
        } else {
            readyToPlay();
        }
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Reuses one try screen, takes it out of its error state and reattaches the retry click
     * handler on every call; onError and onTimeOut switch the error state back on while it is
     * visible.
     */
    private void showTryView() {
        if (tryView == null) {
            tryView = new AdEmptyView(getContext());
        }
        tryView.showError(false);
        tryView.findViewById(R.id.get_try).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onTryClicked();
            }
        });
        showView(tryView);
    }

    private void showNetworkView() {
        if (networkView == null) {
            networkView = new NetworkView(getContext());
        }
        showView(networkView);
    }

    private void showActivateView() {
        if (activateView == null) {
            activateView = new ActivateView(getContext());
            activateView.setActivateListener(this);
        }
        showView(activateView);
    }

    private void showPlayerView() {
        if (playerView == null) {
            playerView = new AdPlayerView(getContext());
        }
        showView(playerView);
    }

    /**
     * A view can have only one parent, so it is detached from any current parent first, or addView
     * would throw. Index 0 puts the screen at the bottom of the FrameLayout stack, under children
     * added earlier such as those from the inflated layout.
     */
    private void showView(final View view) {
        getMainHandler().post(new Runnable() {
            public void run() {
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addView(view, 0, createLayoutParams());
            }
        });
    }

    /**
     * Posted like showView so a removal never overtakes an add queued before it; a null view is
     * skipped and any exception from removeView is ignored.
     */
    private void removeViewLater(final View view) {
        getMainHandler().post(new Runnable() {
            public void run() {
                try {
                    if (view != null) {
                        removeView(view);
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * The screen is chosen from what AdDataStore holds now, before the new request returns: an
     * empty playlist shows the try screen, otherwise playback starts at once while the request
     * runs.
     */
    public void readyToPlay() {
        Logger.defaultLogger.i("readyToPlay");
        AdLoader.getInstance().requestAdsWithListener(getContext().getApplicationContext(), this);
        ImpressionManager.getInstance().restoreImpressions();
        AdLoader.getInstance().startPingService(getContext().getApplicationContext());
        AdLoader.getInstance().sendImpressions(getContext().getApplicationContext());
        AdSessionManager.getInstance().startMonitoring();
        if (EmptyUtils.isCollectionEmpty(AdDataStore.getInstance().getPlayList())) {
            showTryView();
        } else {
            startPlay();
        }
    }

    /**
     * 激活成功
     */
    @Override
    public void onActivated() {
        // checkDeviceCodeChanged runs before readyToPlay, so any cleared "impressions_items" value
        // is already written when restoreImpressions is called.
        Logger.defaultLogger.i("onActivated");
        AdDownloader.getInstance().downloadFilling(getContext());
        updateDeviceCodeVisibility();
        removeViewLater(activateView);

        checkDeviceCodeChanged();
        readyToPlay();
    }

    /**
     * "device_code_old" is written by onObserverChanged just before reset. If activation then
     * brings a different code, for example old "A" and new "B", the impression records kept across
     * the reset are dropped; an equal code keeps them.
     */
    private void checkDeviceCodeChanged() {
        String oldDeviceCode = PrefsUtils.getPrefs().getString("device_code_old");
        String latestDeviceCode = PrefsUtils.getPrefs().getString("device_code");
        if (!latestDeviceCode.equals(oldDeviceCode)) {
            // clear impression statistics
            PrefsUtils.getPrefs().putStringImmediately("impressions_items", "");
        }
    }

    private void updateDeviceCodeVisibility() {
        // Only an idforshow value of 1 shows the device code; any other value hides it.
        boolean visible = AdConfigManager.getInstance().getConfig().getIdforshow() == 1;
        setDeviceCodeVisible(visible);
    }

    /**
     * deviceCodeText comes from initViews, so this needs the posted setup to have run. When
     * hidden, the text is left unchanged and only the visibility becomes GONE.
     */
    private void setDeviceCodeVisible(boolean visible) {
        if (visible) {
            String deviceCode = PrefsUtils.getPrefs().getString("device_code");
            final String template = getResources().getString(R.string.device_code);
            deviceCodeText.setText(String.format(template, deviceCode));
        }
        deviceCodeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 激活失败
     */
    @Override
    public void onActivateFailed() {
        // Only logs; the activation screen stays in place.
        Logger.defaultLogger.i("onActivate Failed");
    }

    private void onTryClicked() {
        // This view is passed as the IAdRequestListener, so the retry's outcome comes back to
        // onSuccess, onError or onTimeOut.
        AdLoader.getInstance().doRequestAds(this);
    }

    /**
     * 广告请求成功，开始播放
     */
    @Override
    public void onSuccess(final AdResponse response) {
        Logger.defaultLogger.i("ad request success : " + response);
        // A null response is ignored. The try screen is removed only when the response carries a
        // playlist, but startPlay runs either way.
        if (response == null) return;
        boolean visible = AdConfigManager.getInstance().getConfig().getIdforshow() == 1;
        setDeviceCodeVisible(visible);
        if (EmptyUtils.isCollectionNotEmpty(response.getPlaylist())) {
            removeViewLater(tryView);
        }
        startPlay();
    }

    /**
     * playerView is assigned at once while showView only queues the add, so AdPlayManager receives
     * the instance before it is attached to this layout.
     */
    private void startPlay() {
        if (playerView == null) {
            showPlayerView();
        }
        AdPlayManager.getInstance().start(playerView, this);
    }

    /**
     * 加载处理错误回调
     */
    @Override
    public void onError(ErrorCode code) {
        // Only a visible try screen shows the error; other screens ignore it.
        if (isViewVisible(tryView)) {
            tryView.showError(true);
        }
    }

    /**
     * 加载超时回调
     */
    @Override
    public void onTimeOut() {
        if (isViewVisible(tryView)) {
            tryView.showError(true);
        }
    }

    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void stopAlarmService() {
        Intent intent = new Intent();
        intent.setClass(getContext(), AlarmService.class);
        intent.setPackage(getContext().getPackageName());
        getContext().stopService(intent);
    }

    /**
     * 返回组播列表当前Position处没有广告数据
     */
    @Override
    public void onPlayGroupTimeOut() {
        // Same path as startPlay: the player view is created on first use and then handed to
        // AdPlayManager.
        if (playerView == null) {
            showPlayerView();
        }
        AdPlayManager.getInstance().start(playerView, this);
    }

    /**
     * 预加载资源
     */
    @Override
    public void onPreloadCreatives(final List<Creative> list) {
        AdDownloader.getInstance().download(getContext(), list);
    }

    /**
     * 注册监听所有对象的状态变化
     */
    private void registerListeners() {
        prefs = getContext().getSharedPreferences("Hippo_Tv", Context.MODE_PRIVATE);
        // Held in a field because SharedPreferences keeps only weak references to its listeners,
        // so an unreferenced one could stop firing; destroy also needs this exact instance to
        // unregister it.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("observer".equals(key)) {
                    onObserverChanged();
                } else if ("observer_fullscreen".equals(key)) {
                    notifyDisplayMode();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // actions of ad
        AdActionDispatcher.getInstance().register("hippo.intent.action.request", this);
        AdActionDispatcher.getInstance().register("hippo.intent.action.impression", this);
        AdActionDispatcher.getInstance().register("hippo.action.download", this);
        AdActionDispatcher.getInstance().register("hippo.action.request.success", this);
    }

    /**
     * Reports the current "observer_fullscreen" value to the listener, then posts the child
     * re-layout on this view's queue.
     */
    private void notifyDisplayMode() {
        if (configListener != null) {
            final boolean fullscreen = PrefsUtils.getPrefs().getBoolean("observer_fullscreen", false);
            configListener.onDisplayModeChange(fullscreen);
            post(new Runnable() {
                public void run() {
                    updateChildViewsLayout(fullscreen);
                }
            });
        }
    }

    /**
     * reset clears the PrefsUtils store, so impressions are saved and read, along with the device
     * code, before it runs and written back afterwards. The saved code becomes "device_code_old"
     * for checkDeviceCodeChanged after the next activation.
     */
    private void onObserverChanged() {
        ImpressionManager.getInstance().saveImpressions();

        String impressionItems = PrefsUtils.getPrefs().getString("impressions_items");
        String deviceCode = PrefsUtils.getPrefs().getString("device_code");
        reset();

        // restore impression items
        PrefsUtils.getPrefs().putStringImmediately("impressions_items", impressionItems);
        // save old device code
        PrefsUtils.getPrefs().putStringImmediately("device_code_old", deviceCode);
        activateView.reset();
    }

    /**
     * Clearing the store also drops the "activated" flag; playback, requests, downloads and four
     * alarm actions are stopped, the player removed, the tips hidden and the activation screen
     * shown.
     */
    protected void reset() {
        PrefsUtils.getPrefs().clearImmediately();
        AdPlayManager.getInstance().release();
        AdLoader.getInstance().cancelRequests();
        AdDownloader.getInstance().cancelDownloads(getContext());
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        cancelAlarm(am, new Intent("hippo.intent.action.ping"));
        cancelAlarm(am, new Intent("hippo.intent.action.request"));
        cancelAlarm(am, new Intent("hippo.intent.action.impression"));
        cancelAlarm(am, new Intent("hippo.intent.action.group"));

        removeViewLater(playerView);
        // Cleared so that the next startPlay builds a fresh player view.
        playerView = null;
        if (requestTip != null) requestTip.setVisibility(GONE);
        if (impressionTip != null) impressionTip.setVisibility(GONE);
        if (downloadTip != null) downloadTip.setVisibility(GONE);

        showActivateView();
    }

    /**
     * Unlike onObserverChanged, impression records and the device code are not carried over.
     */
    public void logout() {
        reset();
    }

    private void cancelAlarm(AlarmManager alarmManager, Intent intent) {
        // Cancel only matches alarms whose PendingIntent is equal: same action, request code 0, flags
        // and target, and the same package, which the alarms are set with.
        intent.setPackage(getContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Reports the current display mode right away, so a new listener does not wait for the next
     * preference change.
     */
    public void setConfigChangeListener(IConfigChangeListener listener) {
        this.configListener = listener;
        notifyDisplayMode();
    }


    /**
     * Applies the same sizing rule as createLayoutParams to every direct child, including those
     * from the inflated layout, so each gets the same width and height.
     */
    public void updateChildViewsLayout(boolean fullscreen) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (fullscreen || HippoAd.customSizeEnable()) {
            // use the measured size
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        } else {
            // keep the 16:9 ratio
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            boolean isLand = dm.widthPixels > dm.heightPixels;
            if (isLand) {
                width = (int) (Constants.RATIO * height);
            } else {
                height = (int) (Constants.RATIO * width);
            }
        }

        for (int i = 0, s = getChildCount(); i < s; i++) {
            ViewGroup.LayoutParams lp = getChildAt(i).getLayoutParams();
            lp.width = width;
            lp.height = height;
            getChildAt(i).setLayoutParams(lp);
        }


    }

    /**
     * Saves impressions, stops the managers, unregisters receivers and the preference listener,
     * stops AlarmService, then drops all children and screen references; unlike reset, alarms are
     * not cancelled here.
     */
    public void destroy() {
        ImpressionManager.getInstance().saveImpressions();
        AdSessionManager.getInstance().stopMonitoring();
        AdPlayManager.getInstance().release();
        AdLoader.getInstance().cancelRequests();
        AdDownloader.getInstance().cancelDownloads(getContext());
        AdActionDispatcher.getInstance().clear();
        if (networkMonitor != null) {
            networkMonitor.unregister(getContext());
        }
        if (alarmReceiver != null) {
            alarmReceiver.unregister(getContext());
        }
        stopAlarmService();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        this.removeAllViews();

        activateView = null;
        playerView = null;
        networkView = null;
        tryView = null;
    }

    /**
     * 动作状态发生变化的回调
     */
    @Override
    public void onChange(String action, int state) {
        // A tip shows only when idforshow is 1 and state is 1; idforshow 1 with state 0 hides it.
        // The success action follows onSuccess but reads the playlist from AdDataStore instead of
        // a response.
        boolean visible = AdConfigManager.getInstance().getConfig().getIdforshow() == 1 && 1 == state;
        if ("hippo.intent.action.request".equals(action)) {
            requestTip.setVisibility(visible ? VISIBLE : GONE);
        } else if ("hippo.intent.action.impression".equals(action)) {
            impressionTip.setVisibility(visible ? VISIBLE : GONE);
        } else if ("hippo.action.download".equals(action)) {
            downloadTip.setVisibility(visible ? VISIBLE : GONE);
        } else if ("hippo.action.request.success".equals(action)) {
            setDeviceCodeVisible(visible);
            if (EmptyUtils.isCollectionNotEmpty(AdDataStore.getInstance().getPlayList())) {
                removeViewLater(tryView);
            }
            startPlay();
        }
    }

}
