/*
 * Fills AgreementActivity's WebView, progress bar and sign button fields from the view tree, and
 * clears them on unbind. It attaches no listeners, so unbinding only nulls the three fields. A
 * second unbind throws because target is already null.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

/**
 * Agreement activity view binding
 */
public class AgreementActivity_ViewBinding implements Unbinder {
  private AgreementActivity target;

  @UiThread
  public AgreementActivity_ViewBinding(AgreementActivity target) {
    // The decor view is the root of the whole window, so every view in the activity's layout can
    // be found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgreementActivity_ViewBinding(AgreementActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is absent or the view has another type; the quoted
    // string names the field in that error.
    target.wvAgreement = Utils.findRequiredViewAsType(source, R.id.wv_agreement, "field 'wvAgreement'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_agreement, "field 'progressBar'", ProgressBar.class);
    target.btnAgreeAndSign = Utils.findRequiredViewAsType(source, R.id.btn_agree_and_sign, "field 'btnAgreeAndSign'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AgreementActivity target = this.target;
    // A null target means unbind already ran; the fields are nulled only on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvAgreement = null;
    target.progressBar = null;
    target.btnAgreeAndSign = null;
  }
}
