package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.utils.Utils;

public class UserNullifiedException extends RuntimeException {

  static final String BUGSNAG_TAB = "STATE LOST INFO";

  public static void bugsnagStateData() {
  }

  /**
   * Shares the "STATE LOST INFO" tab with StateLostError, though it is not a subclass of it.
   */
  public UserNullifiedException(String s) {
    super(s);
    // Only report whether the token is present, never its value
    Bugsnag.addToTab(BUGSNAG_TAB, "Utils.authToken", Utils.authToken == null ? "null" : "set");
  }
}
