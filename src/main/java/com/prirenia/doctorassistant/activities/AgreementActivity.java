/*
 * Shows the consent text held in Utils.consentHtml in a WebView and lets the user sign or decline
 * it. onCreate binds the views, sets up the action bar, applies the font and the text zoom, and
 * then loads the HTML. Agreeing opens SignatureActivity. Declining, once confirmed in a dialog,
 * records the status complete_unable for the current case's patient, both as a stored Signature
 * form and as direct database updates. It then starts the check-in form for the case's question
 * set. Back, including the action bar home arrow, brings CaseListActivity forward instead of
 * finishing this screen.
 */
package com.prirenia.doctorassistant.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Displays the consent agreement to be signed
 */
public class AgreementActivity extends AppCompatActivity {
  @BindView(R.id.wv_agreement) WebView wvAgreement;
  @BindView(R.id.pb_agreement) ProgressBar progressBar;
  @BindView(R.id.btn_agree_and_sign) Button btnAgreeAndSign;

  /**
   * Plain explicit intent with no extras; the text shown comes from Utils.consentHtml, not from
   * the intent.
   */
  public static Intent getLaunchIntent(Context context) {
    return new Intent(context, AgreementActivity.class);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);
    ButterKnife.bind(this);

    // The home button is shown as an up arrow; presses on it arrive in onOptionsItemSelected as
    // android.R.id.home.
    getSupportActionBar().setDisplayUseLogoEnabled(false);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    initFormElements();
    showAgreement();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.agreement, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * super is not called, so this activity is not finished here. REORDER_TO_FRONT brings a
   * CaseListActivity already in the task to the front instead of stacking a new one.
   */
  @Override public void onBackPressed() {
    Intent intent = new Intent(this, CaseListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  /**
   * Launches the signature view when the agree and sign button is pressed
   *
   * @param view current view element
   */
  public void agreeAndSignButtonPressed(View view) {
    startActivity(new Intent(this, SignatureActivity.class));
  }

  public void declineButtonPressed(View view) {
    // setCancelable(false) blocks dismissal by the back key, so the user has to pick one of the
    // two buttons.
    new AlertDialog.Builder(AgreementActivity.this)
        .setTitle(R.string.decline_agreement_title)
        .setMessage(R.string.decline_agreement_message)
        .setCancelable(false)
        .setPositiveButton(
            R.string.decline_agreement_positive_button_text,
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(AgreementActivity.this);
                // Utils.caseId picks the case in progress; its patient ID links the declined
                // signature to that patient.
                Case pCase = db.getCase(Utils.caseId);
                Map<String, String> valueMap = new HashMap<>();
                valueMap.put("patient_id", String.valueOf(pCase.getPatientID()));
                valueMap.put("signature_status", "complete_unable");

                // The map becomes a flat JSON object of strings, e.g. patient ID 42 gives
                // {"patient_id":"42","signature_status":"complete_unable"}, with no fixed key
                // order.
                JSONObject jSignature = new JSONObject(valueMap);

                DataSubmitForm submitForm = new DataSubmitForm();
                submitForm.setType("Signature");
                submitForm.setData(jSignature.toString());
                submitForm.setAuthToken(Utils.authToken);
                submitForm.setUserID(Utils.currentUser.getID());
                submitForm.setStatus(1);

                // The form is stored together with the session's auth token and user ID. The same
                // status is also written to the patient record, and the current check-in is
                // flagged as photo-skipped.
                db.insertForm(submitForm);
                db.updateSignatureStatus(pCase.getPatientID(), "complete_unable");
                db.updateCurrentCheckinPhotoSkipped();

                QuestionSet questionSet = Utils.getQuestionSetFromCache(pCase.getQuestionSetID());
                // If the question set is not in the cache, nothing more happens: the dialog is
                // already closed and the user stays on the agreement screen.
                if (questionSet != null) {
                  FormField fieldSurfaceArea = questionSet.getForm().getSurfaceAreaField();
                  // With a surface-area field, a pre-form response for that field is stored and
                  // the measurement question is flagged to show. Without one, any earlier pre-form
                  // response is cleared instead.
                  if (fieldSurfaceArea != null) {
                    Utils.shouldDisplayMeasurementQuestion = true;
                    db.insertCurrentCheckinPreFormFieldResponse(
                        new FormFieldResponse(fieldSurfaceArea));
                  } else {
                    db.clearCurrentCheckinPreFormResponse();
                  }
                  // Hands the question set's form to Utils.startCheckinForm, together with
                  // AdditionalCommentsActivity as the class argument and true.
                  Utils.startCheckinForm(AgreementActivity.this, questionSet.getForm(),
                      AdditionalCommentsActivity.class, true);
                }
              }
            }
        )
        .setNegativeButton(R.string.decline_agreement_negative_button_text, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }

  private void initFormElements() {
    Typeface font = Utils.getFont(this);
    btnAgreeAndSign.setTypeface(font);
    // getFraction(id, 100, 1) multiplies a plain percentage fraction by 100, so 120% gives 120,
    // which setTextZoom reads as a percent.
    int webTextZoom = (int) (this.getResources().getFraction(R.fraction.webview_text_scale, 100, 1));
    wvAgreement.getSettings().setTextZoom(webTextZoom);
  }

  private void showAgreement() {
    // loadData returns before the page has rendered, so the progress bar is hidden as soon as
    // loading starts, not when it finishes.
    wvAgreement.loadData(Utils.consentHtml, "text/html", "UTF-8");
    progressBar.setVisibility(View.GONE);
  }
}
