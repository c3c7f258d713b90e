/*
 * Applies the lost-session guard to FragmentActivity subclasses. When Utils reports no populated
 * session in onCreate, it logs out with the stored auth token, finishes the activity, raises the
 * flag read through isExitingToRestore and sends a StateLostError warning to Bugsnag. Because
 * finish() does not end onCreate, subclasses keep running after super returns and can use
 * isExitingToRestore to skip setup. Each onResume completes a pending state restore when this
 * activity's intent is the restore target.
 */
package com.prirenia.doctorassistant.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.errors.StateLostError;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.utils.Utils;

/**
 * Logs out and finishes the activity when the session state has been lost.
 */
public class BaseFragmentActivity extends FragmentActivity {

  private boolean exitingToRestore = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reset on each create so that only this creation's session check sets it.
    exitingToRestore = false;
    System.out.println("IN ON CREATE FOR BASE FRAGMENT");
    if (!Utils.isSessionPopulated()) {
      Utils.logOut(this, Utils.authToken, false, true);
      this.finish();

      this.exitingToRestore = true;
      Bugsnag.notify(new StateLostError("Lost state in " + this.getClass().getName()), Severity.WARNING);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Marks the restore complete once the target activity has reached resume.
    if (StateManager.getInstance().isStateRestore(getIntent())) {
      StateManager.getInstance().setStateRestoreComplete();
    }
  }

  protected boolean isExitingToRestore() {
    return exitingToRestore;
  }
}
