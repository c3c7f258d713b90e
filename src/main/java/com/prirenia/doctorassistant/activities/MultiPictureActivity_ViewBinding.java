/*
 * ButterKnife binder for MultiPictureActivity. The constructor finds the preview container and
 * wires the capture button to capturePressed, and unbind undoes both.
 */
package com.prirenia.doctorassistant.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirenia.doctorassistant.R;

public class MultiPictureActivity_ViewBinding implements Unbinder {
  private MultiPictureActivity target;

  private View btnCaptureView;

  @UiThread
  public MultiPictureActivity_ViewBinding(MultiPictureActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The required-view lookups throw, naming the field or method, if the layout lacks the id. The
   * debouncing listener drops clicks that arrive in quick succession.
   */
  @UiThread
  public MultiPictureActivity_ViewBinding(final MultiPictureActivity target, View source) {
    this.target = target;

    View view;
    target.previewContainer = Utils.findRequiredViewAsType(source, R.id.camera_preview, "field 'previewContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_capture, "method 'capturePressed'");
    btnCaptureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.capturePressed();
      }
    });
  }

  /**
   * target is cleared first, so a second call throws. Removing the click listener stops the kept
   * button reference from calling back into the activity.
   */
  @Override
  @CallSuper
  public void unbind() {
    MultiPictureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewContainer = null;

    btnCaptureView.setOnClickListener(null);
    btnCaptureView = null;
  }
}
