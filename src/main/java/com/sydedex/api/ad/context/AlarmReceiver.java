/*
 * Turns the SDK's alarm broadcasts into work. The ping, ad request and impression actions go to
 * AdLoader with the application context, and the group action tells AdPlayManager its group timer
 * ran out. register must be called before broadcasts can arrive, and unknown actions are ignored.
 */
package com.sydedex.api.ad.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.sydedex.api.ad.manager.AdLoader;
import com.sydedex.api.ad.manager.AdPlayManager;
import com.sydedex.api.common.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (null == intent) return;

        String action = intent.getAction();

        Logger.i("-------------------------->>>onReceive " + action);

        if ("hippo.intent.action.ping".equals(action)) {
            // The application context is passed so the work is not tied to the receiver's
            // short-lived context.
            AdLoader.getInstance().ping(context.getApplicationContext());
        } else if ("hippo.intent.action.request".equals(action)) {
            AdLoader.getInstance().requestAds(context.getApplicationContext());
        } else if ("hippo.intent.action.impression".equals(action)) {
            AdLoader.getInstance().sendImpressions(context.getApplicationContext());
        } else if ("hippo.intent.action.group".equals(action)) {
            AdPlayManager.getInstance().onGroupTimerOut();
        }
    }

    public void register(Context context) {
        if (null == context) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("hippo.intent.action.ping");
        filter.addAction("hippo.intent.action.request");
        filter.addAction("hippo.intent.action.impression");
        filter.addAction("hippo.intent.action.group");
        // From Android 13, receivers registered at runtime must say whether they are exported;
        // this one is not, so only broadcasts from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (null != context) {
            Logger.i("-------------------------->>>unregister AlarmReceiver");
            // Each register needs one matching unregister on the same context; the platform throws
            // if the receiver is not registered.
            context.unregisterReceiver(this);
        }
    }
}
