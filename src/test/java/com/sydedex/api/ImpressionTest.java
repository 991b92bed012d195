/*
 * Checks the impression pipeline under Robolectric. Each test starts the host and plays ads on an
 * activated view. It then fires the impression alarm through HostSystem, or drains the manager
 * directly. Finally it reads what the test server received and what the preferences
 * "impressions_datas", "impressions_items" and "last_impression" hold. Expected batch ids come
 * from batchId, which joins the device code, the activation code, today's date and a three-digit
 * serial, so the tests are tied to the serial counter of the current day.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.manager.ImpressionManager;
import com.sydedex.api.ad.view.HippoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ads played become impression items, which the impression alarm batches, posts to
 * /hippo/screen/imp, drops once sent or expired, keeps otherwise, and records in last_impression.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so the host is stopped in both cases
        // before the next test calls Host.start.
        Host.stop();
    }

    @Test
    public void playedAdsAreSentAsOneBatchByTheImpressionAlarm() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        // Seconds, taken before anything plays, so each item's btime can be bounded from below;
        // end gives the upper bound.
        long begin = System.currentTimeMillis() / 1000;
        Host.showActivatedView();
        // Five seconds of main-looper time let the played creatives reach the 5 s duration that
        // the item checks below expect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // HostSystem.fire dereferences the alarm it finds, so it throws if no impression alarm has
        // been scheduled when it runs.
        HostSystem.runServices();

        HostSystem.fire("impression");
        // Waiting on the recorded outcome keeps the server and store checks from running before
        // the post has finished.
        Host.waitUntil(() -> Host.prefs().getString("last_impression").length() > 0);
        long end = System.currentTimeMillis() / 1000;

        List<JsonObject> sent = Host.server.impressions();
        assertEquals(1, sent.size());
        // The first batch of the day carries serial 1, giving "ABCDE-12345-<yyyyMMdd>-001".
        assertEquals(batchId(1), sent.get(0).get("batchid").getAsString());
        JsonArray items = sent.get(0).getAsJsonArray("implist");
        assertEquals("both creatives played", 2, items.size());
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            assertEquals(1, item.get("aid").getAsInt());
            assertTrue(item.get("cached").getAsBoolean());
            assertEquals(5, item.get("duration").getAsInt());
            assertEquals(0, item.get("result").getAsInt());
            long btime = item.get("btime").getAsLong();
            assertTrue(btime >= begin && btime <= end);
            // etime must equal btime plus the 5 s duration, so a 100 s btime needs a 105 s etime.
            assertEquals(btime + 5, item.get("etime").getAsLong());
        }
        // After a successful post no batch is left queued in impressions_datas.
        assertEquals(0, stored().size());
        // The value is "<millis>,<outcome>": index 0 holds epoch milliseconds and index 1 holds
        // the outcome word.
        String[] outcome = Host.prefs().getString("last_impression").split(",");
        assertEquals("Success", outcome[1]);
        long millis = Long.parseLong(outcome[0]);
        // begin and end are whole seconds, so they are scaled by 1000 to bound the millisecond
        // stamp; begin 1000 s gives a lower bound of 1000000 ms.
        assertTrue(millis >= begin * 1000 && millis <= end * 1000);
    }

    @Test
    public void aFailedPostKeepsItsBatchForTheNextRunWhichAddsTheNextSerial() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        // The assertion at the kept batch expects serial 001, so a serial stored without a date
        // does not carry into the new batch id.
        Host.prefs().putIntImmediately("impression_serial", 7); // left by an earlier process
        Host.showActivatedView();
        HostSystem.runServices();

        // With the server stopped the post fails, which is what makes last_impression end in
        // ",Failed".
        Host.server.stop();
        HostSystem.fire("impression");
        Host.waitUntil(() -> Host.prefs().getString("last_impression").endsWith(",Failed"));
        JsonArray kept = stored();
        assertEquals(1, kept.size());
        JsonObject failed = kept.get(0).getAsJsonObject();
        assertEquals("no date stored with the serial: 001", batchId(1), failed.get("batchid").getAsString());

        // Five more seconds of play create new items, so the next run has a fresh batch to send
        // alongside the kept one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.server.start();
        // Points hippo.test.server back at the restarted server, as HostSystem.answering does for
        // its own server.
        System.setProperty("hippo.test.server", Host.server.getBaseUrl());
        HostSystem.runServices();
        HostSystem.fire("impression");
        // The test is done only when both batches have arrived and the queue is empty.
        Host.waitUntil(() -> Host.server.impressions().size() == 2 && stored().size() == 0);

        Set<String> ids = new HashSet<>();
        for (JsonObject batch : Host.server.impressions()) {
            ids.add(batch.get("batchid").getAsString());
            // JsonElement equality compares the structure, so the resent batch must carry exactly
            // the implist that failed.
            if (batch.get("batchid").equals(failed.get("batchid"))) {
                assertEquals(failed.get("implist"), batch.get("implist"));
            }
        }
        // The kept batch is resent as 001 and the new one is numbered 002.
        assertEquals(Set.of(batchId(1), batchId(2)), ids);
        assertTrue(Host.prefs().getString("last_impression").endsWith(",Success"));
    }

    @Test
    public void anAdWithSeveralCidsMakesOneItemOfItsWholeDurationEachLoop() throws Exception {
        Host.start();
        // One ad holds cids 1 and 2 with a 10 s duration and loops twice in a 20 s group.
        PlayTest.cache("one.png", "two.png");
        PlayTest.savePlan(PlayTest.plan(PlayTest.now() - 1, PlayTest.now() + 600, "{type:1,duration:20,adlist:["
                + "{loop:2,clist:[{aid:1,cids:[1,2],duration:10}]}]}", PlayTest.creatives(2)));
        PlayTest.play();
        // Nineteen seconds stays under the group's 20 s. The assertion expects one 10 s item per
        // loop, not one 5 s item per cid.
        PlayTest.idle(19);

        List<ImpressionItem> items = new ArrayList<>();
        // Draining the manager directly reads the items without any alarm or post.
        ImpressionManager.getInstance().drainImpressions(items);
        List<Integer> durations = new ArrayList<>();
        for (ImpressionItem item : items) {
            durations.add(item.getDuration());
        }
        assertEquals(List.of(10, 10), durations);
    }

    @Test
    public void aRefusedBatchIsStoredForTheNextRun() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        Host.showActivatedView();
        HostSystem.runServices();

        // The server answers 200 with code 1. The test expects that answer to leave the batch
        // stored just as a failed connection would.
        HttpServer refusing = HostSystem.answering("{\"code\":1}");
        HostSystem.fire("impression");
        Host.waitUntil(() -> stored().size() == 1);
        // stop(0) closes the server without waiting for open exchanges.
        refusing.stop(0);
        assertEquals(batchId(1), stored().get(0).getAsJsonObject().get("batchid").getAsString());
    }

    @Test
    public void aRestartOnTheSameDayGoesOnWithTheStoredSerial() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        Host.showActivatedView();
        HostSystem.runServices();
        HostSystem.fire("impression");
        Host.waitUntil(() -> Host.server.impressions().size() == 1);
        // Lets more items play, so the restarted host has something to send as the next batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.stop();

        Host.start();
        Host.showView();
        // Host.server is the one the new start made, so its list starts empty and index 0 is the
        // restarted host's first batch.
        Host.waitUntil(() -> Host.server.impressions().size() == 1);
        assertEquals(batchId(2), Host.server.impressions().get(0).get("batchid").getAsString());
    }

    @Test
    public void expiredBatchesAreDroppedAndAtMostTenAreSentPerRun() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        Host.showActivatedView();
        long now = System.currentTimeMillis() / 1000;
        // implogttl is in minutes; batch times are in seconds.
        long expiry = ((Number) Host.server.config.get("implogttl")).longValue() * 60;
        // Eleven queued batches: one exactly at the expiry age and ten only 60 s old. If implogttl
        // were 30, the first would be 1800 s old.
        JsonArray queue = new JsonArray();
        queue.add(batch("expired", now - expiry));
        for (int i = 1; i <= 10; i++) {
            queue.add(batch("old" + i, now - 60));
        }
        JsonObject data = new JsonObject();
        data.add("impressions", queue);
        // Written before runServices, so the queue is already in place when the impression run
        // reads it.
        Host.prefs().putStringImmediately("impressions_datas", data.toString());
        HostSystem.runServices();

        HostSystem.fire("impression");
        // The played ad adds batch 001. With the expired batch dropped, eleven remain, ten are
        // sent and exactly one stays stored.
        Host.waitUntil(() -> Host.server.impressions().size() == 10 && stored().size() == 1);

        Set<String> ids = new HashSet<>();
        for (JsonObject batch : Host.server.impressions()) {
            ids.add(batch.get("batchid").getAsString());
        }
        // The expected set is the new batch plus old1 to old9; old10 is the one left stored.
        Set<String> expected = new HashSet<>(Set.of(batchId(1)));
        for (int i = 1; i <= 9; i++) {
            expected.add("old" + i);
        }
        assertEquals("the newest ten", expected, ids);
        assertEquals("old10", stored().get(0).getAsJsonObject().get("batchid").getAsString());
    }

    @Test
    public void itemsSavedOnDestroyAreRestoredAndSentByTheNextView() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        HippoAdView view = Host.showActivatedView();
        // destroy saves the unsent items under impressions_items; one is expected because the view
        // was destroyed right after showing.
        view.destroy();
        JsonArray saved = JsonParser.parseString(Host.prefs().getString("impressions_items"))
                .getAsJsonObject().getAsJsonArray("impression_items");
        assertEquals(1, saved.size());

        view = Host.showView();
        Host.waitUntil(() -> Host.server.impressions().size() == 1);
        assertEquals(saved, Host.server.impressions().get(0).get("implist"));
        // The empty string means the saved items were cleared once restored, so they are not sent
        // a second time.
        assertEquals("restored once", "", Host.prefs().getString("impressions_items"));
    }

    private static String batchId(int serial) {
        // %03d pads the serial to three digits, so 2 becomes "002"; the date is today's, formatted
        // as yyyyMMdd.
        return String.format("ABCDE-12345-%s-%03d", new SimpleDateFormat("yyyyMMdd").format(new Date()), serial);
    }

    /**
     * A one-item batch whose "time" is what the expiry rule compares with now; all times are in
     * seconds.
     */
    private static JsonObject batch(String id, long time) {
        JsonObject item = new JsonObject();
        item.addProperty("aid", 2);
        item.addProperty("btime", time);
        item.addProperty("etime", time + 5);
        item.addProperty("duration", 5);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject batch = new JsonObject();
        batch.addProperty("batchid", id);
        batch.addProperty("time", time);
        batch.add("implist", items);
        return batch;
    }

    /** The batches kept in "impressions_datas". */
    private static JsonArray stored() {
        String json = Host.prefs().getString("impressions_datas");
        // An empty preference reads as no batches, so size checks work before anything was ever
        // stored.
        return json.isEmpty() ? new JsonArray()
                : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("impressions");
    }
}
