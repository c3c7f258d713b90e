/*
 * ButterKnife binder that copies eleven views from the PatientListActivity layout into the
 * activity's fields and clears them again on unbind. No click handlers are bound, so unbind only
 * sets fields to null.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.prirenia.doctorassistant.R;

import eu.davidea.fastscroller.FastScroller;

public class PatientListActivity_ViewBinding implements Unbinder {
  private PatientListActivity target;

  /**
   * Uses the window's decor view as the lookup root, so every id must be present in the activity's
   * content view.
   */
  @UiThread
  public PatientListActivity_ViewBinding(PatientListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PatientListActivity_ViewBinding(PatientListActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing, naming the field in the message. The AsType variant
    // also casts to the given class, while mDummySearchBox, listProgressIndicator and
    // patientListEmptyForPatient are bound as plain View.
    target.mProgressBarSearching = Utils.findRequiredViewAsType(source, R.id.pb_searching, "field 'mProgressBarSearching'", ProgressBar.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.floating_search_view, "field 'mSearchView'", FloatingSearchView.class);
    target.mDummySearchBox = Utils.findRequiredView(source, R.id.dummy_search_box, "field 'mDummySearchBox'");
    target.mFastScroller = Utils.findRequiredViewAsType(source, R.id.fast_scroller, "field 'mFastScroller'", FastScroller.class);
    target.listProgressIndicator = Utils.findRequiredView(source, R.id.ll_patient_list_loading, "field 'listProgressIndicator'");
    target.patientListEmptyForPatient = Utils.findRequiredView(source, R.id.ll_patient_list_empty_for_patient, "field 'patientListEmptyForPatient'");
    target.tvPatientCount = Utils.findRequiredViewAsType(source, R.id.tv_patient_count, "field 'tvPatientCount'", TextView.class);
    target.listProgressIndicatorText = Utils.findRequiredViewAsType(source, R.id.tv_patient_list_loading, "field 'listProgressIndicatorText'", TextView.class);
    target.tvSyncMessage = Utils.findRequiredViewAsType(source, R.id.tv_sync_message, "field 'tvSyncMessage'", TextView.class);
    target.rvPatients = Utils.findRequiredViewAsType(source, R.id.rv_patients, "field 'rvPatients'", RecyclerView.class);
    target.progressbarSync = Utils.findRequiredViewAsType(source, R.id.pb_sync, "field 'progressbarSync'", ProgressBar.class);
  }

  /**
   * target is cleared before the fields are, so a second call throws "Bindings already cleared."
   */
  @Override
  @CallSuper
  public void unbind() {
    PatientListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Activity code that runs after unbind sees these fields as null and must not use them.
    target.mProgressBarSearching = null;
    target.mSearchView = null;
    target.mDummySearchBox = null;
    target.mFastScroller = null;
    target.listProgressIndicator = null;
    target.patientListEmptyForPatient = null;
    target.tvPatientCount = null;
    target.listProgressIndicatorText = null;
    target.tvSyncMessage = null;
    target.rvPatients = null;
    target.progressbarSync = null;
  }
}
