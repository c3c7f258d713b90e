/*
 * Binds the case-notes layout's list, message field and send button to fields of a
 * CaseNotesActivity, and sends back-button clicks to backButtonPressed. The back button gets no
 * field on the target because it is looked up only for its listener. unbind clears the three
 * fields and that listener, and it throws if called twice.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class CaseNotesActivity_ViewBinding implements Unbinder {
  private CaseNotesActivity target;

  private View btnBackView;

  @UiThread
  public CaseNotesActivity_ViewBinding(CaseNotesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CaseNotesActivity_ViewBinding(final CaseNotesActivity target, View source) {
    this.target = target;

    View view;
    target.lvCaseNotes = Utils.findRequiredViewAsType(source, R.id.lv_case_notes, "field 'lvCaseNotes'", ListView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'etMessage'", EditText.class);
    target.ibSend = Utils.findRequiredViewAsType(source, R.id.ib_send, "field 'ibSend'", ImageButton.class);
    // Only the click handler needs this view, so the error text names just the method. The view is
    // kept so that unbind can detach the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButtonPressed'");
    btnBackView = view;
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
    CaseNotesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvCaseNotes = null;
    target.etMessage = null;
    target.ibSend = null;

    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
