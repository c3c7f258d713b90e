// Stand-in for com.downloader.PRDownloader (the PRDownloader file download library), which no
// registry serves. download(url, dirPath, fileName).build().start(listener) fetches the URL with
// HttpURLConnection on a background thread into dirPath/fileName and reports to the listener on
// the main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    static final int CONNECT_TIMEOUT_MS = 20000;
    static final int READ_TIMEOUT_MS = 20000;

    private static ExecutorService executor;
    private static Handler mainHandler;
    private static final AtomicInteger nextDownloadId = new AtomicInteger(1);

    private PRDownloader() {
    }

    /**
     * Must run once, on any thread, before the first download.
     */
    public static synchronized void initialize(Context context) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    static synchronized int enqueue(DownloadRequest request) {
        if (executor == null) {
            throw new IllegalStateException("PRDownloader.initialize(context) has not been called");
        }
        int id = nextDownloadId.getAndIncrement();
        executor.execute(new DownloadTask(request, mainHandler));
        return id;
    }
}
