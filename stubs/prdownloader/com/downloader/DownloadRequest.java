// Part of the stand-in for PRDownloader (com.downloader), which no registry serves:
// one download, started by start(listener).
package com.downloader;

public class DownloadRequest {
    final String url;
    final String dirPath;
    final String fileName;
    OnDownloadListener listener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * Queues the download and returns its id. The listener hears exactly once, on the main
     * thread.
     */
    public int start(OnDownloadListener listener) {
        this.listener = listener;
        return PRDownloader.enqueue(this);
    }
}
