/*
 * Holds the SDK-wide configuration, set once through init, and exposes it as static read-only
 * flags. Before init, isPreload reports true and every other flag reports false. init keeps only
 * the first Config it is given. It raises the debug flag from the system log level when the flag
 * was not set, selects the ApiConfig server mode, then initializes CoreUtil and switches the three
 * Logger instances on or off to match debug.
 */
package com.sydedex.api.ad.manager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sydedex.api.ad.payload.ApiConfig;
import com.sydedex.api.common.util.Logger;
import com.transsion.core.CoreUtil;

public final class HippoAd {

    private static Config sConfig;

    public static boolean isDebug() {
        return sConfig != null && sConfig.debug;
    }

    public static boolean isTestServer() {
        return sConfig != null && sConfig.testServer;
    }

    public static boolean volumeEnable() {
        return sConfig != null && sConfig.volumeEnable;
    }

    public static boolean isPreload() {
        // Unlike the other flags, preload defaults to true while no config is stored, so
        // AdDataStore preloads creatives even before init.
        return sConfig == null || sConfig.preload;
    }

    public static boolean customSizeEnable() {
        return sConfig != null && sConfig.customSize;
    }

    public static void init(Context context, @NonNull Config libConfig) {
        // Only the first call takes effect; a later call with different flags is ignored entirely,
        // including its debug and server settings.
        if (sConfig != null) {
            return;
        }
        // An explicit true is kept; false is replaced by Log.isLoggable for the "HIPPO_SDK" tag,
        // so debug logging can be enabled through the device's log level without rebuilding.
        if (!libConfig.debug) {
            libConfig.debug = Log.isLoggable("HIPPO_SDK", Log.DEBUG);
        }
        // Mode 1 when testServer is set, otherwise 0; this runs before sConfig is stored.
        ApiConfig.setMode(libConfig.testServer ? 1 : 0);
        sConfig = libConfig;
        // Logs the final debug flag, which may have been raised by the isLoggable check above.
        Log.i("HIPPO_SDK", "isLogable = " + sConfig.debug);
        CoreUtil.init(context);
        CoreUtil.setDebug(sConfig.debug);
        CoreUtil.setLogForceOpen(sConfig.debug);
        Logger.sdkLogger.getBuilder().setLogSwitch(sConfig.debug);
        Logger.defaultLogger.getBuilder().setLogSwitch(sConfig.debug);
        Logger.downloadLogger.getBuilder().setLogSwitch(sConfig.debug);
    }

    private static final class Config {
        private boolean debug;
        private boolean volumeEnable;
        private boolean testServer;
        private boolean preload;
        private boolean customSize;

        private Config(AdConfigBuilder builder) {
            this.debug = builder.debug;
            this.testServer = builder.testServer;
            this.volumeEnable = builder.volumeEnable;
            this.preload = builder.preload;
            this.customSize = builder.customSize;
        }
    }

    public static final class AdConfigBuilder {
        private boolean debug;
        /**
         * Builder defaults: volume and preload start enabled, while debug, test server and custom
         * size start disabled.
         */
        private boolean volumeEnable = true;
        private boolean testServer;
        private boolean preload = true;
        private boolean customSize;

        public AdConfigBuilder() {

        }

        public AdConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public AdConfigBuilder testServer(boolean testServer) {
            this.testServer = testServer;
            return this;
        }

        public AdConfigBuilder volumeEnable(boolean volumeEnable) {
            this.volumeEnable = volumeEnable;
            return this;
        }

        public AdConfigBuilder preload(boolean preload) {
            this.preload = preload;
            return this;
        }

        public AdConfigBuilder customSize(boolean customSize) {
            this.customSize = customSize;
            return this;
        }

        public Config build() {
            return new Config(this);
        }

    }

}
