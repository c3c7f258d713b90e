/*
 * Error without a message that puts the photo file's name, path and full string form into
 * Bugsnag's Photo Validation tab.
 */
package com.prirenia.doctorassistant.errors;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.utils.Utils;

public class PhotoFileMaxValidationFailuresError extends RuntimeException {
  private static final String BUGSNAG_TAB = "Photo Validation";

  public PhotoFileMaxValidationFailuresError(PhotoFile photoFile) {
    // Each key is the literal expression that produced its value.
    Bugsnag.addToTab(BUGSNAG_TAB, "photoFile.getName()", photoFile.getName());
    Bugsnag.addToTab(BUGSNAG_TAB, "photoFile.getPath()", photoFile.getPath());
    Bugsnag.addToTab(BUGSNAG_TAB, "photoFile", Utils.objectToString(photoFile));
  }
}
