/*
 * Collects a handwritten signature and queues it as a "Signature" form in the local database. The
 * form holds the patient id, a complete_signed status, the consent HTML and the pad's stroke
 * points. After queuing, it marks the patient as signed and moves on to PhotoActivity. The Save
 * and Clear buttons follow the pad's state through its signed and cleared events. Back and the
 * toolbar's up arrow both start AgreementActivity instead of using the default back handling.
 */
package com.prirenia.doctorassistant.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class SignatureActivity extends AppCompatActivity {

    /**
     * Both fields are filled only in doneButtonPressed.
     */
    private Bitmap signatureBitmap;
    /**
     * The pad's stroke list as text, sent as signature_points.
     */
    private String image2DArray;

    @BindView(R.id.signaturePad)
    SignaturePad signaturePad;

    @BindView(R.id.btn_clear)
    Button btnClear;

    @BindView(R.id.btn_done)
    Button btnSave;

    @BindView(R.id.tv_signature_pad_description)
    TextView tvSignaturePadDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);
        ButterKnife.bind(this);

        initToolbar();
        initFormElements();
    }

    private void initToolbar() {
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves the same as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts AgreementActivity instead of the default back handling, so this method does not
        // finish the activity.
        Intent intent = AgreementActivity.getLaunchIntent(this);
        startActivity(intent);
    }

    private void initFormElements() {
        tvSignaturePadDescription.setTypeface(Utils.getFont(this));
        btnClear.setTypeface(Utils.getFont(this));
        btnSave.setTypeface(Utils.getFont(this));
        tvSignaturePadDescription.setText(getText(R.string.agreement_text));

        // Save and Clear are enabled once something is drawn and disabled again after the pad is
        // cleared.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                //Event triggered when the pad is signed
                btnSave.setEnabled(true);
                btnClear.setEnabled(true);
            }

            @Override
            public void onClear() {
                //Event triggered when the pad is cleared
                btnSave.setEnabled(false);
                btnClear.setEnabled(false);
            }
        });
    }

    @OnClick(R.id.btn_clear)
    public void clearButtonPressed() {
        // Clearing the pad fires onClear, which disables both buttons.
        signaturePad.clear();
    }

    // Queue the signature as a form for submission
    @OnClick(R.id.btn_done)
    public void doneButtonPressed() {

        // Takes the strokes as text and the rendered signature image.
        image2DArray = signaturePad.getLineSegmentList().toString();
        signatureBitmap = signaturePad.getSignatureBitmap();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytearrayoutputstream);

        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(this);
        // Utils.caseId must point to an existing case; the signature is filed for that case's
        // patient.
        Case selectedCase = db.getCase(Utils.caseId.longValue());
        Patient currentPatient = db.getPatient(selectedCase.getPatientID());
        // Changes only the in-memory patient; updateSignatureStatus below writes the status to the
        // database.
        currentPatient.setSignatureStatus("complete_signed");

        // Payload for the queued form: the patient id, the fixed complete_signed status, the
        // consent HTML and the stroke text.
        HashMap<String, String> map = new HashMap<>();
        map.put("patient_id", String.valueOf(selectedCase.getPatientID()));
        map.put("signature_status", "complete_signed");
        map.put("consent_html", Utils.consentHtml);
        map.put("signature_points", image2DArray);

        JSONObject jsonObject = new JSONObject(map);

        DataSubmitForm form = new DataSubmitForm();
        form.setType("Signature");
        form.setData(jsonObject.toString());
        form.setAuthToken(Utils.authToken);
        // A sync token that is missing or not a number is logged and left unset, and the form is
        // still queued.
        try {
            form.setSyncToken(Long.parseLong(currentPatient.getSync_token()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        form.setUserID(Utils.currentUser.getID());
        form.setStatus(1);
        // The form is only stored locally with the current auth token and user id; this screen
        // sends nothing.
        db.insertForm(form);
        db.updateSignatureStatus(selectedCase.getPatientID(), "complete_signed");

        // The flag is reset before PhotoActivity opens with a slide-left transition.
        HomeActivity.isEnCrypPhotoFile = false;
        startActivity(PhotoActivity.getLaunchIntent(SignatureActivity.this));
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }
}
