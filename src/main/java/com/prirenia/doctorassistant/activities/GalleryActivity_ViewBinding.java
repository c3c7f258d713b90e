/*
 * Wires GalleryActivity to its layout. The constructor finds the photo grid and the timelapse
 * button under a root view, stores them in the activity and sends back-button clicks to
 * backButtonPressed. unbind clears those fields and the listener, and it throws if called a second
 * time.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class GalleryActivity_ViewBinding implements Unbinder {
  private GalleryActivity target;

  /**
   * Back-button reference, kept only so unbind can remove its click listener.
   */
  private View view2131361851;

  @UiThread
  public GalleryActivity_ViewBinding(GalleryActivity target) {
    // Without an explicit root, views are looked up from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GalleryActivity_ViewBinding(final GalleryActivity target, View source) {
    this.target = target;

    View view;
    target.rvGallery = Utils.findRequiredViewAsType(source, R.id.rv_gallery, "field 'rvGallery'", RecyclerView.class);
    target.btnPlayTimelapse = Utils.findRequiredViewAsType(source, R.id.btn_play_timelapse, "field 'btnPlayTimelapse'", Button.class);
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
    GalleryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvGallery = null;
    target.btnPlayTimelapse = null;

    // Removing the listener stops the button from calling into the released activity.
    view2131361851.setOnClickListener(null);
    view2131361851 = null;
  }
}
