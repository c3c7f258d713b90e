/*
 * Single no-argument callback hook, invoked through dropTableListener, carrying no data.
 */
package com.prirenia.doctorassistant.interfaces;

public interface ErrorCallBack {
    public void dropTableListener();
}
