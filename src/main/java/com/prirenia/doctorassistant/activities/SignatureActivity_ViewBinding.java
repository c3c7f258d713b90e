/*
 * Binds SignatureActivity's annotated fields and click methods to its layout for Butter Knife. The
 * constructor finds the pad, the two buttons and the description text, and sets debounced
 * listeners that call clearButtonPressed and doneButtonPressed. unbind nulls the fields, removes
 * both listeners and throws on a second call.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.prirenia.doctorassistant.R;

public class SignatureActivity_ViewBinding implements Unbinder {
  private SignatureActivity target;

  /**
   * Kept so unbind can remove the Clear button's listener.
   */
  private View view2131361856;

  /**
   * Kept so unbind can remove the Done button's listener.
   */
  private View view2131361859;

  @UiThread
  public SignatureActivity_ViewBinding(SignatureActivity target) {
    // Uses the window's decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignatureActivity_ViewBinding(final SignatureActivity target, View source) {
    this.target = target;

    View view;
    target.signaturePad = Utils.findRequiredViewAsType(source, R.id.signaturePad, "field 'signaturePad'", SignaturePad.class);
    // One lookup fills the btnClear field and attaches clearButtonPressed.
    view = Utils.findRequiredView(source, R.id.btn_clear, "field 'btnClear' and method 'clearButtonPressed'");
    target.btnClear = Utils.castView(view, R.id.btn_clear, "field 'btnClear'", Button.class);
    view2131361856 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearButtonPressed();
      }
    });
    // The btn_done view is bound to the field btnSave and triggers doneButtonPressed.
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'btnSave' and method 'doneButtonPressed'");
    target.btnSave = Utils.castView(view, R.id.btn_done, "field 'btnSave'", Button.class);
    view2131361859 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doneButtonPressed();
      }
    });
    // A required lookup throws, naming the field, if the description view is missing or has
    // another type.
    target.tvSignaturePadDescription = Utils.findRequiredViewAsType(source, R.id.tv_signature_pad_description, "field 'tvSignaturePadDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureActivity target = this.target;
    // The nulled target marks an already released binding, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signaturePad = null;
    target.btnClear = null;
    target.btnSave = null;
    target.tvSignaturePadDescription = null;

    view2131361856.setOnClickListener(null);
    view2131361856 = null;
    view2131361859.setOnClickListener(null);
    view2131361859 = null;
  }
}
