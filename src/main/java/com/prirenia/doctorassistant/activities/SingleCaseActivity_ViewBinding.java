/*
 * Connects SingleCaseActivity's view fields and click handlers to the views under a root view, and
 * disconnects them again. The constructor looks up each required view by id and stores it, cast to
 * the declared widget type, in the matching activity field. For each clickable view it keeps its
 * own reference and attaches a DebouncingOnClickListener that calls an activity method. unbind
 * nulls the activity fields, removes every listener it attached and clears its own references. It
 * may run only once per instance, and a second call throws IllegalStateException.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class SingleCaseActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled in. unbind sets it to null, and that null is how a
   * repeated unbind is detected.
   */
  private SingleCaseActivity target;

  /**
   * Each of these view fields keeps a clicked view so unbind can remove its listener. Some of
   * these views, such as ll_gallery or ll_notes, have no matching activity field.
   */
  private View view2131362028;

  private View view2131362030;

  private View view2131361867;

  private View view2131361851;

  private View view2131362090;

  private View view2131362098;

  private View view2131362095;

  private View view2131362032;

  private View view2131362382;

  private View view2131362383;

  private View view2131362031;

  @UiThread
  public SingleCaseActivity_ViewBinding(SingleCaseActivity target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // in the window when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SingleCaseActivity_ViewBinding(final SingleCaseActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method that need this view and is used in the
    // error if the id is absent from the root.
    view = Utils.findRequiredView(source, R.id.ib_close_menu, "field 'ibCloseMenu' and method 'closeMenuPressed'");
    target.ibCloseMenu = Utils.castView(view, R.id.ib_close_menu, "field 'ibCloseMenu'", ImageButton.class);
    view2131362028 = view;
    // The debouncing listener drops a click that arrives while an earlier one is still pending, so
    // a quick double tap calls closeMenuPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeMenuPressed();
      }
    });
    // closeCasePressed is reached from two views: this image button and tv_menu_close_case further
    // down.
    view = Utils.findRequiredView(source, R.id.ib_menu_close_case, "field 'ibMenuCloseCase' and method 'closeCasePressed'");
    target.ibMenuCloseCase = Utils.castView(view, R.id.ib_menu_close_case, "field 'ibMenuCloseCase'", ImageButton.class);
    view2131362030 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeCasePressed();
      }
    });
    // These views are bound as fields only, with no listener, so unbind only has to null their
    // fields.
    target.llEditCase = Utils.findRequiredViewAsType(source, R.id.ll_edit_case, "field 'llEditCase'", LinearLayout.class);
    target.llCloseCase = Utils.findRequiredViewAsType(source, R.id.ll_close_case, "field 'llCloseCase'", LinearLayout.class);
    target.viewMessage = Utils.findRequiredView(source, R.id.viewMessage, "field 'viewMessage'");
    view = Utils.findRequiredView(source, R.id.btn_slide, "field 'btnSlide' and method 'slideButtonPressed'");
    target.btnSlide = Utils.castView(view, R.id.btn_slide, "field 'btnSlide'", Button.class);
    view2131361867 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.slideButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'backButtonPressed'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", Button.class);
    view2131361851 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backButtonPressed();
      }
    });
    // The view with id title becomes tvToolbarTitle, while tv_title becomes tvTitle; the two are
    // separate views.
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvToolbarTitle'", TextView.class);
    target.flMenu = Utils.findRequiredViewAsType(source, R.id.fl_menu, "field 'flMenu'", FrameLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubTitle'", TextView.class);
    target.tvDaysSinceProcedure = Utils.findRequiredViewAsType(source, R.id.tv_days_since_procedure, "field 'tvDaysSinceProcedure'", TextView.class);
    target.tvCaseStatus = Utils.findRequiredViewAsType(source, R.id.tv_case_status, "field 'tvCaseStatus'", TextView.class);
    target.textViewLoading = Utils.findRequiredViewAsType(source, R.id.textViewLoading, "field 'textViewLoading'", TextView.class);
    target.btnStartVisit = Utils.findRequiredViewAsType(source, R.id.buttonStartVisit, "field 'btnStartVisit'", Button.class);
    // The history row is both a field and a click target, so it is cast to LinearLayout and also
    // kept for listener removal.
    view = Utils.findRequiredView(source, R.id.ll_checkin_history, "field 'llHistory' and method 'historyButtonPressed'");
    target.llHistory = Utils.castView(view, R.id.ll_checkin_history, "field 'llHistory'", LinearLayout.class);
    view2131362090 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.historyButtonPressed();
      }
    });
    target.tvUnreadCaseNoteCount = Utils.findRequiredViewAsType(source, R.id.tv_unread_case_note_count, "field 'tvUnreadCaseNoteCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ib_open_menu, "field 'ibOpenMenu' and method 'openMenuPressed'");
    target.ibOpenMenu = Utils.castView(view, R.id.ib_open_menu, "field 'ibOpenMenu'", ImageButton.class);
    view2131362032 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openMenuPressed();
      }
    });
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loadingLayout, "field 'loadingLayout'", RelativeLayout.class);
    target.tvCountSyncCheckin = Utils.findRequiredViewAsType(source, R.id.tv_count_sync_checkin, "field 'tvCountSyncCheckin'", TextView.class);
    target.progressbarSync = Utils.findRequiredViewAsType(source, R.id.pb_sync, "field 'progressbarSync'", ProgressBar.class);
    target.ivBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'ivBackground'", ImageView.class);
    // The gallery row is looked up for its click only, so no activity field is set for it.
    view = Utils.findRequiredView(source, R.id.ll_gallery, "method 'galleryButtonPressed'");
    view2131362095 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.galleryButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_notes, "method 'notesButtonPressed'");
    view2131362098 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.notesButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_menu_close_case, "method 'closeCasePressed'");
    view2131362382 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeCasePressed();
      }
    });
    // editCasePressed also has two sources: this text view and ib_menu_edit_case below it.
    view = Utils.findRequiredView(source, R.id.tv_menu_edit_case, "method 'editCasePressed'");
    view2131362383 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editCasePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_menu_edit_case, "method 'editCasePressed'");
    view2131362031 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editCasePressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the field is nulled before the clearing starts, so a
    // second call fails at the check.
    SingleCaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity fields drops its references to views that belong to the old layout.
    target.ibCloseMenu = null;
    target.ibMenuCloseCase = null;
    target.llEditCase = null;
    target.llCloseCase = null;
    target.viewMessage = null;
    target.btnSlide = null;
    target.btnBack = null;
    target.tvToolbarTitle = null;
    target.flMenu = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.tvDaysSinceProcedure = null;
    target.tvCaseStatus = null;
    target.textViewLoading = null;
    target.btnStartVisit = null;
    target.llHistory = null;
    target.tvUnreadCaseNoteCount = null;
    target.ibOpenMenu = null;
    target.loadingLayout = null;
    target.tvCountSyncCheckin = null;
    target.progressbarSync = null;
    target.ivBackground = null;

    // Removing each listener stops the views from calling back into the activity once bindings are
    // cleared.
    view2131362028.setOnClickListener(null);
    view2131362028 = null;
    view2131362030.setOnClickListener(null);
    view2131362030 = null;
    view2131361867.setOnClickListener(null);
    view2131361867 = null;
    view2131361851.setOnClickListener(null);
    view2131361851 = null;
    view2131362090.setOnClickListener(null);
    view2131362090 = null;
    view2131362032.setOnClickListener(null);
    view2131362032 = null;
    view2131362095.setOnClickListener(null);
    view2131362095 = null;
    view2131362098.setOnClickListener(null);
    view2131362098 = null;
    view2131362382.setOnClickListener(null);
    view2131362382 = null;
    view2131362383.setOnClickListener(null);
    view2131362383 = null;
    view2131362031.setOnClickListener(null);
    view2131362031 = null;
  }
}
