/*
 * Binds SettingsActivity's annotated fields and click methods to its layout for Butter Knife. The
 * constructor finds each view in the source view, assigns it to the activity's field, and sets
 * debounced click listeners on the change-PIN and back buttons that call changePinClick and
 * backButtonPressed. unbind reverses this: it nulls the fields and removes both listeners. It
 * throws if called a second time, so each binding is released once.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  /**
   * Kept only so unbind can remove the change-PIN button's listener.
   */
  private View view2131361855;

  /**
   * Kept for the back button, which has a click method but no field, so unbind can remove its
   * listener.
   */
  private View view2131361851;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Binds against the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is missing or the view has another type, and the
    // message names the field.
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTextView'", TextView.class);
    target.emailTextView = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'emailTextView'", TextView.class);
    target.alertTimeEditText = Utils.findRequiredViewAsType(source, R.id.et_alert_time, "field 'alertTimeEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'passwordEditText'", EditText.class);
    target.confirmPasswordEditText = Utils.findRequiredViewAsType(source, R.id.et_confirm_password, "field 'confirmPasswordEditText'", EditText.class);
    target.textViewChangeAlertTime = Utils.findRequiredViewAsType(source, R.id.tv_change_alert_time, "field 'textViewChangeAlertTime'", TextView.class);
    target.textViewChangePassword = Utils.findRequiredViewAsType(source, R.id.tv_change_password, "field 'textViewChangePassword'", TextView.class);
    target.llChangePin = Utils.findRequiredViewAsType(source, R.id.ll_change_pin, "field 'llChangePin'", LinearLayout.class);
    target.etNewPin = Utils.findRequiredViewAsType(source, R.id.et_new_pin, "field 'etNewPin'", EditText.class);
    // One lookup serves both the btnChangePin field and the changePinClick listener.
    view = Utils.findRequiredView(source, R.id.btn_change_pin, "field 'btnChangePin' and method 'changePinClick'");
    target.btnChangePin = Utils.castView(view, R.id.btn_change_pin, "field 'btnChangePin'", Button.class);
    view2131361855 = view;
    // The debouncing listener ignores repeat clicks that come in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePinClick();
      }
    });
    // The back button is found only to attach backButtonPressed; no field keeps it.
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
    SettingsActivity target = this.target;
    // The target reference doubles as the bound flag, so a second unbind fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameTextView = null;
    target.emailTextView = null;
    target.alertTimeEditText = null;
    target.passwordEditText = null;
    target.confirmPasswordEditText = null;
    target.textViewChangeAlertTime = null;
    target.textViewChangePassword = null;
    target.llChangePin = null;
    target.etNewPin = null;
    target.btnChangePin = null;

    view2131361855.setOnClickListener(null);
    view2131361855 = null;
    view2131361851.setOnClickListener(null);
    view2131361851 = null;
  }
}
