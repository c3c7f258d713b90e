/*
 * Connects CheckinHistoryActivity to its layout. The constructor finds the WebView and the back
 * button under a root view, stores the WebView in the activity's field and routes back-button
 * clicks to backButtonPressed. unbind reverses both steps.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class CheckinHistoryActivity_ViewBinding implements Unbinder {
  private CheckinHistoryActivity target;

  /**
   * Kept so unbind can detach the click listener from the back button.
   */
  private View view2131361851;

  @UiThread
  public CheckinHistoryActivity_ViewBinding(CheckinHistoryActivity target) {
    // With no root given, lookups start at the window's decor view, which holds the whole content
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CheckinHistoryActivity_ViewBinding(final CheckinHistoryActivity target, View source) {
    this.target = target;

    View view;
    target.wvCheckinHistory = Utils.findRequiredViewAsType(source, R.id.wv_checkin_history, "field 'wvCheckinHistory'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButtonPressed'");
    view2131361851 = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick.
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
    CheckinHistoryActivity target = this.target;
    // A second unbind throws, since the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvCheckinHistory = null;

    view2131361851.setOnClickListener(null);
    view2131361851 = null;
  }
}
