/*
 * Base checkin error: besides its message, it copies every entry of the checkin's data map into
 * Bugsnag's Checkin tab, key for key.
 */
package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.model.Checkin;

import java.io.Serializable;
import java.util.HashMap;

public class CheckinException extends RuntimeException {
  private Checkin mCheckin;
  private final String BUGSNAG_TAB = "Checkin";

  public CheckinException(String msg, Checkin checkin) {
    super(msg);
    mCheckin = checkin;
    // Gather checkin data and add it to the Bugsnag report
    HashMap<String, Serializable> data = mCheckin.getData();
    // A null checkin throws NullPointerException at the getData call before any entry is added.
    for (String key : data.keySet()) {
      Bugsnag.addToTab(BUGSNAG_TAB, key, data.get(key));
    }
  }
}
