package com.sydedex.api;

import static com.sydedex.api.PlayTest.idle;
import static com.sydedex.api.PlayTest.now;
import static com.sydedex.api.PlayTest.plan;
import static com.sydedex.api.PlayTest.play;
import static com.sydedex.api.PlayTest.savePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.sydedex.api.ad.cache.CacheManager;
import com.sydedex.api.ad.data.AdConfig;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.common.cache.ProxyCache;
import com.transsion.json.Tson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The creative cache in the external cache's Bubo folder, bounded by the config's minstorage.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final int KB = 1024;

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theServersMinstorageBoundsTheCacheTheCreativesGoInto() throws Exception {
        Host.start().config.put("minstorage", 1);
        File old = file("old.bin", 2048 * KB, 3600);
        Host.showActivatedView();
        File poster = new File(Host.cacheFolder(), "poster.png");
        File spinner = new File(Host.cacheFolder(), "spinner.gif");
        Host.waitUntil(() -> !old.exists() && poster.isFile() && spinner.isFile());
        Host.pause(300);
        assertTrue(poster.isFile() && spinner.isFile());
    }

    @Test
    public void aBoundOf2048MbKeepsTheCreatives() throws Exception {
        Host.start().config.put("minstorage", 2048);
        Host.showActivatedView();
        File poster = new File(Host.cacheFolder(), "poster.png");
        File spinner = new File(Host.cacheFolder(), "spinner.gif");
        Host.waitUntil(() -> poster.isFile() && spinner.isFile());
        Host.pause(300);
        assertTrue(poster.isFile() && spinner.isFile());
    }

    @Test
    public void pastTheBoundTheLeastRecentlyUsedGoAndANewBoundRebuildsTheCache() throws Exception {
        Host.start();
        File a = file("a.bin", 400 * KB, 300);
        File b = file("b.bin", 400 * KB, 200);
        File c = file("c.bin", 400 * KB, 100);
        ProxyCache cache = CacheManager.getInstance().getCache();
        assertSame(cache, CacheManager.getInstance().getCache());
        cache.markUsed("http://h/media/a.bin");
        assertTrue(a.exists() && b.exists() && c.exists());

        AdConfigManager.getInstance().setConfig(Tson.fromJson("{minstorage:1}", AdConfig.class));
        assertNotSame(cache, CacheManager.getInstance().getCache());
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
    }

    @Test
    public void aVideoNotPreloadedPlaysFromTheServerWhileItIsCachedThenFromTheCache() throws Exception {
        Host.startServer();
        HippoAd.init(Host.app, new HippoAd.AdConfigBuilder().testServer(true).preload(false).build());
        String url = Host.server.getBaseUrl() + "/media/poster.png";
        savePlan(plan(now() - 1, now() + 600, "{type:1,duration:5,adlist:[{loop:1,clist:["
                + "{aid:1,cids:[1],duration:5}]}]}", "{cid:1,aid:1,url:'" + url + "',ctype:1,duration:5}"));
        AdPlayerView player = play();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(url, shadowOf(video).getVideoPath());

        File cached = new File(Host.cacheFolder(), "poster.png");
        Host.waitUntil(cached::isFile);
        idle(7);
        assertEquals(cached.getPath(), shadowOf(video).getVideoPath());
    }

    /** A file of the given size in the cache folder, last used the given seconds ago. */
    private static File file(String name, int size, int secondsAgo) throws Exception {
        File file = new File(Host.cacheFolder(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }
}
