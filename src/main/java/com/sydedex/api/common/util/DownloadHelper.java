package com.sydedex.api.common.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sydedex.api.common.download.DownloadTask;
import com.sydedex.api.common.download.DownloadListener;

/**
 * Creates a new DownloadTask for every call. Results arrive only through the listener.
 */
public class DownloadHelper {

    public static void download(@NonNull String url, String path, Context context, DownloadListener listener) {
        new DownloadTask().download(context, url, path, listener);
    }
}
