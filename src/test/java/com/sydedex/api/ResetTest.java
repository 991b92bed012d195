/*
 * Robolectric tests of the reset that brings an activated ad view back to its activation screen.
 * The reset is triggered either by writing the observer preference or by calling logout on the
 * view. Each test starts the Host, gets an activated HippoAdView, triggers the reset, then checks
 * preferences, scheduled alarms and which child view is showing. It then reactivates with a new
 * code pair issued by the Host's server. tearDown stops the Host after every test, so each test
 * begins again from start.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.manager.AdLoader;
import com.sydedex.api.ad.manager.ImpressionManager;
import com.sydedex.api.ad.view.ActivateView;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.ad.view.HippoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A change of the observer flag, or logout, resets the device to its activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void observerChangeResetsAllButImpressionItemsAndTheOldCode() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        HostSystem.runServices();
        AlarmManager alarms = (AlarmManager) Host.app.getSystemService(Context.ALARM_SERVICE);
        // Services must have scheduled at least one alarm here. Otherwise the empty-alarm check
        // after the reset could not show that the reset cancelled them.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        ImpressionItem item = new ImpressionItem();
        item.setAid(7);
        // An impression with aid 7 is queued so the test can tell that it survives the reset in
        // impressions_items but is gone after the next activation.
        ImpressionManager.getInstance().addImpression(item);

        // Writing the observer flag is the only trigger here; no method on the view is called
        // before the checks.
        Host.prefs().putBoolean("observer", true);
        Host.settle();

        assertFalse(Host.prefs().getBoolean("activated"));
        assertEquals("", Host.prefs().getString("play_list"));
        assertTrue(Host.prefs().getString("impressions_items").contains("\"aid\":7"));
        // The device code in use before the reset is kept under device_code_old.
        assertEquals(Host.DEVICE, Host.prefs().getString("device_code_old"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(Host.showing(view, AdPlayerView.class));
        assertTrue(Host.showing(view, ActivateView.class));
        assertEquals(View.VISIBLE, view.findViewById(R.id.reactive_tip).getVisibility());

        // A new device code and activation code pair is registered with the server. The same ten
        // characters are typed as device code FGHIJ followed by activation code 67890.
        Host.server.issue("FGHIJ", "67890");
        Host.type(view, "FGHIJ67890");
        // A non-empty play_list shows that the new activation has fetched a play plan.
        Host.waitUntil(() -> Host.prefs().getString("play_list").length() > 0);
        // After reactivation, neither the stored impressions nor the manager's queue drained below
        // still hold the aid 7 item.
        assertEquals("", Host.prefs().getString("impressions_items"));
        List<ImpressionItem> pending = new ArrayList<>();
        ImpressionManager.getInstance().drainImpressions(pending);
        assertFalse(pending.toString().contains("aid=7"));
    }

    @Test
    public void impressionsAfterAnotherActivationCarryTheNewDeviceCode() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        HippoAdView view = Host.showActivatedView();
        HostSystem.runServices();
        HostSystem.fire("impression");
        // The first impression is waited for before logout. That makes the second impression the
        // server records the one sent after reactivation, which is why index 1 is checked.
        Host.waitUntil(() -> Host.server.impressions().size() == 1);
        view.logout();
        Host.settle();

        Host.server.issue("FGHIJ", "67890");
        Host.type(view, "FGHIJ67890");
        Host.waitUntil(() -> Host.prefs().getString("play_list").length() > 0);
        // Services are run again after reactivation, before the second impression is fired.
        HostSystem.runServices();
        HostSystem.fire("impression");
        Host.waitUntil(() -> Host.server.impressions().size() == 2);
        // The impression sent after reactivation must carry the newly issued device code FGHIJ,
        // not Host.DEVICE.
        assertEquals("FGHIJ", Host.server.impressions().get(1).get("devcode").getAsString());
    }

    @Test
    public void logoutShowsTheActivationScreenAndTheViewStillHearsTheDispatcher() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        view.logout();
        Host.settle();

        assertFalse(Host.prefs().getBoolean("activated"));
        assertFalse(Host.showing(view, AdPlayerView.class));
        assertTrue(Host.showing(view, ActivateView.class));

        Host.server.issue("FGHIJ", "67890");
        Host.type(view, "FGHIJ67890");
        Host.waitUntil(() -> Host.prefs().getString("play_list").length() > 0);
        // After logout and reactivation, a request through the AdLoader singleton must still make
        // this view's request tip visible. This shows the view was not cut off from the loader by
        // the reset.
        AdLoader.getInstance().requestAds(Host.app);
        assertEquals("the view still hears the dispatcher", View.VISIBLE,
                view.findViewById(R.id.tip_request).getVisibility());
    }
}
