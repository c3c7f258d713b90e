/*
 * Callback for background work: it receives a string result with status, action and bundle, or a
 * bitmap result with status and action, and it also receives progress updates by type.
 */
package com.prirenia.doctorassistant.interfaces;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface AsyncResponse {
    public void processAsyncResponse(String response, int status, String action, Bundle bundle);
    public void processImageAsyncResponse(Bitmap response, int status, String action);
    public void progressUpdate(int type, String action);
}
