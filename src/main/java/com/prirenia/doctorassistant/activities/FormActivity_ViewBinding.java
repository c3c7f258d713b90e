/*
 * Wires FormActivity to its layout. It looks up the title text, the pager, the field container and
 * the submit button under a root view and stores them in the activity's fields. It sends submit
 * clicks to submitPressed and back clicks to backButtonPressed. unbind nulls those fields and
 * removes both listeners, and it may run only once.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.HealoViewPager;
import com.prirenia.doctorassistant.R;

public class FormActivity_ViewBinding implements Unbinder {
  private FormActivity target;

  /**
   * Submit button, held so unbind can remove its listener.
   */
  private View view2131361870;

  /**
   * Back button, held for the same reason; it is not stored on the activity.
   */
  private View view2131361851;

  @UiThread
  public FormActivity_ViewBinding(FormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FormActivity_ViewBinding(final FormActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws with the quoted field name when the id is absent or the view
    // has another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", HealoViewPager.class);
    target.llFieldContainer = Utils.findRequiredViewAsType(source, R.id.ll_field_container, "field 'llFieldContainer'", LinearLayout.class);
    // The submit button is both a field and a click target, so it is found once, cast to Button
    // for the field and reused for the listener.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'submitPressed'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    view2131361870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButtonPressed'");
    view2131361851 = view;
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
    FormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.viewpager = null;
    target.llFieldContainer = null;
    target.btnSubmit = null;

    // Listeners are cleared before the references are dropped, so the views stop calling into the
    // old activity.
    view2131361870.setOnClickListener(null);
    view2131361870 = null;
    view2131361851.setOnClickListener(null);
    view2131361851 = null;
  }
}
