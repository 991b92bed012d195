/*
 * Robolectric tests of the ad view's screens other than activation. They cover the error screen
 * and its retry button, the full-screen mode reported through the config listener along with the
 * children's sizes, and the device code and busy tips. The visibility of those tips follows the
 * server's idforshow setting and the network state. Each test starts the Host and may edit the
 * config map of its server before the view is shown; tearDown stops the Host.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.manager.AdLoader;
import com.sydedex.api.ad.manager.ImpressionManager;
import com.sydedex.api.ad.view.AdEmptyView;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.ad.view.HippoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The retry screen, the display mode and the status tips.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void retryButtonRequestsThePlanAgain() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        // The activated view is destroyed, the stored play plan emptied and an activation code
        // other than Host.ACTIVATION stored. The new view shown afterwards then reaches the
        // get_ad_err screen.
        view.destroy();
        Host.prefs().putStringImmediately("play_list", "");
        Host.prefs().putString("activate_code", "00000");
        view = Host.showView();
        View error = view.findViewById(R.id.get_ad_err);
        Host.waitUntil(() -> error.getVisibility() == View.VISIBLE);

        // The right activation code is stored back before the click, so the retried plan request
        // can succeed and fill play_list.
        Host.prefs().putString("activate_code", Host.ACTIVATION);
        view.findViewById(R.id.get_try).performClick();
        Host.waitUntil(() -> Host.prefs().getString("play_list").length() > 0);
        Host.settle();

        assertFalse(Host.showing(view, AdEmptyView.class));
        assertTrue(Host.showing(view, AdPlayerView.class));
    }

    @Test
    @Config(qualifiers = "w400dp-h640dp")
    public void displayModeIsToldAndTheChildrenResized() throws Exception {
        Host.start();
        // The server is set to full screen before the view appears. Even so, the listener's first
        // report is false, and true arrives only after activation.
        Host.server.config.put("isfullscreen", 1);
        HippoAdView view = Host.showView();
        List<Boolean> modes = new ArrayList<>();
        // modes collects every value passed to the listener, in call order.
        view.setConfigChangeListener(modes::add);
        Host.settle();
        assertEquals(List.of(false), modes);
        ViewGroup.LayoutParams lp = view.getChildAt(0).getLayoutParams();
        // The qualifiers give a 400dp wide screen. The first child's height is 16:9 of that width:
        // 400 × 16 / 9 = 711.1, which gives 711.
        assertEquals("16:9 of the width", 711, lp.height);

        // Typing Host.DEVICE followed by Host.ACTIVATION activates the view. The wait for a second
        // listener call ends once full-screen mode has been reported.
        Host.type(view, Host.DEVICE + Host.ACTIVATION);
        Host.waitUntil(() -> modes.size() == 2);
        Host.settle();
        assertEquals(List.of(false, true), modes);
        // In full-screen mode, every child takes the view's measured width and height.
        for (int i = 0; i < view.getChildCount(); i++) {
            assertEquals(view.getMeasuredHeight(), view.getChildAt(i).getLayoutParams().height);
            assertEquals(view.getMeasuredWidth(), view.getChildAt(i).getLayoutParams().width);
        }
    }

    @Test
    public void deviceCodeAndBusyTipsShowWithIdforshow() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        TextView code = view.findViewById(R.id.dev_code);
        assertEquals(View.VISIBLE, code.getVisibility());
        // The shown text is the device_code string resource formatted with Host.DEVICE.
        assertEquals(view.getResources().getString(R.string.device_code, Host.DEVICE), code.getText().toString());

        View requestTip = view.findViewById(R.id.tip_request);
        // The request tip is visible as soon as requestAds returns and later goes back to GONE,
        // which the next line waits for.
        AdLoader.getInstance().requestAds(Host.app);
        assertEquals(View.VISIBLE, requestTip.getVisibility());
        Host.waitUntil(() -> requestTip.getVisibility() == View.GONE);

        View impressionTip = view.findViewById(R.id.tip_impression);
        // An impression is queued before sendImpressions, so the send has an item and the
        // impression tip appears.
        ImpressionManager.getInstance().addImpression(new ImpressionItem());
        AdLoader.getInstance().sendImpressions(Host.app);
        assertEquals(View.VISIBLE, impressionTip.getVisibility());
        Host.waitUntil(() -> impressionTip.getVisibility() == View.GONE);
    }

    @Test
    public void offlineTheBusyTipsDoNotStay() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        // While disconnected, both tips are already GONE when the calls return. In the online test
        // they are visible at that point.
        HostSystem.disconnect();

        AdLoader.getInstance().requestAds(Host.app);
        ImpressionManager.getInstance().addImpression(new ImpressionItem());
        AdLoader.getInstance().sendImpressions(Host.app);
        assertEquals(View.GONE, view.findViewById(R.id.tip_request).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tip_impression).getVisibility());
    }

    @Test
    public void withoutIdforshowNoCodeNorTips() throws Exception {
        Host.start();
        // idforshow 0 in the server config hides both the device code and the request tip, even
        // right after requestAds.
        Host.server.config.put("idforshow", 0);
        HippoAdView view = Host.showActivatedView();
        AdLoader.getInstance().requestAds(Host.app);

        assertEquals(View.GONE, view.findViewById(R.id.dev_code).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tip_request).getVisibility());
    }
}
