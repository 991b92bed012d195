/*
 * Download callbacks keyed by URL: failure message, finished file, byte progress against total.
 */
package com.sydedex.api.common.download;

import java.io.File;

public interface DownloadListener {

    void onFailure(String url, String errMsg);

    void onSuccess(String url, File file);

    void onProgress(String url, long progress, long total);

}
