/*
 * Robolectric tests of HippoAd.init and of the first screens of HippoAdView. The init tests start
 * only the Host's server, then check the static flags HippoAd reports and the base URL that
 * ApiConfig gives. The offline test disconnects, shows the view, then restores the network and
 * calls the network callbacks so the view moves from the network screen to the activation screen.
 * tearDown stops the Host after every test.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.payload.ApiConfig;
import com.sydedex.api.ad.view.ActivateView;
import com.sydedex.api.ad.view.HippoAdView;
import com.sydedex.api.ad.view.NetworkView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start and the first screens of the ad view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void initKeepsTheFirstConfigAndFindsTheTestServer() throws Exception {
        Host.startServer();
        // Before any init, isPreload reports true and volumeEnable reports false.
        assertTrue("preload before init", HippoAd.isPreload());
        assertFalse(HippoAd.volumeEnable());

        HippoAd.init(Host.app, new HippoAd.AdConfigBuilder().setDebug(true).volumeEnable(false)
                .preload(false).customSize(true).testServer(true).build());
        // A second init with a default config must not replace the first: every flag checked below
        // keeps the value given to the first call.
        HippoAd.init(Host.app, new HippoAd.AdConfigBuilder().build());

        assertTrue(HippoAd.isDebug());
        assertFalse(HippoAd.volumeEnable());
        assertFalse(HippoAd.isPreload());
        assertTrue(HippoAd.customSizeEnable());
        assertTrue(HippoAd.isTestServer());
        // With testServer set, the base URL is the running test server's address.
        assertEquals(Host.server.getBaseUrl(), ApiConfig.getBaseUrl());
    }

    @Test
    public void productionServerUnlessTheTestServerIsAsked() throws Exception {
        Host.startServer();
        HippoAd.init(Host.app, new HippoAd.AdConfigBuilder().build());
        assertFalse(HippoAd.isTestServer());
        // Without testServer, the fixed production base URL is used.
        assertEquals("https://ads.example", ApiConfig.getBaseUrl());
    }

    @Test
    public void offlineShowsTheNetworkScreenUntilTheNetworkReturns() throws Exception {
        Host.start();
        ConnectivityManager cm = (ConnectivityManager) Host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected NetworkInfo is saved before disconnecting, so it can be put back on the
        // shadow later.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        HostSystem.disconnect();

        HippoAdView view = Host.showView();
        assertTrue(Host.showing(view, NetworkView.class));
        assertFalse(Host.showing(view, ActivateView.class));

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Setting the shadow's network info does not call the registered callbacks. So each
        // NetworkCallback gets onAvailable by hand, which is what moves the view off the network
        // screen.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        Host.settle();
        assertFalse(Host.showing(view, NetworkView.class));
        assertTrue(Host.showing(view, ActivateView.class));
        // The code boxes must exist and be visible, so the activation screen is ready for typing
        // codes.
        View codeBoxes = view.findViewById(R.id.code_edit);
        assertNotNull(codeBoxes);
        assertEquals(View.VISIBLE, codeBoxes.getVisibility());
    }
}
