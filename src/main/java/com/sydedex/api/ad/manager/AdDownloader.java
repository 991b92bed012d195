/*
 * Downloads creative files into a "Bubo" folder under the external cache directory, then checks
 * each finished file against the creative's MD5 and reports the result to AdStatsReporter. Callers
 * pass either the filling list from AdConfigManager's config or any creative list, such as the
 * preload list from AdDataStore. Creatives are de-duplicated by URL, and files that already exist
 * are not fetched again. Per-URL failure counts are kept in memory across tasks, and failed tasks
 * are resumed so retries continue.
 */
package com.sydedex.api.ad.manager;

import android.content.Context;

import com.sydedex.api.ad.cache.CacheManager;
import com.sydedex.api.ad.constants.Constants;
import com.sydedex.api.ad.data.Creative;
import com.sydedex.api.ad.stats.AdStatsReporter;
import com.sydedex.api.common.download.DownloadTask;
import com.sydedex.api.common.download.DownloadListener;
import com.sydedex.api.common.util.CommonUtils;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.FileUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdDownloader {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AdDownloader instance;
    /**
     * Every task started so far; entries are only ever added, so cancelDownloads reaches all of
     * them.
     */
    private List<DownloadTask> downloaders = new ArrayList<>(1);
    /**
     * Consecutive failure count per URL, wrapped back to 0 after each third failure.
     */
    private Map<String, Integer> failureCounts = new HashMap<>(8);

    public static AdDownloader getInstance() {
        if (instance == null) {
            instance = new AdDownloader();
        }
        return instance;
    }

    /**
     * download filling ads
     */
    public void downloadFilling(Context context) {
        List<Creative> fillingList = AdConfigManager.getInstance().getConfig().getFilling();
        if (EmptyUtils.isCollectionEmpty(fillingList)) {
            return;
        }
        startDownloads(context, fillingList);
    }

    private void startDownloads(Context context, List<Creative> creatives) {
        if (EmptyUtils.isCollectionEmpty(creatives)) {
            return;
        }
        // Keyed by URL, so two creatives sharing a URL are fetched once and the later one in the
        // list supplies the cid used in reports; null entries are skipped.
        Map<String, Creative> downloadMap = new HashMap<>(8);
        for (Creative creative : creatives) {
            if (creative == null) {
                continue;
            }
            downloadMap.put(creative.getUrl(), creative);
        }
        String cacheDir = FileUtils.getExternalCacheDirectory() + File.separator + "Bubo" + File.separator;
        for (Map.Entry<String, Creative> entry : downloadMap.entrySet()) {
            // The local name comes only from the URL, so an existing file with that name counts as
            // already downloaded and is neither re-fetched nor re-checked against its MD5.
            File file = new File(cacheDir + CommonUtils.getFileName(entry.getKey()));
            if (file.exists()) {
                continue;
            }
            DownloadTask task = new DownloadTask();
            task.download(context, entry.getKey(), file.getPath(), new DownloadListener() {
                @Override
                public void onFailure(String url, String err) {
                    try {
                        // Example: the first and second failures of a URL store 1 and 2; the third
                        // reaches 3, reports -1 for the cid and stores 0. The task is resumed
                        // after every failure, including the third.
                        int count = 0;
                        if (failureCounts.containsKey(url)) {
                            count = failureCounts.get(url);
                        }
                        count++;
                        if (count >= Constants.MAX_RETRY) {
                            count = 0;
                            AdStatsReporter.getInstance().reportDownload(entry.getValue().getCid(), -1);
                        }
                        failureCounts.put(url, count);
                        task.resume(entry.getKey());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(String url, File file) {
                    // The entry captured here links the finished file back to its creative for the
                    // MD5 check and the cid report.
                    onFileDownloaded(file, entry);
                }

                @Override
                public void onProgress(String url, long downloadSize, long totalSize) {

                }
            });
            downloaders.add(task);
        }
    }

    public void download(Context context, List<Creative> newCreatives) {
        startDownloads(context, newCreatives);
    }

    private void onFileDownloaded(File file, Map.Entry<String, Creative> entry) {
        // A file is kept when its MD5 is empty or matches the creative's value, then added to the
        // cache and reported with 0. Otherwise it is deleted and reported with 3, which lets a
        // later startDownloads fetch it again, since no file now exists.
        String md5 = Md5Utils.md5(file);
        if (!EmptyUtils.isStringNotEmpty(md5) || md5.equals(entry.getValue().getMd5())) {
            CacheManager.getInstance().getCache().add(file);
            AdStatsReporter.getInstance().reportDownload(entry.getValue().getCid(), 0);
        } else {
            file.delete();
            Logger.defaultLogger.i("md5 not match, delete file");
            AdStatsReporter.getInstance().reportDownload(entry.getValue().getCid(), 3);
        }
    }

    public void cancelDownloads(Context context) {
        // Calls cancel, with the application context, on every task in the list.
        if (EmptyUtils.isCollectionNotEmpty(downloaders)) {
            for (DownloadTask task : downloaders) {
                task.cancel(context.getApplicationContext());
            }
        }
    }

}
