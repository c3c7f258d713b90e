/*
 * Callback passing an updated alert time, as a string, to its listener.
 */
package com.prirenia.doctorassistant.interfaces;

public interface UpdateAlertTimeCallback {
    void alertTimeUpdated(String alertTime);
}
