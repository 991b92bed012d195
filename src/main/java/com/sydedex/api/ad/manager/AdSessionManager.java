/*
 * Watches storage mount, unmount and eject broadcasts and turns each into a MediaScanner pass
 * through its scanStorage call. A mount rescans the external volumes, while an unmount or eject
 * only drops them and refreshes playback. rescan runs a full scan on demand. The receiver is
 * registered through CoreUtil's context by startMonitoring and removed by stopMonitoring.
 */
package com.sydedex.api.ad.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sydedex.api.common.util.Logger;
import com.transsion.core.CoreUtil;

public class AdSessionManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AdSessionManager instance;
    private MediaScanner mediaScanner;
    private BroadcastReceiver mountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Logger.defaultLogger.i("action = " + action);
            // The mount path rescans volumes; the unmount and eject paths only drop the external
            // list and refresh playback.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                getScanner().scanStorage(true);
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                getScanner().scanStorage(false);
            }
        }
    };

    public AdSessionManager() {
        mediaScanner = new MediaScanner();
    }

    public static AdSessionManager getInstance() {
        if (instance == null) {
            instance = new AdSessionManager();
        }
        return instance;
    }

    public void startMonitoring() {
        registerMountReceiver();
    }

    public void rescan() {
        getScanner().scanAll();
    }

    public void stopMonitoring() {
        try {
            if (null != mountReceiver) {
                CoreUtil.getContext().unregisterReceiver(mountReceiver);
                Logger.defaultLogger.i("unregister mountReceiver");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void registerMountReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount broadcasts carry a file URI, and an IntentFilter without a matching data
        // scheme would not receive them.
        filter.addDataScheme("file");
        try {
            // Unregistering first keeps repeated startMonitoring calls from registering the
            // receiver twice; on the first call it throws because nothing is registered, which is
            // caught, and registration still happens in finally.
            CoreUtil.getContext().unregisterReceiver(mountReceiver);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            CoreUtil.getContext().registerReceiver(mountReceiver, filter);
        }
        Logger.defaultLogger.i("register mountReceiver");
    }

    private MediaScanner getScanner() {
        // The constructor already creates the scanner, so this fallback only matters if the field
        // were cleared.
        if (null == mediaScanner) {
            mediaScanner = new MediaScanner();
        }
        return mediaScanner;
    }

}
