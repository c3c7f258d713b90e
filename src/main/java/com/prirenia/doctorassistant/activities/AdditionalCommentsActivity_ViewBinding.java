/*
 * Wires an AdditionalCommentsActivity's comment field, comment label and submit button into its
 * fields, and routes taps on the back button to backButtonPressed. The one-argument constructor
 * searches the window's decor view, so the whole layout is reachable. The two-argument constructor
 * keeps the back button so unbind can later detach its listener. unbind works once: it nulls
 * target, so a second call throws.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

/**
 * Additional Comments Activity view binding
 */
public class AdditionalCommentsActivity_ViewBinding implements Unbinder {
  private AdditionalCommentsActivity target;

  /**
   * Held only so unbind can remove the click listener, because the activity has no field for this
   * button.
   */
  private View btnBack;

  @UiThread
  public AdditionalCommentsActivity_ViewBinding(AdditionalCommentsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AdditionalCommentsActivity_ViewBinding(final AdditionalCommentsActivity target,
      View source) {
    this.target = target;

    View view;
    target.etComments = Utils.findRequiredViewAsType(source, R.id.et_comments, "field 'etComments'", EditText.class);
    target.tvComments = Utils.findRequiredViewAsType(source, R.id.tv_comments, "field 'tvComments'", TextView.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btnSubmit, "field 'btnSubmit'", Button.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButtonPressed'");
    btnBack = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not run
    // backButtonPressed twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backButtonPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdditionalCommentsActivity target = this.target;
    // target serves as the bound flag; it is nulled just below, so calling unbind a second time
    // fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etComments = null;
    target.tvComments = null;
    target.btnSubmit = null;

    // Clearing the listener drops the anonymous class's captured reference to the activity.
    btnBack.setOnClickListener(null);
    btnBack = null;
  }
}
