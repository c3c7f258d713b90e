/*
 * Binds PhotoActivity's button and text fields to the views with matching ids under a root view,
 * and wires the back button to backButtonPressed. unbind undoes both: it clears every field and
 * removes the click listener. One call to unbind is allowed per binding.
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

import com.prirenia.doctorassistant.R;

/**
 * Photo activity view binding: the photo buttons, the photo tips and the back button.
 */
public class PhotoActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; set to null by unbind, which is how a second unbind is detected.
   */
  private PhotoActivity target;

  /**
   * Only the back button gets a listener, so it is the one view kept here, letting unbind remove
   * that listener later.
   */
  private View btnBack;

  @UiThread
  public PhotoActivity_ViewBinding(PhotoActivity target) {
    // The window's decor view is used as the search root, so every view in the activity's layout
    // can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoActivity_ViewBinding(final PhotoActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view is of another class; the quoted text
    // names the field in that error message.
    target.btnSmartPhoto = Utils.findRequiredViewAsType(source, R.id.btn_smart_photo, "field 'btnSmartPhoto'", Button.class);
    target.btnTakePhoto = Utils.findRequiredViewAsType(source, R.id.btn_take_photo, "field 'btnTakePhoto'", Button.class);
    target.tvSkip = Utils.findRequiredViewAsType(source, R.id.tv_skip, "field 'tvSkip'", TextView.class);
    target.tvItsTime = Utils.findRequiredViewAsType(source, R.id.tv_its_time, "field 'tvItsTime'", TextView.class);
    target.tvPhotoTips = Utils.findRequiredViewAsType(source, R.id.tv_photo_tips, "field 'tvPhotoTips'", TextView.class);
    target.tvBackground = Utils.findRequiredViewAsType(source, R.id.tv_background, "field 'tvBackground'", TextView.class);
    target.tvBackgroundInstructions = Utils.findRequiredViewAsType(source, R.id.tv_background_instructions, "field 'tvBackgroundInstructions'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tvDistance'", TextView.class);
    target.tvDistanceInstructions = Utils.findRequiredViewAsType(source, R.id.tv_distance_instructions, "field 'tvDistanceInstructions'", TextView.class);
    target.tvOrientation = Utils.findRequiredViewAsType(source, R.id.tv_orientation, "field 'tvOrientation'", TextView.class);
    target.tvOrientationInstructions = Utils.findRequiredViewAsType(source, R.id.tv_orientation_instructions, "field 'tvOrientationInstructions'", TextView.class);
    target.tvLighting = Utils.findRequiredViewAsType(source, R.id.tv_lighting, "field 'tvLighting'", TextView.class);
    target.tvLightingInstructions = Utils.findRequiredViewAsType(source, R.id.tv_lighting_instructions, "field 'tvLightingInstructions'", TextView.class);
    target.tvStability = Utils.findRequiredViewAsType(source, R.id.tv_stability, "field 'tvStability'", TextView.class);
    target.tvStabilityInstructions = Utils.findRequiredViewAsType(source, R.id.tv_stability_instructions, "field 'tvStabilityInstructions'", TextView.class);
    // The back button needs no cast, so the untyped lookup is used; the quoted text names the
    // handler method in the error message.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButtonPressed'");
    btnBack = view;
    // ButterKnife's debouncing listener turns rapid repeated taps into a single call of
    // backButtonPressed.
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
    PhotoActivity target = this.target;
    // A second unbind on the same binding throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared so the activity no longer refers to its views after unbind.
    target.btnSmartPhoto = null;
    target.btnTakePhoto = null;
    target.tvSkip = null;
    target.tvItsTime = null;
    target.tvPhotoTips = null;
    target.tvBackground = null;
    target.tvBackgroundInstructions = null;
    target.tvDistance = null;
    target.tvDistanceInstructions = null;
    target.tvOrientation = null;
    target.tvOrientationInstructions = null;
    target.tvLighting = null;
    target.tvLightingInstructions = null;
    target.tvStability = null;
    target.tvStabilityInstructions = null;

    // Removing the listener drops the view's reference to the anonymous listener, which holds the
    // activity.
    btnBack.setOnClickListener(null);
    btnBack = null;
  }
}
