/*
 * Checkin error with a fixed message; all reporting of the checkin's data happens in
 * CheckinException.
 */
package com.prirenia.doctorassistant.errors;

import com.prirenia.doctorassistant.model.Checkin;

public class CheckinMissingSyncTokenFixedException extends CheckinException {
  public CheckinMissingSyncTokenFixedException(Checkin checkin) {
    super("Fixing checkin with missing sync token", checkin);
  }
}
