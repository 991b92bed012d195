package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sydedex.api.ad.view.ActivateView;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.ad.view.HippoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Activation by the code typed into the code boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void typedCodeActivatesAndStartsLoading() throws Exception {
        Host.start();
        HippoAdView view = Host.showView();
        Host.type(view, "abcde12345");
        Host.waitUntil(() -> Host.prefs().getString("play_list").length() > 0);

        assertTrue(Host.server.isActivated("ABCDE"));
        assertEquals("ABCDE", Host.prefs().getString("device_code"));
        assertEquals("12345", Host.prefs().getString("activate_code"));
        assertTrue(Host.prefs().getBoolean("activated"));
        assertTrue(Host.prefs().getString("config").contains("\"reqfreq\":1"));
        assertFalse(Host.showing(view, ActivateView.class));
        assertTrue(Host.showing(view, AdPlayerView.class));
    }

    @Test
    public void refusedCodeSaysWhyAndTryAgainClearsTheBoxes() throws Exception {
        Host.start();
        HippoAdView view = Host.showView();
        Host.type(view, "ABCDE99999");
        View result = view.findViewById(R.id.result_layout);
        Host.waitUntil(() -> result.getVisibility() == View.VISIBLE);

        TextView why = view.findViewById(R.id.active_fail);
        assertEquals(view.getResources().getString(R.string.activation_failed, -10010), why.getText().toString());
        assertFalse(Host.prefs().getBoolean("activated"));
        assertEquals(View.GONE, view.findViewById(R.id.progress_layout).getVisibility());

        view.findViewById(R.id.try_again).performClick();
        assertEquals("", ((TextView) view.findViewById(R.id.code_edit)).getText().toString());
        assertEquals(View.GONE, result.getVisibility());
    }

    @Test
    public void anEmptyAnswerFailsWithTheFailureText() throws Exception {
        Host.start();
        HippoAdView view = Host.showView();
        HttpServer empty = HostSystem.answering("");
        Host.type(view, Host.DEVICE + Host.ACTIVATION);
        View result = view.findViewById(R.id.result_layout);
        Host.waitUntil(() -> result.getVisibility() == View.VISIBLE);
        empty.stop(0);

        TextView why = view.findViewById(R.id.active_fail);
        assertEquals(view.getResources().getString(R.string.activation_failed, 1003), why.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(Host.prefs().getBoolean("activated"));
    }

    @Test
    public void codeActivatedBeforeHasItsOwnText() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        view.logout();
        Host.settle();
        Host.type(view, Host.DEVICE + Host.ACTIVATION);
        View result = view.findViewById(R.id.result_layout);
        Host.waitUntil(() -> result.getVisibility() == View.VISIBLE);

        TextView why = view.findViewById(R.id.active_fail);
        assertEquals(view.getResources().getString(R.string.activation_repeat, -10020), why.getText().toString());
    }

    @Test
    public void fewerThanTenCharactersSendNothing() throws Exception {
        Host.start();
        HippoAdView view = Host.showView();
        Host.type(view, "ABCDE1234");
        Host.pause(300);

        assertEquals(View.GONE, view.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(Host.server.isActivated(Host.DEVICE));
        assertEquals("", Host.prefs().getString("device_code"));
    }
}
