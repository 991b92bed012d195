/*
 * Keeps one AdConfig in memory, backed by a JSON copy in preferences under "config". setConfig
 * writes both copies, and getConfig loads lazily: from the stored JSON if there is one, otherwise
 * from built-in defaults.
 */
package com.sydedex.api.ad.manager;

import android.util.Log;

import com.sydedex.api.ad.data.AdConfig;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;
import com.transsion.json.Tson;

public class AdConfigManager {

    private AdConfig config;

    public static AdConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
        // A null config clears only the in-memory copy; the stored JSON stays, so the next
        // getConfig reloads the previous config from preferences.
        if (null == config) {
            return;
        }
        try {
            String json = Tson.toJson(config);
            Logger.defaultLogger.i("-----------config json = " + json);
            // Written immediately, so the stored copy matches memory before this method returns;
            // serialization errors are logged and the in-memory config is kept.
            PrefsUtils.getPrefs().putStringImmediately("config", json);
            // The display mode that AdView follows through "observer_fullscreen".
            PrefsUtils.getPrefs().putBoolean("observer_fullscreen", config.getIsfullscreen() == 1);
        } catch (Throwable throwable) {
            Logger.defaultLogger.i("put config throwable " + throwable.toString());
        }
    }

    public AdConfig getConfig() {
        if (config == null) {
            try {
                String json = PrefsUtils.getPrefs().getString("config");
                // Empty stored JSON, a parse failure, or any other exception all fall back to the
                // defaults, so this method does not return null from these paths.
                if (!EmptyUtils.isStringEmpty(json)) {
                    config = Tson.fromJson(json, AdConfig.class);
                } else {
                    config = createDefaultConfig();
                }
            } catch (Throwable e) {
                Logger.defaultLogger.i(Log.getStackTraceString(e));
                config = createDefaultConfig();
            }
        }
        return config;
    }

    private AdConfig createDefaultConfig() {
        // Assigns the field as well as returning it; these defaults are never written to
        // preferences, so each process rebuilds them until setConfig stores a real config.
        config = new AdConfig();
        config.setIdforshow(0);
        config.setIsfullscreen(0);
        config.setImpfreq(60);
        config.setMinstorage(512);
        config.setPingfreq(300);
        config.setReqfreq(60);
        config.setImplogttl(600);
        return config;
    }

    private static class InstanceHolder {
        private static final AdConfigManager INSTANCE = new AdConfigManager();
    }

}
