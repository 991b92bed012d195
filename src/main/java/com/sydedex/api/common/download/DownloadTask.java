/*
 * Downloads one URL into a file on a worker thread and tells its DownloadListener, on the main
 * looper, of the progress and the outcome. The data goes to a ".tmp" file beside the target, which
 * is renamed when complete, so a file at the target path is always whole. resume starts the same
 * download again; cancel stops it, and no callback follows.
 */
package com.sydedex.api.common.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sydedex.api.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {

    /**
     * One cached pool is shared by all tasks; threads are created as needed and reused once idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private String path;
    private DownloadListener listener;
    /**
     * Volatile because cancel writes it on the caller's thread while the worker loop and the
     * main-thread delivery read it.
     */
    private volatile boolean cancelled;

    public void download(Context context, String url, String path, DownloadListener listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
        resume(url);
    }

    /**
     * Clears the cancel flag and runs fetch on the pool. The target path and listener come from
     * download, so download must have run first.
     */
    public void resume(final String url) {
        cancelled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        });
    }

    public void cancel(Context context) {
        cancelled = true;
        // Removes any partial data; a running fetch notices the flag at its next read.
        new File(path + ".tmp").delete();
    }

    private void fetch(final String url) {
        final File file = new File(path);
        File tmp = new File(path + ".tmp");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // Any 2xx is accepted: 200 and 206 give 2, while 404 gives 4 and fails.
            if (status / 100 != 2) {
                connection.disconnect();
                notifyFailure(url, "http status " + status);
                return;
            }
            // -1 when the server sends no length, passed unchanged to onProgress.
            final long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int len;
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while (!cancelled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    final long progress = done;
                    // One progress post per buffer, carrying the running byte count captured at
                    // that moment.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(url, progress, total);
                        }
                    });
                }
            } finally {
                connection.disconnect();
            }
            // The target appears only through this rename, after a full read. A cancel or a failed
            // rename discards the .tmp and reports failure.
            if (cancelled || !tmp.renameTo(file)) {
                tmp.delete();
                notifyFailure(url, "download not completed");
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(url, file);
                }
            });
        } catch (final Throwable t) {
            // Catches anything from mkdirs, the connection or the copy, removing the partial file
            // before reporting.
            tmp.delete();
            Logger.downloadLogger.e("download " + url + " failed : " + t);
            notifyFailure(url, t.toString());
        }
    }

    private void notifyFailure(final String url, final String err) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(url, err);
            }
        });
    }

    /**
     * Nothing is delivered once the task is cancelled.
     */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs on the main thread, so callbacks already queued when
                // cancel is called are dropped as well.
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }
}
