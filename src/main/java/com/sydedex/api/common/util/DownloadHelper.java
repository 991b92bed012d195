package com.sydedex.api.common.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sydedex.api.common.net.Downloader;
import com.sydedex.api.common.download.DownloadListener;

/**
 * Creates a new Downloader for every call. Results arrive only through the listener.
 */
public class DownloadHelper {

    public static void download(@NonNull String url, String fileName, Context context, DownloadListener listener) {
        new Downloader().download(context, url, fileName, listener);
    }
}
