package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.utils.Utils;

public class StateLostError extends RuntimeException {

  static final String BUGSNAG_TAB = "STATE LOST INFO";

  public static void bugsnagStateData() {
  }

  /**
   * Base for lost-state errors; each construction writes token presence to the shared "STATE LOST
   * INFO" tab.
   */
  public StateLostError(String s) {
    super(s);
    // Only report whether the token is present, never its value
    Bugsnag.addToTab(BUGSNAG_TAB, "Utils.authToken", Utils.authToken == null ? "null" : "set");
  }
}
