/*
 * Binds the views of the case-list layout to fields of a CaseListActivity and sends clicks on
 * three buttons to its handler methods, using Butter Knife's lookup helpers. The constructor finds
 * each view by id under a source view, checks it against the field's widget type and stores it on
 * the target. The three clickable views are also kept here. unbind must follow construction and
 * may run only once: it clears the target's fields and detaches the click listeners.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class CaseListActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which is how a repeated unbind is detected.
   */
  private CaseListActivity target;

  /**
   * The clickable views are kept only so that unbind can remove the listeners attached to them.
   */
  private View btnSlideView;

  private View btnBackView;

  private View btnAddNewCaseView;

  @UiThread
  public CaseListActivity_ViewBinding(CaseListActivity target) {
    // Searches from the window's decor view, so every id below must be found somewhere in the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CaseListActivity_ViewBinding(final CaseListActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws, naming the field and method, if the id is absent. A layout missing
    // any of these ids therefore stops the binding here.
    view = Utils.findRequiredView(source, R.id.btn_slide, "field 'btnSlide' and method 'slideButtonPressed'");
    target.btnSlide = Utils.castView(view, R.id.btn_slide, "field 'btnSlide'", Button.class);
    btnSlideView = view;
    // The listener captures the final target, so it keeps the activity reachable until unbind
    // detaches it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.slideButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'backButtonPressed'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", Button.class);
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backButtonPressed();
      }
    });
    // Views without click handlers are found and type-checked in one step. A view that is not of
    // the declared class fails here.
    target.flContentContainer = Utils.findRequiredViewAsType(source, R.id.ll_content_container, "field 'flContentContainer'", LinearLayout.class);
    target.llPatientListEmptyForPatient = Utils.findRequiredViewAsType(source, R.id.ll_patient_list_empty_for_patient, "field 'llPatientListEmptyForPatient'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvToolbarTitle'", TextView.class);
    target.tvDisplayName = Utils.findRequiredViewAsType(source, R.id.displayName, "field 'tvDisplayName'", TextView.class);
    target.rvCases = Utils.findRequiredViewAsType(source, R.id.rv_cases, "field 'rvCases'", RecyclerView.class);
    target.tvPatientName = Utils.findRequiredViewAsType(source, R.id.tv_patient_name, "field 'tvPatientName'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_patient_desciption, "field 'tvDescription'", TextView.class);
    target.tvSyncMessage = Utils.findRequiredViewAsType(source, R.id.tv_sync_message, "field 'tvSyncMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_add_new_case, "field 'addNewCase' and method 'addNewCasePressed'");
    target.addNewCase = Utils.castView(view, R.id.btn_add_new_case, "field 'addNewCase'", Button.class);
    btnAddNewCaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addNewCasePressed();
      }
    });
    target.progressbarSync = Utils.findRequiredViewAsType(source, R.id.pb_sync, "field 'progressbarSync'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CaseListActivity target = this.target;
    // Nulling target before clearing makes a second unbind throw instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSlide = null;
    target.btnBack = null;
    target.flContentContainer = null;
    target.llPatientListEmptyForPatient = null;
    target.tvToolbarTitle = null;
    target.tvDisplayName = null;
    target.rvCases = null;
    target.tvPatientName = null;
    target.tvDescription = null;
    target.tvSyncMessage = null;
    target.addNewCase = null;
    target.progressbarSync = null;

    // Detaching each listener drops the activity reference it holds through the captured target.
    btnSlideView.setOnClickListener(null);
    btnSlideView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnAddNewCaseView.setOnClickListener(null);
    btnAddNewCaseView = null;
  }
}
