// Stand-in for the vendor SDK class com.transsion.http.HttpClient, written for this library.
// It runs the call with java.net.HttpURLConnection on a worker thread and hands the result to
// the callback's looper.
package com.transsion.http;

import android.util.Log;

import com.transsion.http.impl.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Builder builder;

    private HttpClient(Builder builder) {
        this.builder = builder;
    }

    public static Builder get() {
        return new Builder("GET");
    }

    public static Builder post() {
        return new Builder("POST");
    }

    /**
     * Runs the request on a worker thread. A 2xx status goes to onSuccess, another status to
     * onFailure with the body, and an exception to onFailure with status -1.
     */
    public void execute(StringCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                int status = run(callback);
                if (builder.log) {
                    Log.d(TAG, builder.method + " " + builder.url + " -> " + status);
                }
            } catch (Exception e) {
                if (builder.log) {
                    Log.w(TAG, builder.method + " " + builder.url + " failed", e);
                }
                callback.deliver(false, -1, null, e);
            }
        });
    }

    private int run(StringCallback callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(builder.url).openConnection();
        try {
            conn.setRequestMethod(builder.method);
            conn.setConnectTimeout(builder.connectTimeout);
            conn.setReadTimeout(builder.readTimeout);
            if (conn instanceof HttpsURLConnection && builder.sslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(builder.sslSocketFactory);
            }
            boolean sendBody = "POST".equals(builder.method) && builder.content != null;
            if (sendBody) {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            if (builder.headers != null) {
                for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (sendBody) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(builder.content.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            boolean success = status >= 200 && status < 300;
            String body = read(success ? conn.getInputStream() : conn.getErrorStream());
            callback.deliver(success, status, body, null);
            return status;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private final String method;
        private boolean log;
        private String url;
        private Map<String, String> headers;
        private String content;
        private SSLSocketFactory sslSocketFactory;
        private int connectTimeout;
        private int readTimeout;

        private Builder(String method) {
            this.method = method;
        }

        public Builder log(boolean log) {
            this.log = log;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /** The POST body, sent as UTF-8 JSON. */
        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /** Used for HTTPS connections when not null. */
        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
