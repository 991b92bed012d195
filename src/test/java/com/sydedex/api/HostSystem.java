package com.sydedex.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.sydedex.api.ad.context.AlarmService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's part around the host, for the tests: it runs AlarmService for the intents the
 * library started it with, fires the alarms set, and leaves a creative cache from an earlier run.
 */
final class HostSystem {

    private HostSystem() {
    }

    /** Runs AlarmService for each intent started since the last call; returns their actions. */
    static List<String> runServices() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(Host.app).getNextStartedService()) != null) {
            actions.add(started.getAction());
            Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        }
        return actions;
    }

    /** The alarm set for the broadcast action, or null. */
    static ScheduledAlarm alarm(String action) {
        AlarmManager manager = (AlarmManager) Host.app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm set for "hippo.intent.action." + name and runs its broadcast. */
    static void fire(String name) throws Exception {
        alarm("hippo.intent.action." + name).operation.send();
        Host.settle();
    }

    /** Takes the network away; returns the connectivity manager, whose shadow can give it back. */
    static ConnectivityManager disconnect() {
        ConnectivityManager cm = (ConnectivityManager) Host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        return cm;
    }

    /** A server that answers every request with 200 and this body, "" for none; the library calls it. */
    static HttpServer answering(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("hippo.test.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The example's media in the Bubo cache folder, as an earlier run left them. */
    static void cacheCreatives() throws Exception {
        File folder = Host.cacheFolder();
        folder.mkdirs();
        for (File file : new File("example/media").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
