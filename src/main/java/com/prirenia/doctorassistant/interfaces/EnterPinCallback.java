/*
 * Callback for the outcome of PIN entry: correct PIN, wrong PIN, or a forgotten-PIN request.
 */
package com.prirenia.doctorassistant.interfaces;

public interface EnterPinCallback {
    void pinSuccessfullyEntered();
    void wrongPinEntered();
    void forgotPinPressed();
}
