/*
 * A service that sets the next one-shot alarm for a ping, an ad request or an impression upload.
 * Each start command with one of the service actions reads the matching frequency from AdConfig
 * and sets an exact wake-up alarm. When the alarm fires, a broadcast with the plain action goes to
 * AlarmReceiver in this package. Each call sets a single alarm, and nothing here repeats it.
 */
package com.sydedex.api.ad.context;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.sydedex.api.R;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.common.util.Logger;

public class AlarmService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O a started service must call startForeground soon after starting, which
        // needs a notification channel; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .build();
            // The notification id must be non-zero for startForeground.
            startForeground(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is reached only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as on a system restart, schedules nothing.
        if (null == intent) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        Logger.i("-------------------------->>>run alarm service ：" + action);

        if ("hippo.intent.action.ping.service".equals(action)) {
            // Ping frequency is in seconds, so 30 becomes 30000 ms; the request and impression
            // frequencies below are in minutes, so 5 becomes 300000 ms.
            scheduleAlarm(AdConfigManager.getInstance().getConfig().getPingfreq() * 1000, new Intent("hippo.intent.action.ping"));
        } else if ("hippo.intent.action.request.service".equals(action)) {
            scheduleAlarm(AdConfigManager.getInstance().getConfig().getReqfreq() * 60 * 1000, new Intent("hippo.intent.action.request"));
        } else if ("hippo.intent.action.impression.service".equals(action)) {
            scheduleAlarm(AdConfigManager.getInstance().getConfig().getImpfreq() * 60 * 1000, new Intent("hippo.intent.action.impression"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleAlarm(int timeInterval, Intent intent) {

        // The alarm time is the wall-clock time now plus the interval in milliseconds.
        long triggerAtTime = System.currentTimeMillis() + timeInterval;

        Logger.i("timeInterval = " + timeInterval);

        // Limit the broadcast to this app's own package
        intent.setPackage(getPackageName());
        // The three actions get separate PendingIntents because their intent actions differ.
        // Scheduling the same action again reuses the matching PendingIntent, so AlarmManager
        // replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
        // versions use setExact. RTC_WAKEUP wakes the device at that wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        }
    }
}
