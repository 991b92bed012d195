/*
 * Reports connectivity changes to a NetworkCallback listener. On Android N and later the
 * constructor registers a default-network callback whose onAvailable and onLost map to onConnected
 * and onDisconnected. On older versions it registers itself for the connectivity broadcast and
 * checks the active network each time. Registration happens in the constructor, so each instance
 * needs one unregister call, which also drops the ConnectivityManager.
 */
package com.sydedex.api.ad.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkMonitor extends BroadcastReceiver {

    /**
     * Used to register the broadcast receiver and to look up the system service.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Must not be null: every callback path calls it without a check.
     */
    private NetworkCallback listener;
    /**
     * Set only on Android N and later; it stays null on older versions.
     */
    private android.net.ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context, NetworkCallback callback) {
        this.context = context;
        this.listener = callback;

        connectivityManager = getConnectivityManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Runs on the ConnectivityManager's own callback thread, not the main thread.
                    listener.onConnected();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    listener.onDisconnected();
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);
        }
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Every connectivity broadcast is checked against the current active network, so the
        // listener can get repeated onConnected calls.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (isConnected()) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }

    public void unregister(Context context) {
        if (connectivityManager != null && context != null) {
            // Errors such as unregistering twice are caught and printed.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } else {
                    context.unregisterReceiver(this);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Clearing the manager makes a second unregister do nothing; isConnected fetches it
            // again when needed.
            connectivityManager = null;
        }
    }

    /**
     * Uses the active network info on every API level and returns false when there is no active
     * network.
     */
    public boolean isConnected() {
        if (null == connectivityManager) {
            connectivityManager = getConnectivityManager();
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public interface NetworkCallback {
        void onConnected();

        void onDisconnected();
    }

}
