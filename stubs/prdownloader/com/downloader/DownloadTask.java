// Part of the stand-in for PRDownloader (com.downloader), which no registry serves: the work of
// one download on a background thread.
package com.downloader;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * No progress is reported and no Range request is sent, so each download starts from the first
 * byte, unlike PRDownloader, which reports progress and can resume a paused download.
 */
class DownloadTask implements Runnable {
    private final DownloadRequest request;
    private final Handler mainHandler;

    DownloadTask(DownloadRequest request, Handler mainHandler) {
        this.request = request;
        this.mainHandler = mainHandler;
    }

    /**
     * Writes to a ".temp" file first and renames it on success, so a failed download never leaves
     * a partial file under the final name. Redirects are followed.
     */
    @Override
    public void run() {
        File dir = new File(request.dirPath);
        File target = new File(dir, request.fileName);
        File temp = new File(dir, request.fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(PRDownloader.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(PRDownloader.READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                deliver(new Error(true, false, "HTTP " + code));
                return;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("Cannot move " + temp + " to " + target);
            }
            deliver(null);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            deliver(new Error(false, true, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(final Error error) {
        final OnDownloadListener listener = request.listener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(error);
                }
            }
        });
    }
}
