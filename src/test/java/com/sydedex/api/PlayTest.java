/*
 * Checks AdPlayManager against plans stored through AdDataStore.saveResponse, driving time with
 * the main looper and firing the group alarm by hand. The static builders compose plan JSON from
 * periods, groups, ads and creatives. cache and copyPoster put poster copies under the creative
 * names the plan uses. play puts an AdPlayerView in a fresh activity and starts playback, and
 * picture names what the image view shows. The other test classes in the package reuse these
 * helpers, and @After stops the host after every test here.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sydedex.api.ad.data.AdConfig;
import com.sydedex.api.ad.data.AdResponse;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.ad.manager.AdDataStore;
import com.sydedex.api.ad.manager.AdPlayManager;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.ad.view.HippoAdView;
import com.transsion.json.Tson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBitmap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * AdPlayManager plays the stored plan by the clock. Also the helpers the other play tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /** What picture() answers for an image decoded from bytes, as GlideLoader does with a GIF. */
    static final String BYTES = "(bytes)";

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theServersGroupPlaysItsCreativesInTurnAndItsAlarmReplans() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        // Wait until the server's creatives are downloaded, so the replanned group can show them.
        waitUntilCached("poster.png", "spinner.gif");
        long end = AdDataStore.getInstance().getPlayList().get(0).getEtime();
        // The alarm is in milliseconds and etime in seconds, hence the factor 1000; the tolerance
        // is 2 s.
        assertEquals(end * 1000, groupAlarm().triggerAtTime, 2000);

        // the group alarm re-plans from the stored plan, here the server's ad with its creatives reversed
        savePlan(plan(now() - 60, now() + 600, "{type:1,duration:10,adlist:[{loop:1,clist:["
                + "{aid:1,cids:[2],duration:5},{aid:1,cids:[1],duration:5}]}]}", ""));
        fireGroupAlarm();
        // cid 2 plays first and is decoded from bytes, so picture reports BYTES rather than a file
        // name.
        assertEquals(BYTES, picture(view));
        idle(5);
        assertEquals("poster.png", picture(view));
        idle(5);
        assertEquals(BYTES, picture(view));
    }

    @Test
    public void thePeriodGroupAndAdAreTheCurrentOnesAndTheAlarmIsAtTheGroupsEnd() throws Exception {
        Host.start();
        cache("one.png", "two.png", "three.png");
        // Taken once, so every offset in the plan and the alarm checks uses the same base.
        long now = now();
        // an ended period first; the current one runs two cycles of 7200 s and is 5000 s into its third
        savePlan("{playlist:[" + period(now - 20000, now - 10000, group(3600, ad(1, 1, 3600)))
                + "," + period(now - 5000 - 7200, now + 86400, group(3600, ad(1, 1, 3600)) + ","
                + group(3600, ad(1, 2, 1000) + "," + ad(1, 3, 3000))) + "],creatives:[" + creatives(3) + "]}");
        // The period started 12200 s ago and its groups make a 7200 s cycle, so it is 5000 s into
        // the cycle. That is 1400 s into the second group, past ad 2's 1000 s, so ad 3 plays.
        AdPlayerView player = play();
        assertEquals("three.png", picture(player));
        // The second group ends at 7200 − 5000 = 2200 s from now, checked within 3 s.
        assertEquals((now + 2200) * 1000, groupAlarm().triggerAtTime, 3000);

        // a group that ends in 30 days
        savePlan(plan(now - 1, now + 30 * 86400, group(5, ad(1, 1, 5)), creatives(1)));
        play();
        // Here the alarm is expected at the period's end, 30 days out, not at the end of the 5 s
        // group.
        assertEquals((now + 30 * 86400) * 1000, groupAlarm().triggerAtTime, 3000);
    }

    @Test
    public void anAdLoopsThenTheNextAdPlaysWithItsDurationSplitOverItsCids() throws Exception {
        Host.start();
        cache("one.png", "two.png", "three.png", "four.png");
        // Expected sequence: the first ad loops twice as one, two, one, two. Ad 2's 10 s is split
        // over cids 3 and 4 at 5 s each. At 30 s the group starts again with one.
        savePlan(plan(now() - 1, now() + 600, "{type:1,duration:30,adlist:[{loop:2,clist:["
                + "{aid:1,cids:[1],duration:5},{aid:1,cids:[2],duration:5}]},"
                + "{loop:1,clist:[{aid:2,cids:[3,4],duration:10}]}]}", creatives(4)));
        AdPlayerView player = play();
        for (String expected : new String[]{"one.png", "two.png", "one.png", "two.png", "three.png", "four.png",
                "one.png"}) {
            assertEquals(expected, picture(player));
            idle(5);
        }
    }

    @Test
    public void aGroupWithoutAdsPlaysEveryStoredCreative() throws Exception {
        Host.start();
        cache("one.png", "two.png");
        // Without an adlist, both stored creatives play for 5 s each.
        savePlan(plan(now() - 1, now() + 600, "{type:1,duration:10}", creatives(2)));
        AdPlayerView player = play();
        assertEquals("one.png", picture(player));
        idle(5);
        assertEquals("two.png", picture(player));
    }

    @Test
    public void aGroupWithNothingToPlayShowsTheDefaultPicture() throws Exception {
        Host.start();
        // a local group without local media, an ad without length, an ad whose creative is not in the plan
        for (String group : new String[]{"{type:2,duration:30}", group(30, ad(1, 1, 0)), group(30, ad(1, 5, 5))}) {
            savePlan(plan(now() - 1, now() + 600, group, creatives(1)));
            assertEquals(group, "hippo_bg", picture(play()));
        }
    }

    @Test
    public void aVideoPlaysUntilItCompletes() throws Exception {
        Host.start();
        cache("clip.mp4", "one.png");
        savePlan(plan(now() - 1, now() + 600, "{type:1,duration:20,adlist:[{loop:1,clist:["
                + "{aid:1,cids:[1],duration:15},{aid:1,cids:[2],duration:5}]}]}",
                "{cid:1,aid:1,url:'http://h/clip.mp4',ctype:1,duration:15},"
                        + "{cid:2,aid:1,url:'http://h/one.png',ctype:2,duration:5}"));
        AdPlayerView player = play();
        VideoView video = player.findViewById(R.id.video_view);
        // Sixty seconds is well past the declared 15 s, yet the video is still expected on screen.
        idle(60);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(new File(Host.cacheFolder(), "clip.mp4").getPath(), shadowOf(video).getVideoPath());

        // Calling the completion listener by hand ends the video; the image view then shows the
        // next creative.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals("one.png", picture(player));
    }

    @Test
    public void withoutAGroupCachedFillingPlaysElseTheDefaultPicture() throws Exception {
        Host.start();
        // absent.png is never cached and fill.png is cached only later in the test.
        AdConfigManager.getInstance().setConfig(Tson.fromJson("{filling:["
                + "{cid:8,aid:8,url:'http://h/absent.png',ctype:2,duration:5},"
                + "{cid:9,aid:9,url:'http://h/fill.png',ctype:2,duration:5}]}", AdConfig.class));
        // The only period starts in 600 s, so no group is current.
        savePlan(plan(now() + 600, now() + 1200, group(5, ad(1, 1, 5)), creatives(1)));
        AdPlayerView player = play();
        assertEquals("hippo_bg", picture(player));

        cache("fill.png");
        // Once fill.png is cached, the next 5 s step is expected to show it.
        idle(5);
        assertEquals("fill.png", picture(player));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Stores a play plan as the library does with the server's answer. */
    static void savePlan(String json) {
        AdDataStore.getInstance().saveResponse(Tson.fromJson(json, AdResponse.class));
    }

    static String plan(long begin, long end, String group, String creatives) {
        return "{playlist:[" + period(begin, end, group) + "],creatives:[" + creatives + "]}";
    }

    static String period(long begin, long end, String groups) {
        return "{btime:" + begin + ",etime:" + end + ",group:[" + groups + "]}";
    }

    static String group(int duration, String ads) {
        return "{type:1,duration:" + duration + ",adlist:[" + ads + "]}";
    }

    static String ad(int loop, int cid, int duration) {
        // The cid is also used as the aid.
        return "{loop:" + loop + ",clist:[{aid:" + cid + ",cids:[" + cid + "],duration:" + duration + "}]}";
    }

    /** Image creatives 1..n named one.png, two.png ... */
    static String creatives(int n) {
        // n must be 0 to 4; a larger n runs past this array.
        String[] names = {"one", "two", "three", "four"};
        StringBuilder json = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // A comma precedes every entry after the first.
            json.append(i > 1 ? "," : "").append("{cid:").append(i).append(",aid:").append(i)
                    .append(",url:'http://h/").append(names[i - 1]).append(".png',ctype:2,duration:5}");
        }
        return json.toString();
    }

    /** Puts copies of the example's poster into the creative cache under the given names. */
    static void cache(String... names) throws Exception {
        copyPoster(Host.cacheFolder(), names);
    }

    static void copyPoster(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names) {
            // Without REPLACE_EXISTING the copy throws if the name already exists, so each name is
            // written once per test.
            Files.copy(new File("example/media/poster.png").toPath(), new File(dir, name).toPath());
        }
    }

    static void waitUntilCached(String... names) {
        // Polls until every named file exists as a regular file in the cache folder.
        Host.waitUntil(() -> {
            for (String name : names) {
                if (!new File(Host.cacheFolder(), name).isFile()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A player view on screen, playing the stored plan. */
    static AdPlayerView play() {
        // setup takes the new activity through create, start and resume, so the player is attached
        // to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdPlayerView player = new AdPlayerView(activity);
        activity.setContentView(player);
        AdPlayManager.getInstance().start(player, null);
        // Lets the main looper run what start posted before the caller reads the picture.
        Host.settle();
        return player;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The file name of the picture shown, "hippo_bg" for the default picture, or BYTES. */
    static String picture(View root) {
        ImageView image = root.findViewById(R.id.image_view);
        Drawable drawable = image.getDrawable();
        // String.valueOf gives "null" when there is no drawable, otherwise the drawable's own
        // string.
        if (image.getVisibility() != View.VISIBLE || !(drawable instanceof BitmapDrawable)) {
            return String.valueOf(drawable);
        }
        ShadowBitmap bitmap = shadowOf(((BitmapDrawable) drawable).getBitmap());
        if (bitmap.getCreatedFromResId() == R.drawable.hippo_bg) {
            return "hippo_bg";
        }
        // A path gives the file name, a stream gives BYTES, and anything else gives the shadow's
        // description.
        return bitmap.getCreatedFromPath() != null ? new File(bitmap.getCreatedFromPath()).getName()
                : bitmap.getCreatedFromStream() != null ? BYTES : bitmap.getDescription();
    }

    static ScheduledAlarm groupAlarm() {
        return HostSystem.alarm("hippo.intent.action.group");
    }

    static void fireGroupAlarm() throws Exception {
        ScheduledAlarm alarm = groupAlarm();
        // A missing alarm fails as an assertion rather than a NullPointerException on operation.
        assertNotNull(alarm);
        alarm.operation.send();
        Host.settle();
    }
}
