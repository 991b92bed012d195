// Stand-in for the vendor SDK class com.transsion.core.utils.NetUtil, written for this library.
// It asks Android's ConnectivityManager for the network state.
package com.transsion.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.core.CoreUtil;

public class NetUtil {

    /** True when there is an active network and it is connected. */
    public static boolean checkNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) CoreUtil.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
