/*
 * Connects SessionRestoreFragment's pbRestore field to the ProgressBar with id pb_restore and
 * fails if that view is missing. unbind clears both the field and the stored target.
 */
package com.prirenia.doctorassistant.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class SessionRestoreFragment_ViewBinding implements Unbinder {
  private SessionRestoreFragment target;

  @UiThread
  public SessionRestoreFragment_ViewBinding(SessionRestoreFragment target, View source) {
    this.target = target;

    target.pbRestore = Utils.findRequiredViewAsType(source, R.id.pb_restore, "field 'pbRestore'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SessionRestoreFragment target = this.target;
    // Because the target is set to null below, calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pbRestore = null;
  }
}
