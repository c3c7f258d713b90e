/*
 * Error raised when a sync deletes the active case. It puts the case id and the deleted ids into a
 * Bugsnag tab and carries no message.
 */
package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.List;

public class ActiveCaseDeletedBySyncError extends RuntimeException {
  private static final String BUGSNAG_TAB = "Delete Case";

  public ActiveCaseDeletedBySyncError(Long caseId, List<Long> deleteCaseIds) {
    Bugsnag.addToTab(BUGSNAG_TAB, "case_id", caseId);
    Bugsnag.addToTab(BUGSNAG_TAB, "delete_case_ids", Utils.objectToString(deleteCaseIds));
  }
}
