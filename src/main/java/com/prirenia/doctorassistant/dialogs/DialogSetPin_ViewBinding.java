/*
 * Connects a DialogSetPin to its views. The constructor looks up the submit button, the PIN field
 * and the cancel button, stores the button and field on the target, and routes the two buttons'
 * clicks to submitClick and cancelClick. unbind reverses this and may be called only once.
 */
package com.prirenia.doctorassistant.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class DialogSetPin_ViewBinding implements Unbinder {
  private DialogSetPin target;

  private View view2131361870;

  private View view2131361852;

  @UiThread
  public DialogSetPin_ViewBinding(DialogSetPin target) {
    // Uses the dialog window's decor view as the search root, so the dialog's content must already
    // be in place when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogSetPin_ViewBinding(final DialogSetPin target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'submitClick'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    view2131361870 = view;
    // The debouncing listener drops a click that comes right after another, so a double tap calls
    // submitClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitClick();
      }
    });
    target.etPin = Utils.findRequiredViewAsType(source, R.id.et_pin, "field 'etPin'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'cancelClick'");
    view2131361852 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogSetPin target = this.target;
    // A second call fails here, before the already nulled view fields are touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSubmit = null;
    target.etPin = null;

    view2131361870.setOnClickListener(null);
    view2131361870 = null;
    view2131361852.setOnClickListener(null);
    view2131361852 = null;
  }
}
