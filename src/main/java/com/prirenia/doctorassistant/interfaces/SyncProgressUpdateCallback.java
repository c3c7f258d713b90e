/*
 * Hooks for showing sync progress: show or hide the indicator, set its maximum, and update the
 * progress value or message text.
 */
package com.prirenia.doctorassistant.interfaces;

public interface SyncProgressUpdateCallback {
    void showSyncProgress();
    void hideSyncProgress();
    void setSyncProgressMax(int max);
    void onSyncProgressUpdate(int progress);
    void onSyncMessageUpdate(String message);
}
