/*
 * Lets the user draw an annotation over the current check-in photo, label it, and return it to the
 * caller as an activity result. onCreate shows the photo with any saved annotations painted on. It
 * also gives the drawing view its screen-to-image scale and offsets, wires the undo, cancel and
 * done controls, and shows an instruction dialog. The drawing view reports its annotation count
 * through onDraw, which shows Done only when that count is non-zero. Done asks for a label of up
 * to 25 characters, then returns the Annotation under BUNDLE_ANNOTATION with RESULT_OK. Cancel and
 * back finish without setting a result.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.views.AnnotationView;
import com.prirenia.doctorassistant.views.shadow.ShadowButton;

import java.util.HashMap;
import java.util.List;

public class AnnotationActivity extends BaseActivity implements View.OnClickListener, AnnotationView.OnDrawingListener {
  /**
   * Extra key under which saveAnnotation places the labelled Annotation in the result intent.
   */
  public static final String BUNDLE_ANNOTATION = "annotation";
  private ImageView photoImageView;
  private AnnotationView annotationView;
  private ShadowButton btnUndo;
  private TextView tvCancel;
  private TextView tvDone;
  private HealoSQLiteHelper db;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_annotation);

    db = HealoSQLiteHelper.getHelper(this);

    initViews();
    setListeners();
    showAnnotationInstructionDialog();
  }

  /*
   * Initialize the view elements such as views for showing and annotating on
   * the image, and the buttons to perform actions in this view.
   */
  private void initViews() {
    photoImageView = (ImageView) findViewById(R.id.iv_photo);
    // Base image without annotations; any annotations already saved for the current check-in are
    // drawn onto a copy of it below.
    Bitmap photo = AnnotationHelper.getBitmapPhotoWithoutAnnotations(this);
    List<Annotation> annotations = db.getCurrentCheckinPhotoMediaAnnotations();
    if (!annotations.isEmpty()) {
      // Uses the dimensions of HomeActivity.bitMapPhoto, the same static bitmap used for the scale
      // below. That bitmap must be set before this activity starts, or getWidth throws.
      photoImageView.setImageBitmap(AnnotationHelper.addAnnotationsToBitmap(
          this, photo, HomeActivity.bitMapPhoto.getWidth(), HomeActivity.bitMapPhoto.getHeight(), annotations));
    } else {
      photoImageView.setImageBitmap(photo);
    }

    annotationView = (AnnotationView) findViewById(R.id.annotation_view);
    annotationView.setOnDrawingListener(this);
    Bitmap bitmap = HomeActivity.bitMapPhoto;
    int[] screenDimensions = Utils.getScreenDimensions(this);
    // The screen size and the bitmap size go into Utils.getImageScale. The returned scale and x/y
    // offsets are read by key and set on the drawing view as its view-to-image mapping.
    HashMap<String,Double> dimensions = Utils.getImageScale(
        screenDimensions[0], screenDimensions[1], bitmap.getWidth(), bitmap.getHeight());
    annotationView.viewToImageScale = dimensions.get("scale").floatValue();
    annotationView.viewToImageXOffset = dimensions.get("offsetX").floatValue();
    annotationView.viewToImageYOffset = dimensions.get("offsetY").floatValue();

    btnUndo = (ShadowButton) findViewById(R.id.btn_undo);
    tvCancel = (TextView) findViewById(R.id.tv_cancel);
    tvDone = (TextView) findViewById(R.id.tv_done);
  }

  private void setListeners() {
    btnUndo.setOnClickListener(this);
    tvCancel.setOnClickListener(this);
    tvDone.setOnClickListener(this);
  }

  private void showAnnotationInstructionDialog() {
    // Shown on every onCreate, including after recreation; OK only closes it.
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    alertDialogBuilder.setTitle(R.string.annotation_dialog_title);
    alertDialogBuilder.setMessage(R.string.annotation_dialog_message);
    alertDialogBuilder.setPositiveButton(R.string.annotation_dialog_button_ok, null);
    alertDialogBuilder.show();
  }

  @Override
  public void onClick(View view) {
    // Handles clicks from the three controls registered in setListeners; any other ID is ignored.
    switch (view.getId()) {
      case R.id.btn_undo:
        undo();
        break;
      case R.id.tv_cancel:
        cancel();
        break;
      case R.id.tv_done:
        done();
        break;
    }
  }

  private void undo() {
    annotationView.undo();
  }

  private void cancel() {
    onBackPressed();
  }

  private void done() {
    showAnnotationLabelDialog();
  }

  private void showAnnotationLabelDialog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    alertDialogBuilder.setTitle(R.string.annotation_label_dialog_title);
    final EditText etLabel = new EditText(this);
    etLabel.setHint(R.string.annotation_label_dialog_label_hint);
    // The LengthFilter caps typed or pasted text at 25 characters; an empty label is still
    // accepted on submit.
    etLabel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
    alertDialogBuilder.setView(etLabel);
    alertDialogBuilder.setPositiveButton(R.string.annotation_label_dialog_button_submit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        saveAnnotation(etLabel.getText().toString());
        dialogInterface.dismiss();
      }
    });
    alertDialogBuilder.setNegativeButton(R.string.annotation_label_dialog_button_cancel, null);
    // The dialog is created before it is shown so that its window can be told to open the soft
    // keyboard at once for the label field.
    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    alertDialog.show();
  }
  @Override
  public void onBackPressed() {
    // super finishes without setResult, so the caller receives RESULT_CANCELED and no annotation.
    // The fade-out matches the one used after saving.
    super.onBackPressed();
    overridePendingTransition(R.anim.none, R.anim.fade_out_white);
  }
  private void saveAnnotation(String label) {
    // Takes the annotation the drawing view currently holds and attaches the user's label to it.
    Annotation annotation = annotationView.getAnnotation();
    annotation.setLabel(label);

    Intent data = new Intent();
    // Stored as an intent extra, so Annotation has to be Parcelable or Serializable for this call
    // to compile.
    data.putExtra(BUNDLE_ANNOTATION, annotation);
    setResult(Activity.RESULT_OK, data);
    finish();
    // Called right after finish so the closing animation replaces the default one.
    overridePendingTransition(R.anim.none, R.anim.fade_out_white);
  }

  @Override
  public void onDraw(int annotationCount) {
    // Hidden whenever the reported count is 0, so the label dialog cannot be opened with nothing
    // drawn.
    tvDone.setVisibility(annotationCount == 0 ? View.GONE : View.VISIBLE);
  }

  @Override
  protected boolean needToUseDialogReceiver() {
    // Returns false for this screen from the hook inherited through BaseLocalBroadcastActivity.
    return false;
  }
}
