/*
 * Wires HomeActivity's login form. The constructor finds the email and password fields, the login
 * button and the forgot-password image button, and stores all four in the activity. Clicks on the
 * two buttons go to loginClick and forgotPasswordClick, each with the clicked view. unbind nulls
 * the four fields and removes both listeners, and a second call throws.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Login button, kept so unbind can detach its listener.
   */
  private View view2131361861;

  /**
   * Forgot-password button, kept for the same reason.
   */
  private View view2131362029;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    // Found once as a plain view, then cast to Button for the field; a view of another type makes
    // castView throw.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'loginClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    view2131361861 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // These handlers receive the clicked view as an argument, unlike the back-button handlers
        // in the other bindings.
        target.loginClick(p0);
      }
    });
    // Same pattern as the login button, cast to ImageButton instead.
    view = Utils.findRequiredView(source, R.id.ib_forgot_password, "field 'ibForgotPassword' and method 'forgotPasswordClick'");
    target.ibForgotPassword = Utils.castView(view, R.id.ib_forgot_password, "field 'ibForgotPassword'", ImageButton.class);
    view2131362029 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgotPasswordClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first marks the binding as released, so any later unbind hits the check
    // above.
    this.target = null;

    target.etEmail = null;
    target.etPassword = null;
    target.btnLogin = null;
    target.ibForgotPassword = null;

    view2131361861.setOnClickListener(null);
    view2131361861 = null;
    view2131362029.setOnClickListener(null);
    view2131362029 = null;
  }
}
