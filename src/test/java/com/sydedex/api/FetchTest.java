/*
 * Runs the library against the stub ad server under Robolectric and checks what fetching a play
 * plan leaves behind: the stored plan and creatives, the cached media files, the saved config and
 * the child view shown. Each test begins with Host.start, which resets the library's singletons
 * and statics, starts a server that has issued DEVICE with ACTIVATION, and initialises HippoAd.
 * Results come from HTTP and download threads, so the tests poll with Host.waitUntil or wait with
 * Host.pause while the main looper is driven.
 */
package com.sydedex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sydedex.api.ad.data.Creative;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.ad.manager.AdDataStore;
import com.sydedex.api.ad.manager.AdDownloader;
import com.sydedex.api.ad.view.ActivateView;
import com.sydedex.api.ad.view.AdEmptyView;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.ad.view.HippoAdView;
import com.transsion.json.Tson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Fetching the play plan, with the config it brings and the creatives it preloads.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    /**
     * Host.stop destroys the views that still have children and stops the server, so the next
     * test's Host.start gets a new server and port.
     */
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void planIsStoredAndItsCreativesPreloaded() throws Exception {
        Host.start();
        // Types DEVICE followed by ACTIVATION into the code field, and returns once the play_list
        // preference is non-empty; the creatives may still be downloading at that point.
        HippoAdView view = Host.showActivatedView();
        File poster = new File(Host.cacheFolder(), "poster.png");
        File gif = new File(Host.cacheFolder(), "spinner.gif");
        // Both files are written on download threads, and waitUntil fails the test if either is
        // still missing after 10 s.
        Host.waitUntil(() -> poster.exists() && gif.exists());

        assertArrayEquals(Files.readAllBytes(new File("example/media/poster.png").toPath()),
                Files.readAllBytes(poster.toPath()));
        // The stub server makes one creative for each image or video file in example/media,
        // numbered in file-name order, so this expects both example files in the store.
        assertEquals(2, AdDataStore.getInstance().getCreatives().size());
        // The stub always answers with a single period, running from a minute ago to a day ahead.
        assertEquals(1, AdDataStore.getInstance().getPlayList().size());
        assertTrue(Host.prefs().getString("last_request").endsWith(",Success"));
        assertTrue(Host.showing(view, AdPlayerView.class));
    }

    @Test
    public void listsLeftOutOfThePlanLeaveTheOtherCreativesPreloaded() throws Exception {
        Host.start();
        String url = Host.server.getBaseUrl() + "/media/poster.png";
        // a period without groups, a group without ads and an ad without creatives
        PlayTest.savePlan("{playlist:[{btime:0,etime:1}," + PlayTest.period(0, PlayTest.now() + 600,
                "{type:1,duration:5},{type:1,duration:5,adlist:[{loop:1},"
                        + "{loop:1,clist:[{aid:1,cid:1,cids:[1],duration:5}]}]}")
                + "],creatives:[{cid:1,aid:1,url:'" + url + "',md5:'" + md5("poster.png") + "',ctype:2}]}");
        // The period from 0 to 1 is long past and the only clist sits on the second ad of the
        // second group, yet poster.png, the plan's only creative, must still be cached.
        Host.waitUntil(new File(Host.cacheFolder(), "poster.png")::isFile);
    }

    @Test
    public void refusedPlanIsAdIsEmptyOnTheRetryScreen() throws Exception {
        Host.start();
        // DEVICE is issued but never enters the stub's activated set, because only the issued code
        // can add it, so the plan request is refused.
        Host.prefs().putBoolean("activated", true);
        Host.prefs().putString("device_code", Host.DEVICE);
        Host.prefs().putString("activate_code", "00000");
        HippoAdView view = Host.showView();
        View error = view.findViewById(R.id.get_ad_err);
        Host.waitUntil(() -> error != null && error.getVisibility() == View.VISIBLE);

        assertTrue(Host.showing(view, AdEmptyView.class));
        assertEquals(View.GONE, view.findViewById(R.id.get_ad).getVisibility());
        assertTrue(Host.prefs().getString("last_request").endsWith(",Empty"));
        assertFalse(Host.prefs().getBoolean("observer"));
    }

    @Test
    public void deviceTheServerDoesNotKnowFlipsObserverAndIsReset() throws Exception {
        Host.start();
        Host.prefs().putBoolean("activated", true);
        // The stub never issued ZZZZZ, so it answers the plan request with -10003.
        Host.prefs().putString("device_code", "ZZZZZ");
        HippoAdView view = Host.showView();
        Host.waitUntil(() -> !Host.prefs().getBoolean("activated"));
        // Runs what the reset posted to the main looper before the shown child is checked.
        Host.settle();

        assertTrue(Host.showing(view, ActivateView.class));
        assertEquals(View.VISIBLE, view.findViewById(R.id.reactive_tip).getVisibility());
        assertEquals("", Host.prefs().getString("last_request"));
    }

    @Test
    public void creativeWhoseMd5DoesNotMatchIsDeleted() throws Exception {
        Host.start();
        String base = Host.server.getBaseUrl() + "/media/";
        // poster.png gets a fixed digest, which the test expects not to match, and spinner.gif
        // gets the real digest of its file.
        List<Creative> creatives = Arrays.asList(
                Tson.fromJson("{\"cid\":1,\"url\":\"" + base + "poster.png\",\"md5\":\"00000000000000000000000000000000\",\"ctype\":2}", Creative.class),
                Tson.fromJson("{\"cid\":2,\"url\":\"" + base + "spinner.gif\",\"md5\":\"" + md5("spinner.gif") + "\",\"ctype\":2}", Creative.class));
        AdDownloader.getInstance().download(Host.app, creatives);
        // Nothing marks a deletion, so the test waits a fixed 1.5 s for both downloads to end.
        Host.pause(1500);

        assertFalse(new File(Host.cacheFolder(), "poster.png").exists());
        assertTrue(new File(Host.cacheFolder(), "spinner.gif").exists());
    }

    @Test
    public void configIsTheStoredOneElseTheDefaults() throws Exception {
        Host.start();
        // Before activation, the assertions expect the defaults: reqfreq 60 and minstorage 512.
        assertEquals(60, AdConfigManager.getInstance().getConfig().getReqfreq());
        assertEquals(512, AdConfigManager.getInstance().getConfig().getMinstorage());

        // The stub serialises this map into its activation answer, so the change has to be made
        // before the view is activated.
        Host.server.config.put("minstorage", 64);
        Host.showActivatedView();
        // Clearing the held config makes getConfig give the stored server values: reqfreq 1 from
        // the stub's defaults and the minstorage of 64 set above.
        AdConfigManager.getInstance().setConfig(null);
        assertEquals(1, AdConfigManager.getInstance().getConfig().getReqfreq());
        assertEquals(64, AdConfigManager.getInstance().getConfig().getMinstorage());

        Host.prefs().putStringImmediately("config", "{not json");
        AdConfigManager.getInstance().setConfig(null);
        assertEquals(60, AdConfigManager.getInstance().getConfig().getReqfreq());
    }

    /**
     * Gives the lowercase hex MD5 of a file in example/media, the same form the stub server puts
     * in its creatives.
     */
    private static String md5(String mediaFile) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5")
                .digest(Files.readAllBytes(new File("example/media", mediaFile).toPath()));
        return java.util.HexFormat.of().formatHex(digest);
    }
}
