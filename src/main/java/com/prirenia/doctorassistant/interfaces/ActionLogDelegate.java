/*
 * Single-method callback through which an action, its view and a reference are passed on for
 * logging.
 */
package com.prirenia.doctorassistant.interfaces;

public interface ActionLogDelegate {
    public void logAction(String action, String view, String reference);
}
