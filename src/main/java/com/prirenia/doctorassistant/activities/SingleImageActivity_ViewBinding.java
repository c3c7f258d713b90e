/*
 * Connects SingleImageActivity's title field and its two toolbar image buttons, and routes clicks
 * on those buttons and on btn_back to the activity's handler methods. Each clicked view is kept so
 * unbind can remove its listener, and unbind also nulls the activity's fields. A second unbind on
 * the same instance throws IllegalStateException.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class SingleImageActivity_ViewBinding implements Unbinder {
  private SingleImageActivity target;

  /**
   * Clicked views are held here so unbind can detach their listeners; btn_back has no activity
   * field.
   */
  private View view2131362062;

  private View view2131362063;

  private View view2131361851;

  @UiThread
  public SingleImageActivity_ViewBinding(SingleImageActivity target) {
    // Searches from the window's decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SingleImageActivity_ViewBinding(final SingleImageActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_show_annotations, "field 'ivShowAnnotations' and method 'showAnnotationsPressed'");
    target.ivShowAnnotations = Utils.castView(view, R.id.iv_show_annotations, "field 'ivShowAnnotations'", AppCompatImageView.class);
    view2131362062 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAnnotationsPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_show_supporting_media, "field 'ivShowSupportingMedia' and method 'showSupportingMediaPressed'");
    target.ivShowSupportingMedia = Utils.castView(view, R.id.iv_show_supporting_media, "field 'ivShowSupportingMedia'", AppCompatImageView.class);
    view2131362063 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSupportingMediaPressed();
      }
    });
    // btn_back is bound for its click only, and each click goes to backButtonPressed.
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
    SingleImageActivity target = this.target;
    // The target is nulled right after this check, which makes any later unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.ivShowAnnotations = null;
    target.ivShowSupportingMedia = null;

    // Removing the listeners stops these views from calling back into the activity once unbound.
    view2131362062.setOnClickListener(null);
    view2131362062 = null;
    view2131362063.setOnClickListener(null);
    view2131362063 = null;
    view2131361851.setOnClickListener(null);
    view2131361851 = null;
  }
}
