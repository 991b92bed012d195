/*
 * A file cache in one folder, bounded in bytes: each URL's file is named by the key generator, and
 * past the bound the least recently used files are deleted. add and markUsed count as a use.
 * getProxyUrl answers the cached file's path when there is one; otherwise it starts caching the
 * URL in the background and answers the URL itself, so it plays from the network meanwhile.
 */
package com.sydedex.api.common.cache;

import android.content.Context;

import com.sydedex.api.common.cache.key.CacheKeyGenerator;
import com.sydedex.api.common.download.DownloadListener;
import com.sydedex.api.common.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Created only through Builder. Each file's last-modified time stands for its last use, and that
 * is what trim orders by.
 */
public class ProxyCache {

    private final Context context;
    private final long maxCacheSize;
    private final File cacheDirectory;
    private final CacheKeyGenerator keyGenerator;
    /**
     * Keyed by listener, so registering the same listener again replaces the URL it watches.
     */
    private final Map<CacheListener, String> listeners = new HashMap<>();
    /**
     * Every download started by getProxyUrl is kept here so shutdown can cancel it.
     */
    private final List<DownloadTask> tasks = new ArrayList<>();

    private ProxyCache(Builder builder) {
        context = builder.context;
        maxCacheSize = builder.maxCacheSize;
        cacheDirectory = builder.cacheDirectory;
        keyGenerator = builder.keyGenerator;
        // The folder is created before the first trim, and the bound applies at once to files left
        // from earlier runs.
        cacheDirectory.mkdirs();
        trim();
    }

    public void add(File file) {
        touch(file);
    }

    /**
     * Only refreshes an existing file; for an uncached URL it does nothing and starts no download.
     */
    public void markUsed(String url) {
        File file = fileOf(url);
        if (file.exists()) {
            touch(file);
        }
    }

    public String getProxyUrl(final String url) {
        final File file = fileOf(url);
        if (file.exists()) {
            touch(file);
            return file.getPath();
        }
        // On a miss, a DownloadTask writes to the keyed file's path, and the plain URL is
        // returned.
        DownloadTask task = new DownloadTask();
        tasks.add(task);
        task.download(context, url, file.getPath(), new DownloadListener() {
            @Override
            public void onFailure(String url, String errMsg) {
            }

            @Override
            public void onSuccess(String url, File cached) {
                // Counts the fresh file as just used, and the trim that follows may delete older
                // files to make room.
                touch(cached);
            }

            @Override
            public void onProgress(String url, long progress, long total) {
                // total is not positive when the length is unknown, so no progress is reported.
                // With 300 of 1200 bytes: 30000 / 1200 = 25 percent, computed in long before the
                // cast.
                if (total > 0) {
                    notifyListeners(url, (int) (progress * 100 / total));
                }
            }
        });
        return url;
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.put(listener, url);
    }

    public void unregisterCacheListener(CacheListener listener) {
        listeners.remove(listener);
    }

    public void shutdown() {
        for (DownloadTask task : tasks) {
            task.cancel(context);
        }
        tasks.clear();
        listeners.clear();
    }

    private File fileOf(String url) {
        return new File(cacheDirectory, keyGenerator.generate(url));
    }

    private void notifyListeners(String url, int percents) {
        // Iterates a copy so a listener may unregister itself inside its callback.
        for (Map.Entry<CacheListener, String> entry : new ArrayList<>(listeners.entrySet())) {
            if (url.equals(entry.getValue())) {
                entry.getKey().onCacheAvailable(fileOf(url), url, percents);
            }
        }
    }

    private void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
        trim();
    }

    /**
     * Deletes the least recently used files until the folder fits the bound; files being written
     * (".tmp") are left alone.
     */
    private synchronized void trim() {
        File[] files = cacheDirectory.listFiles();
        if (files == null) {
            return;
        }
        List<File> cached = new ArrayList<>();
        long size = 0;
        for (File file : files) {
            if (file.isFile() && !file.getName().endsWith(".tmp")) {
                cached.add(file);
                size += file.length();
            }
        }
        // Oldest first. With a bound of 100 and files of 60 (oldest), 50 and 30 bytes, the total
        // is 140; deleting the 60 leaves 80, and the loop stops.
        cached.sort(Comparator.comparingLong(File::lastModified));
        for (File file : cached) {
            if (size <= maxCacheSize) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * Left unset it stays 0, and trim then deletes finished files until the total is 0 bytes.
         * Building without a cacheDirectory fails in the constructor with a NullPointerException.
         */
        private long maxCacheSize;
        private File cacheDirectory;
        private CacheKeyGenerator keyGenerator;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder cacheDirectory(File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public Builder keyGenerator(CacheKeyGenerator keyGenerator) {
            this.keyGenerator = keyGenerator;
            return this;
        }

        public ProxyCache build() {
            return new ProxyCache(this);
        }
    }
}
