/*
 * Drives ExampleActivity under Robolectric against a StubAdServer that serves example/media, and
 * prints what the ad view shows at each stage. It issues the pair ABCDE / 12345 on the server,
 * then types them joined into the code field. It advances the main looper's clock in 5-second
 * steps to watch the picture change. It then runs the services the library asked to start, fires
 * the impression alarm and prints the impressions the server received. Every stage relies on
 * settle, which interleaves looper idling with real sleeps so results posted back from worker
 * threads are delivered.
 */
package com.sydedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydedex.api.R;
import com.sydedex.api.ad.context.AlarmService;
import com.sydedex.api.ad.view.CodeEditText;
import com.sydedex.api.common.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmap;

import java.io.File;
import java.time.Duration;

import adserver.StubAdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(new File("example/media"));
        server.start();
        server.issue("ABCDE", "12345");
        // Set before the activity is built, so anything reading hippo.test.server during init
        // already sees the server's address.
        System.setProperty("hippo.test.server", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup so storage access during onCreate is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        settle(200);
        System.out.println("before activation, showing: " + shown(activity.adView));

        CodeEditText codeEdit = activity.findViewById(R.id.code_edit);
        // Typing the full code is what triggers activation; the 1500 ms settle gives the network
        // round trip and its posted callbacks time to land.
        codeEdit.setText("ABCDE12345");
        settle(1500);
        System.out.println("after activation, showing: " + shown(activity.adView));
        System.out.println("stored play list: " + PrefsUtils.getPrefs().getString("play_list"));

        ImageView image = activity.findViewById(R.id.image_view);
        System.out.println("picture: " + describe(image));
        for (int i = 1; i <= 4; i++) {
            // idleFor moves the looper's virtual clock forward 5 s, running delayed tasks due in
            // that span; four passes print the picture at 5, 10, 15 and 20 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle(300);
            System.out.println("after " + i * 5 + " s, picture: " + describe(image));
        }

        // The host system runs AlarmService for the intents the library started it with, then
        // fires the impression alarm it set.
        Intent started;
        // Drains the queue of started services, running each intent once through onCreate and
        // onStartCommand with flags 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose saved intent carries the impression action are sent; any other
            // scheduled alarm is left alone.
            if ("hippo.intent.action.impression".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        settle(1500);
        System.out.println("impressions the server received: " + server.impressions());
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Wall-clock pacing: settle(1500) makes about 75 passes of idle plus a 20 ms sleep, then a
     * final idle for anything posted during the last sleep.
     */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(ImageView image) {
        // A missing drawable prints as "null"; other non-bitmap drawables print through their own
        // toString.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return String.valueOf(image.getDrawable());
        }
        ShadowBitmap bitmap = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap());
        if (bitmap.getCreatedFromResId() == R.drawable.hippo_bg) {
            return "the default picture (hippo_bg)";
        }
        // A bitmap made neither from hippo_bg nor from a file path is taken to come from decoded
        // bytes.
        return bitmap.getCreatedFromPath() != null ? new File(bitmap.getCreatedFromPath()).getName()
                : "image bytes decoded by GlideLoader (the GIF)";
    }

    /**
     * Simple class names of the direct children, space-separated; an empty view yields an empty
     * string.
     */
    private static String shown(ViewGroup adView) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adView.getChildCount(); i++) {
            View child = adView.getChildAt(i);
            names.append(child.getClass().getSimpleName()).append(' ');
        }
        return names.toString().trim();
    }
}
