/*
 * Connects DialogEnterPin's views and click handlers to its window content. The constructor looks
 * up btn_submit, et_pin and btn_forgot_pin, stores them in the dialog's fields, and sends clicks
 * to submitClick and forgotPinClick through DebouncingOnClickListener. The two view fields keep
 * the clicked views so that unbind can remove their listeners. unbind can run once, and it clears
 * every reference.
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

public class DialogEnterPin_ViewBinding implements Unbinder {
  private DialogEnterPin target;

  private View view2131361870;

  private View view2131361860;

  @UiThread
  public DialogEnterPin_ViewBinding(DialogEnterPin target) {
    // Uses the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogEnterPin_ViewBinding(final DialogEnterPin target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this ID, and its message names the field and
    // method.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'submitClick'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    view2131361870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitClick();
      }
    });
    target.etPin = Utils.findRequiredViewAsType(source, R.id.et_pin, "field 'etPin'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_forgot_pin, "method 'forgotPinClick'");
    view2131361860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgotPinClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogEnterPin target = this.target;
    // A second unbind throws instead of working on views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSubmit = null;
    target.etPin = null;

    view2131361870.setOnClickListener(null);
    view2131361870 = null;
    view2131361860.setOnClickListener(null);
    view2131361860 = null;
  }
}
