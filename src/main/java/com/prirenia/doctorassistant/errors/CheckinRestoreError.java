/*
 * Error for a checkin that failed to restore. Like CheckinException, it copies the checkin's data
 * map into Bugsnag, but under its own tab and with a fixed message.
 */
package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.model.Checkin;

import java.io.Serializable;
import java.util.HashMap;

public class CheckinRestoreError extends RuntimeException {
  private Checkin mCheckin;
  private final String BUGSNAG_TAB = "Checkin Restore Error";

  public CheckinRestoreError(Checkin checkin) {
    super("Error restoring checkin");
    mCheckin = checkin;
    // Gather checkin data and add it to the Bugsnag report
    HashMap<String, Serializable> data = mCheckin.getData();
    for (String key : data.keySet()) {
      Bugsnag.addToTab(BUGSNAG_TAB, key, data.get(key));
    }
  }
}
