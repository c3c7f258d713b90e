/*
 * Hooks that drive a session restore: they toggle a progress dialog, send a request with a retry
 * count, and report success, timeout, rejection or an exception.
 */
package com.prirenia.doctorassistant.interfaces;

public interface SessionRestoreCallback {
    void showRestoreSessionProgressDialog(boolean showProgressDialog);
    void sendRestoreSessionRequest(final int retryCount);
    void sessionRestoreSuccess();
    void sessionRestoreTimeout();
    void sessionRestoreRejected();
    void sessionRestoreError(final Exception e);
}
