package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AlarmService sets the ping, request and impression alarms from the config's frequencies;
 * AlarmReceiver turns each into a ping, a plan request or an impression send, and each re-arms.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void alarmServiceSetsEachAlarmAtItsFrequency() throws Exception {
        Host.start();
        Host.server.config.put("pingfreq", 45); // seconds
        Host.server.config.put("reqfreq", 2); // minutes
        Host.server.config.put("impfreq", 3); // minutes
        Host.showActivatedView();

        long before = System.currentTimeMillis();
        List<String> started = HostSystem.runServices();
        long after = System.currentTimeMillis();

        assertEquals(Set.of("hippo.intent.action.ping.service", "hippo.intent.action.request.service",
                "hippo.intent.action.impression.service"), new HashSet<>(started));
        assertEquals(3, started.size());
        assertDue("ping", 45_000, before, after);
        assertDue("request", 120_000, before, after);
        assertDue("impression", 180_000, before, after);
    }

    @Test
    public void eachFiredAlarmDoesItsWorkAndReArms() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        Host.showActivatedView();
        HostSystem.runServices();

        HostSystem.fire("ping");
        Host.waitUntil(() -> Host.server.pingCount(Host.DEVICE) == 1);
        assertEquals(List.of("hippo.intent.action.ping.service"), HostSystem.runServices());

        Host.prefs().putStringImmediately("last_request", "");
        HostSystem.fire("request");
        Host.waitUntil(() -> Host.prefs().getString("last_request").endsWith(",Success"));
        assertEquals(List.of("hippo.intent.action.request.service"), HostSystem.runServices());

        HostSystem.fire("impression");
        Host.waitUntil(() -> Host.server.impressions().size() == 1);
        assertEquals(List.of("hippo.intent.action.impression.service"), HostSystem.runServices());
    }

    @Test
    public void pingAndRequestReArmWhenTheServerIsDown() throws Exception {
        Host.start();
        Host.showActivatedView();
        HostSystem.runServices();
        Host.stopServer();

        HostSystem.fire("ping");
        HostSystem.fire("request");
        Host.waitUntil(() -> Host.prefs().getString("last_request").endsWith(",Failed"));
        assertEquals(Set.of("hippo.intent.action.ping.service", "hippo.intent.action.request.service"),
                new HashSet<>(HostSystem.runServices()));
    }

    private static void assertDue(String name, long interval, long before, long after) {
        ScheduledAlarm alarm = HostSystem.alarm("hippo.intent.action." + name);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(name + " alarm at " + (alarm.triggerAtTime - before) + " ms",
                alarm.triggerAtTime >= before + interval && alarm.triggerAtTime <= after + interval);
    }
}
