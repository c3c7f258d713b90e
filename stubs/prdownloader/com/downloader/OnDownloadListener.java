// Stand-in for com.downloader.OnDownloadListener (PRDownloader), which no registry serves.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
