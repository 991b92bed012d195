package com.sydedex.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sydedex.api.ad.cache.CacheManager;
import com.sydedex.api.ad.manager.AdActionDispatcher;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.ad.manager.AdDataStore;
import com.sydedex.api.ad.manager.AdDownloader;
import com.sydedex.api.ad.manager.AdLoader;
import com.sydedex.api.ad.manager.AdPlayManager;
import com.sydedex.api.ad.manager.AdSessionManager;
import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.manager.ImpressionManager;
import com.sydedex.api.ad.payload.RequestSigner;
import com.sydedex.api.ad.view.CodeEditText;
import com.sydedex.api.ad.view.HippoAdView;
import com.sydedex.api.common.util.PrefsUtils;
import com.transsion.core.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.StubAdServer;

/**
 * What a host app does, for the tests: the stand-in ad server with the example's media, the
 * library's start, a HippoAdView on screen, and the main looper driven until a result shows. The
 * library keeps its state in singletons and statics, which outlive a test under Robolectric, so
 * start() first puts them back as a new process has them.
 */
public final class Host {

    public static final String DEVICE = "ABCDE";
    public static final String ACTIVATION = "12345";

    public static StubAdServer server;
    public static Application app;
    private static final List<HippoAdView> views = new ArrayList<>();

    private Host() {
    }

    /** A fresh library state and a running server with an issued code pair. */
    public static StubAdServer startServer() throws Exception {
        resetLibrary();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new StubAdServer(new File("example/media"));
        server.start();
        server.issue(DEVICE, ACTIVATION);
        System.setProperty("hippo.test.server", server.getBaseUrl());
        return server;
    }

    /** startServer, then HippoAd.init with the test server. */
    public static StubAdServer start() throws Exception {
        startServer();
        HippoAd.init(app, new HippoAd.AdConfigBuilder().testServer(true).build());
        return server;
    }

    /** Destroys the views still showing, as their host would, and stops the server. */
    public static void stop() {
        for (HippoAdView view : views) {
            if (view.getChildCount() > 0) {
                view.destroy();
            }
        }
        views.clear();
        stopServer();
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static SharedPreferencesUtil prefs() {
        return PrefsUtils.getPrefs();
    }

    /** A HippoAdView set as an activity's content, with its posted start run. */
    public static HippoAdView showView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HippoAdView view = new HippoAdView(activity);
        activity.setContentView(view);
        views.add(view);
        settle();
        return view;
    }

    /** Shows a view and activates it with the issued code; the play plan is then fetched. */
    public static HippoAdView showActivatedView() {
        HippoAdView view = showView();
        type(view, DEVICE + ACTIVATION);
        waitUntil(() -> prefs().getString("play_list").length() > 0);
        return view;
    }

    public static void type(View root, String text) {
        CodeEditText edit = root.findViewById(R.id.code_edit);
        edit.setText(text);
        settle();
    }

    /** Runs what is posted to the main looper, now and by the time the next statement runs. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives the main looper while other threads (HTTP, downloads) work, until cond holds. */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** Lets the other threads work for a while, driving the main looper. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    public static boolean showing(ViewGroup adView, Class<?> type) {
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (type.isInstance(adView.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static File cacheFolder() {
        return new File(app.getExternalCacheDir(), "Bubo");
    }

    private static void resetLibrary() throws Exception {
        for (Class<?> c : new Class<?>[]{AdLoader.class, AdPlayManager.class, ImpressionManager.class,
                AdDataStore.class, AdActionDispatcher.class, AdConfigManager.class}) {
            renew(c);
        }
        setStatic(HippoAd.class, "sConfig", null);
        setStatic(CacheManager.class, "cache", null);
        setStatic(CacheManager.class, "cacheSizeMb", 512);
        setStatic(AdSessionManager.class, "instance", null);
        setStatic(AdDownloader.class, "instance", null);
        for (String body : new String[]{"baseBody", "activateBody", "adBody", "impressionBody"}) {
            setStatic(RequestSigner.class, body, null);
        }
    }

    /** Gives the singleton the fields of a newly made instance, but its own anonymous listeners. */
    private static void renew(Class<?> type) throws Exception {
        Object current = type.getMethod("getInstance").invoke(null);
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object value = field.get(fresh);
                // A listener the new instance made acts on that instance: keep the singleton's own.
                if (value != null && value.getClass().isAnonymousClass()
                        && value.getClass().getEnclosingClass() == type) {
                    continue;
                }
                field.set(current, value);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
