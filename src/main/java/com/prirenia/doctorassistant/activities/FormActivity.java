/*
 * Runs a paged questionnaire in one activity for five kinds of form: case creation, case edit,
 * case close, patient creation and check-in, chosen by an intent extra. onCreate loads the
 * questions, sets the page count and title, and builds a pager whose swiping is disabled, so pages
 * change only from code. The case and patient forms walk a list of Question objects, collect each
 * answer into newCaseOrPatientData under the question key, and hand that map to a background task
 * or patient creation at the end. The check-in form walks FormField objects, stores each
 * FormFieldResponse in formData, writes it to the SQLite helper after each processed field, and
 * starts a completion activity when no next field remains. Both paths record preset values of
 * "hidden" entries and follow their next-question links instead of showing them. Going back
 * recomputes the previous page from next-question links or stored responses rather than from a
 * history stack.
 */
package com.prirenia.doctorassistant.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.HealoViewPager;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.FormPagerAdapter;
import com.prirenia.doctorassistant.asynctasks.form.CaseCloseTask;
import com.prirenia.doctorassistant.asynctasks.form.CaseCreateTask;
import com.prirenia.doctorassistant.asynctasks.form.CaseEditTask;
import com.prirenia.doctorassistant.asynctasks.form.PatientCreationTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.fragments.FormFieldPageFragment;
import com.prirenia.doctorassistant.fragments.QuestionPageFragment;
import com.prirenia.doctorassistant.interfaces.CaseCloseListener;
import com.prirenia.doctorassistant.interfaces.CaseCreationListener;
import com.prirenia.doctorassistant.interfaces.CaseEditListener;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.form.Answer;
import com.prirenia.doctorassistant.model.form.Form;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.model.form.FormViewType;
import com.prirenia.doctorassistant.model.form.Question;
import com.prirenia.doctorassistant.model.form.Recommendation;
import com.prirenia.doctorassistant.model.form.RecommendationAlgorithm;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.KeyboardUtils;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the answer callback for question pages (isAnswerListener), as its own pager listener,
 * and as the listener the case create, edit and close tasks report back to when they finish.
 */
public class FormActivity extends BaseFragmentActivity implements QuestionPageFragment.AnswerCallBack, ViewPager.OnPageChangeListener,
        CaseCreationListener, CaseEditListener, CaseCloseListener {

    /**
     * Values for the from-screen extra of case creation. They decide what back does on the first
     * page and where caseCreationDone goes; any other value makes both do nothing.
     */
    public static final int FROM_CASE_LIST = 0;
    public static final int FROM_PATIENT_CREATION = 1;

    /**
     * Extra keys for the case and patient forms. The check-in path reads its own literal keys
     * "form", "form_completion_intent" and "form_start_from_beginning" instead.
     */
    private static final String BUNDLE_FORM_TYPE = "form_type";
    private static final String BUNDLE_FROM_SCREEN = "from_screen";
    private static final String BUNDLE_CASE_ID_OR_TOKEN = "case_id_or_token";
    private static final String BUNDLE_PATIENT_ID_OR_TOKEN = "patient_id_or_token";

    /**
     * Milliseconds for each half of crossFadeViewPager, so a check-in page change takes about 200
     * ms from fade-out to full fade-in.
     */
    private static final long ANIMATION_DURATION = 100;

    @BindView(R.id.viewpager) HealoViewPager viewpager;
    @BindView(R.id.tv_title) TextView tvTitle;
    @BindView(R.id.btn_submit) Button btnSubmit;
    @BindView(R.id.ll_field_container) LinearLayout llFieldContainer;

    // Incoming data
    // Form types: 0 case creation, 1 case edit, 2 case close, 3 patient creation, 4 check-in
    private int formType = FormTypes.TYPE_CHECKIN;
    /**
     * Set only in the check-in branch of initFormQuestions; saveFormState, logAction, complete and
     * goToPreviousActivity all read it.
     */
    private Form form;
    private FormViewType formViewType = FormViewType.VIEW_PAGER;
    /**
     * Minus one means the extra was not supplied. fromScreen is read only for case creation.
     */
    private int fromScreen = -1;
    /**
     * Sync token of the case being edited or closed, passed unchanged to CaseEditTask or
     * CaseCloseTask.
     */
    private long caseIdOrToken = -1;
    /**
     * Sync token of the patient a new case belongs to; the abort-creation dialog deletes the
     * patient with this token.
     */
    private long patientIdOrToken = -1;
    /**
     * Activity class that complete() starts once the check-in walk runs out of fields.
     */
    private Class completionActivity;

    // Behavior control
    private boolean startFromBeginning;
    /**
     * Number of pager pages: the size of arrayQuestion for case and patient forms, or of fields
     * for check-in.
     */
    private int pageCount;
    /**
     * First check-in page left after skipping pre-answered and hidden fields. Pressing back on
     * this page leaves the form instead of going back a field, and protectUnrenderableField falls
     * back to it.
     */
    private int initialIndex;
    /**
     * Set by the validate methods when a case or patient answer is accepted. actionNext clears it
     * first, and nextQuestionListener advances only while it is true.
     */
    private boolean isNext = false;
    /**
     * Keeps a second abort check-in dialog from opening while one is showing; either button clears
     * it.
     */
    private boolean isShowAlert = false;
    /**
     * Cleared at the start of processField and set by the process methods; transitionToNextField
     * keeps the current page when it is false.
     */
    private boolean responseIsValid;

    // Data/models
    private HealoSQLiteHelper db;

    /**
     * Hands out the live fragment for a page through getRegisteredFragment; callers such as
     * processRecommendations and addRecommendation check that result for null.
     */
    private FormPagerAdapter adapter;

    /**
     * Check-in fields in page order: page index i shows fields.get(i).
     */
    private List<FormField> fields;
    /**
     * Check-in answers, restored from the stored JSON string or started empty, and written back
     * through updateCurrentCheckinFormResponse.
     */
    private FormResponse formData;

    /**
     * Case or patient questions in page order. For case forms the first visible question is moved
     * to the front by completedArrayQuestionCase.
     */
    private List<Question> arrayQuestion = new ArrayList<>();
    /**
     * Answers by question key, with hidden preset values mixed in. Multiple choice is kept as a
     * JSON array string, and a confirmed skip is stored as an empty string.
     */
    private Map<String, String> newCaseOrPatientData = new HashMap<>();

    /**
     * The from-screen argument should be FROM_CASE_LIST or FROM_PATIENT_CREATION; patient creation
     * passes the sync token of the patient it just made.
     */
    public static Intent getCaseCreationFormIntent(Context context, long patientSyncToken, int fromScreen) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(BUNDLE_FORM_TYPE, FormTypes.TYPE_CASE_CREATION);
        intent.putExtra(BUNDLE_FROM_SCREEN, fromScreen);
        intent.putExtra(BUNDLE_PATIENT_ID_OR_TOKEN, patientSyncToken);
        return intent;
    }

    /**
     * Opens the case form in edit mode for the case with this sync token; the questions come from
     * the case creation form.
     */
    public static Intent getCaseEditFormIntent(Context context, long caseSyncToken) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(BUNDLE_FORM_TYPE, FormTypes.TYPE_CASE_EDIT);
        intent.putExtra(BUNDLE_CASE_ID_OR_TOKEN, caseSyncToken);
        return intent;
    }

    /**
     * Opens the close-case form for the case with this sync token; finishing it runs CaseCloseTask
     * and then caseCloseDone.
     */
    public static Intent getCaseCloseFormIntent(Context context, long caseSyncToken) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(BUNDLE_FORM_TYPE, FormTypes.TYPE_CASE_CLOSE);
        intent.putExtra(BUNDLE_CASE_ID_OR_TOKEN, caseSyncToken);
        return intent;
    }

    /**
     * Carries no ids, so patientIdOrToken stays -1 when passed to PatientCreationTask.
     */
    public static Intent getPatientCreationFormIntent(Context context) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(BUNDLE_FORM_TYPE, FormTypes.TYPE_PATIENT_CREATION);
        return intent;
    }

    /*
       When this activity is reused for a new intent, a check-in form restarts from the new intent's data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Update the intent for our activity
        setIntent(intent);

        // Update utils for state
        Utils.setCurrentActivity(this);
        // formType still holds the value read in onCreate, so only an activity first created as
        // check-in restarts here. The new intent's start flag is re-read, but its "form" extra is
        // not.
        if (formType == FormTypes.TYPE_CHECKIN) {
            startFromBeginning = getIntent().getExtras().getBoolean("form_start_from_beginning");
            prepareInitialView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returns before setContentView and ButterKnife.bind, leaving the bound views null; the
        // button-styling methods check for that.
        if (isExitingToRestore()) {
            return;
        }

        setContentView(R.layout.activity_form);

        // Must follow setContentView so the @BindView fields find their views; setFormTitle and
        // initAdapter use them.
        ButterKnife.bind(this);

        Utils.setCurrentActivity(this);

        db = HealoSQLiteHelper.getHelper(this);
        // With no form type extra the activity falls back to the check-in form.
        formType = getIntent().getIntExtra(BUNDLE_FORM_TYPE, FormTypes.TYPE_CHECKIN);
        // Order matters: setPageCount reads the lists filled here, setFormTitle needs form for
        // check-in, and initAdapter needs pageCount.
        initFormQuestions();
        setPageCount();
        setFormTitle();
        initAdapter();
    }

    /**
     * Reads the intent extras for the chosen form type and fills either arrayQuestion or form,
     * fields and formData. Other form types leave everything empty.
     */
    private void initFormQuestions() {

        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
                fromScreen = getIntent().getIntExtra(BUNDLE_FROM_SCREEN, -1);
                patientIdOrToken = getIntent().getLongExtra(BUNDLE_PATIENT_ID_OR_TOKEN, -1);
                // Besides reordering, completedArrayQuestionCase records each hidden question it
                // passes into newCaseOrPatientData and the action log.
                arrayQuestion.addAll(completedArrayQuestionCase(Utils.caseCreationForm));
                break;
            case FormTypes.TYPE_CASE_EDIT:
                caseIdOrToken = getIntent().getLongExtra(BUNDLE_CASE_ID_OR_TOKEN, -1);
                arrayQuestion.addAll(completedArrayQuestionCase(Utils.caseCreationForm));
                break;
            case FormTypes.TYPE_CASE_CLOSE:
                caseIdOrToken = getIntent().getLongExtra(BUNDLE_CASE_ID_OR_TOKEN, -1);
                arrayQuestion.addAll(completedArrayQuestionCase(Utils.caseCloseForm));
                break;
            case FormTypes.TYPE_PATIENT_CREATION:
                // Patient questions are copied as they are, so a hidden question here would be
                // shown as a page rather than skipped up front.
                arrayQuestion.addAll(Utils.patientCreationForm);
                break;
            case FormTypes.TYPE_CHECKIN:
                this.form = (Form) getIntent().getSerializableExtra("form");
                this.completionActivity = (Class) getIntent().getSerializableExtra("form_completion_intent");
                // Pre-form answers must be set before prepareInitialView, whose skip logic asks
                // getPreFormResponse for each field.
                this.form.setPreFormData(db.getCurrentCheckinPreFormResponse());
                this.startFromBeginning = getIntent().getBooleanExtra("form_start_from_beginning", false);

                Case associatedCase = db.getCase(Utils.caseId);
                if (associatedCase != null) {
                    this.form.setLastResponses(associatedCase.getLastCheckinResponses());
                }
                this.fields = this.form.getFields();

                // Restores a partly answered check-in from its stored JSON. Gson returns null for
                // a null or empty string, and an empty FormResponse is used then.
                Gson gson = new Gson();
                String jsonString = db.getCurrentCheckinFormResponseString();
                Type listType = new TypeToken<FormResponse>() {
                }.getType();
                this.formData = gson.fromJson(jsonString, listType);

                if (this.formData == null) {
                    this.formData = new FormResponse();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Sets the page count from the list that drives the chosen form; unknown form types leave it
     * at zero.
     */
    private void setPageCount() {
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                pageCount = arrayQuestion.size();
                break;
            case FormTypes.TYPE_CHECKIN:
                pageCount = this.fields.size();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the header text for the form type; for check-in it defers to setCheckinFormTitle, which
     * also updates the form's own title.
     */
    private void setFormTitle() {
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
                tvTitle.setText(R.string.add_case);
                break;
            case FormTypes.TYPE_CASE_EDIT:
                tvTitle.setText(R.string.edit_case);
                break;
            case FormTypes.TYPE_CASE_CLOSE:
                tvTitle.setText(R.string.close_case);
                break;
            case FormTypes.TYPE_PATIENT_CREATION:
                tvTitle.setText(R.string.add_patient);
                break;
            case FormTypes.TYPE_CHECKIN:
                this.setCheckinFormTitle();
                break;
            default:
                break;
        }

        // Long titles get a smaller font. For example, a 26-character title is shown at 16sp,
        // while a 25-character one keeps the layout's size.
        if (tvTitle.getText().toString().length() > 25){
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * Patients see "Check-In: " followed by the case title. Other users see the case title plus
     * the part of the subtitle after the first ": ". For example, subtitle "Location: Left heel"
     * on case "Case 1" gives "Case 1 (Left heel)". A subtitle without ": " leaves the plain title.
     */
    private void setCheckinFormTitle() {
        Case associatedCase = db.getCase(Utils.caseId);

        if (Utils.currentUser.isPatient()) {
            this.form.setTitle("Check-In: " + associatedCase.getTitle());
        } else {
            this.form.setTitle(associatedCase.getTitle());
            if (associatedCase.getSubTitle() != null) {
                String[] split = associatedCase.getSubTitle().split(": ");
                if (split.length >= 2) {
                    this.form.setTitle(associatedCase.getTitle() + " (" + split[1] + ")");
                }
            }
        }

        tvTitle.setText(this.form.getTitle());
    }

    private void initAdapter() {
        // With paging off the user cannot swipe past validation; every page change goes through
        // setCurrentItem.
        viewpager.setPagingEnabled(false);
        adapter = new FormPagerAdapter(getSupportFragmentManager(), formType, pageCount, arrayQuestion, this.fields, this.formData);
        viewpager.setAdapter(adapter);

        // We want this applied before the view is drawn so we don't see the progression through the form
        if (this.formType == FormTypes.TYPE_CHECKIN) {
            // Jumps to the first page the user must answer and styles it; it can also leave the
            // activity at once when nothing is left to ask.
            prepareInitialView();
        }

        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                // onPageSelected does not fire for the page shown first, so the keyboard for an
                // opening text question is raised here.
                if (viewpager.getCurrentItem() == 0 && arrayQuestion.get(0).getType().equals("string")) {
                    KeyboardUtils.showKeyboard(this);
                }
                break;
        }

        // Registered last, so the jumps made by prepareInitialView do not reach onPageSelected;
        // that method decorates the page itself.
        viewpager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageScrollStateChanged(int i) { }

    /**
     * Keyboard handling follows the question type. For patient creation it also focuses the text
     * box or opens the date widget. Check-in pages pause syncing and are decorated for their
     * field.
     */
    @Override
    public void onPageSelected(int i) {
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
                KeyboardUtils.hideKeyboard(this, viewpager.getWindowToken());
                if (arrayQuestion.get(i).getType().equals("string")) {
                    KeyboardUtils.showKeyboard(this);
                }
                break;
            case FormTypes.TYPE_PATIENT_CREATION:
                KeyboardUtils.hideKeyboard(this, viewpager.getWindowToken());
                if (arrayQuestion.get(i).getType().equals("string")) {
                    KeyboardUtils.showKeyboard(this);
                    // The keyboard alone may not attach to the new page, so the text box of the
                    // now-current fragment takes focus.
                    getCurrentFragment().editTextFreeTextInput.requestFocus();
                } else if (arrayQuestion.get(i).getType().equals("date_time")) {
                    getCurrentFragment().showDateWidget();
                }
                break;
            case FormTypes.TYPE_CHECKIN:
                SyncManager.getInstance().pauseAllForUI(30);
                decorateCurrentPage(i);
                break;
        }
    }

    /**
     * The header back button runs the same per-form back logic as the system back key.
     */
    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    /**
     * The submit button validates and advances: case and patient forms through actionNext, and
     * check-in through processField.
     */
    @OnClick(R.id.btn_submit)
    public void submitPressed() {
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                actionNext();
                break;
            case FormTypes.TYPE_CHECKIN:
                processField();
                break;
        }
    }

    /**
     * Casts to QuestionPageFragment, so it is only called from the patient creation branch of
     * onPageSelected.
     */
    private QuestionPageFragment getCurrentFragment() {
        return (QuestionPageFragment) adapter.getRegisteredFragment(viewpager.getCurrentItem());
    }

    /**
     * Chooses the first check-in page, or leaves the activity when no askable field exists.
     * getNextFieldIndex returns either -1 or a field that has no pre-form response and is not
     * hidden. It records responses for hidden fields as it walks past them.
     */
    private void prepareInitialView() {
        // Hidden fields might be first
        initialIndex = 0;

        while (this.form.getPreFormResponse(this.fields.get(initialIndex)) != null) {
            initialIndex = getNextFieldIndex(initialIndex, fields);
        }

        viewpager.setCurrentItem(initialIndex);

        while (initialIndex != -1 && this.fields.get(initialIndex).isHidden()) {
            initialIndex = getNextFieldIndex(initialIndex, fields);
        }

        // Will be -1 if nextFieldIndex(initialIndex) will be -1
        if (initialIndex == -1) {
            // All fields were pre-answered or hidden, so a fresh form completes straight away. A
            // resumed one returns to the previous screen.
            if (startFromBeginning) {
                complete(); // If we start from the beginning then  we didn't answer anything
            } else {
                goToPreviousActivity();
            }

            return;
        }

        // If the form has been completed fully before, initial index may not be the last field answered. continue from there
        if (startFromBeginning || this.formData.isEmpty()) {
            // Continue from first field
            decorateCurrentPage(initialIndex);
            // true lets an unrenderable first field fall back to initialIndex before giving up.
            protectUnrenderableField(true);
        } else {
            // Otherwise we want to go to the last field responded to
            int index = this.getPageIndexForQuestionId(this.formData.getLastVisibleResponse().getField().getId());
            if (index == -1) {
                index = initialIndex;
            }

            viewpager.setCurrentItem(index);
            decorateCurrentPage(index);
            // When resuming there is no fallback: if that field cannot be rendered, the activity
            // goes back.
            protectUnrenderableField(false);
        }
    }

    @Override
    protected void onStart() {

        Utils.logBreadcrumb("Activity Start: FormActivity");
        super.onStart();

        // Pauses background syncing while the form is on screen; each check-in page change in
        // onPageSelected pauses it again.
        SyncManager.getInstance().pauseAllForUI(30);
    }

    @Override
    protected void onResume() {

        Utils.logBreadcrumb("Activity Resume: FormActivity");
        super.onResume();
    }

    /**
     * Saves only when the loaded form reports it is a check-in form, writing the whole formData to
     * the database.
     */
    private void saveFormState() {
        if (this.form.isCheckinForm()) {
            db.updateCurrentCheckinFormResponse(this.formData);
        }
    }

    /**
     * Checks the field on the pager's current page. An unrenderable one is reported to Bugsnag at
     * INFO severity with the field dumped into a "Form" tab. The pager then jumps to initialIndex
     * without animation if allowed and that field renders, and otherwise goes back to the previous
     * activity.
     */
    private void protectUnrenderableField(boolean returnToInitialIfOtherwiseInvalid) {
        FormField currentField = this.fields.get(viewpager.getCurrentItem());

        // We can render the field
        if (currentField.isRenderable()) {
            return;
        }

        // Log the issue to bugsnag
        Bugsnag.addToTab("Form", "currentField", Utils.objectToString(currentField));
        Bugsnag.notify(new RuntimeException("UnrenderableFormField"), Severity.INFO);

        // Try to continue from the initial
        if (returnToInitialIfOtherwiseInvalid && this.fields.get(initialIndex).isRenderable()) {
            viewpager.setCurrentItem(initialIndex, false);
            return;
        }

        // We can't render either
        goToPreviousActivity();
    }

    /**
     * Styles the check-in page for one field: keyboard, Next button and margin, button label, and
     * recommendations. It runs on every page change and on the first page shown.
     */
    public void decorateCurrentPage(int position) {
        final FormField formField = this.fields.get(position);

        // Show the keyboard if we need it
        if (formField.needsKeyboard()) {
            // The keyboard opens automatically only for a form started from the beginning; a
            // resumed form keeps it closed.
            if (this.startFromBeginning) {
                KeyboardUtils.showKeyboard(this);
            }
        } else {
            KeyboardUtils.hideKeyboard(this, viewpager.getWindowToken());
        }

        // Show the next button if we need it
        if (formField.needsNextButton()) {
            btnSubmit.setVisibility(View.VISIBLE);
            // The field container's bottom margin equals the button height while the button shows,
            // so the button never covers the field. The margin is reset to 0 when the button is
            // hidden.
            FrameLayout.LayoutParams paramsFieldContainer = (FrameLayout.LayoutParams) llFieldContainer.getLayoutParams();
            paramsFieldContainer.setMargins(paramsFieldContainer.leftMargin, paramsFieldContainer.topMargin, paramsFieldContainer.rightMargin, (int) this.getResources().getDimension(R.dimen.primary_form_button_height));
            llFieldContainer.setLayoutParams(paramsFieldContainer);
        } else {
            btnSubmit.setVisibility(View.GONE);
            FrameLayout.LayoutParams paramsFieldContainer = (FrameLayout.LayoutParams) llFieldContainer.getLayoutParams();
            paramsFieldContainer.setMargins(paramsFieldContainer.leftMargin, paramsFieldContainer.topMargin, paramsFieldContainer.rightMargin, 0);
            llFieldContainer.setLayoutParams(paramsFieldContainer);
        }

        // Show answered text on button
        setOptionalAnswered();
        if (!formField.isRequired()) {
            setOptionalUnanswered();
            FormFieldResponse response = this.formData.getResponse(formField);
            if (response != null && !response.isEmpty()) {
                setOptionalAnswered();
            }
        }

        // Process recommendations
        processRecommendations();
    }

    public void setOptionalAnswered() {
        // btnSubmit is null when onCreate returned before binding the views.
        if (btnSubmit == null) {
            return;
        }

        btnSubmit.setText(R.string.next_form_element);
        btnSubmit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
    }

    public void setOptionalUnanswered() {
        if (btnSubmit == null) {
            return;
        }

        btnSubmit.setText(R.string.next_form_element_none_selected);
        btnSubmit.setBackgroundColor(getResources().getColor(R.color.healotheme_blue));
    }

    /**
     * Stores the response only when the fragment reports a checked radio button; otherwise the
     * general rule decides.
     */
    private void processSingleChoiceInput(FormFieldPageFragment formFieldPageFragment, FormField formField) {
        if (formFieldPageFragment.isCheckRadio()) {

            // Create a response and set it
            responseIsValid = true;
            FormFieldResponse fieldResponse = formField.createResponse(formFieldPageFragment);
            this.formData.setFieldResponse(fieldResponse);
            this.logAction(fieldResponse);

        } else {
            generalValidationBeforeNextQuestion(formField);
        }
    }

    /**
     * The response is built first because emptiness is judged on the response, not on the widgets.
     */
    private void processMultipleChoiceInput(FormFieldPageFragment formFieldPageFragment, FormField formField) {
        // Create a response and set it
        FormFieldResponse fieldResponse = formField.createResponse(formFieldPageFragment);

        if (!fieldResponse.isEmpty()) {
            responseIsValid = true;
            this.formData.setFieldResponse(fieldResponse);
            this.logAction(fieldResponse);
        } else {
            generalValidationBeforeNextQuestion(formField);
        }
    }

    /**
     * Whitespace counts as input: only a zero-length string falls back to the general rule.
     */
    private void processFreeTextInput(FormFieldPageFragment formFieldPageFragment, FormField formField) {
        String freeTextInput = formFieldPageFragment.getFreeTextInput();

        if (!freeTextInput.isEmpty()) {
            // Create a response and set it
            responseIsValid = true;
            FormFieldResponse fieldResponse = formField.createResponse(formFieldPageFragment);
            this.formData.setFieldResponse(fieldResponse);
            this.logAction(fieldResponse);
        } else {
            generalValidationBeforeNextQuestion(formField);
        }
    }

    /**
     * A non-empty number must also pass the field's own check. A failing value sets
     * responseIsValid to false, shows the field's validation error and stores nothing, so the page
     * stays.
     */
    private void processNumberInput(FormFieldPageFragment formFieldPageFragment, FormField formField) {
        String numberInput = formFieldPageFragment.getNumberInput();

        if (!numberInput.isEmpty()) {
            if (formField.valid(numberInput)) {

                // Create a response and set it
                responseIsValid = true;
                FormFieldResponse fieldResponse = formField.createResponse(formFieldPageFragment);
                this.formData.setFieldResponse(fieldResponse);
                this.logAction(fieldResponse);

            } else {
                responseIsValid = false;
                DialogUtils.showValidationAlertMessage(this, formField.getValidationError());
            }
        } else {
            generalValidationBeforeNextQuestion(formField);
        }
    }

    /**
     * Returns the page for a field id, walking forward past pre-answered and hidden fields. It
     * gives -1 when that walk ends, and 0 when no field has the id, which shows the first page.
     */
    public int getPageIndexForQuestionId(String questionId) {
        for (int i = 0; i < this.fields.size(); i++) {
            FormField item = this.fields.get(i);

            if (item.getId().equals(questionId)) {
                return getNextFieldIndex(i, this.fields);
            }
        }

        return 0;
    }

    /**
     * Back steps through the form. On the first page of a case or patient form it leaves, or asks
     * first for a case that follows a patient just created. A check-in clears the current answer
     * and returns to the last answered field.
     */
    @Override
    public void onBackPressed() {
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
                if (viewpager.getCurrentItem() == 0) {
                    switch (fromScreen) {
                        case FROM_CASE_LIST:
                            hideKeyboardAndFinish();
                            break;
                        case FROM_PATIENT_CREATION:
                            showAbortCreationDialog();
                            break;
                    }
                } else {
                    goToPreviousQuestion();
                }
                break;
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                if (viewpager.getCurrentItem() == 0) {
                    hideKeyboardAndFinish();
                } else {
                    goToPreviousQuestion();
                }
                break;
            case FormTypes.TYPE_CHECKIN:

                // Clear the data for the current form field
                FormField currentFormField = this.fields.get(viewpager.getCurrentItem());
                this.formData.removeFieldResponse(currentFormField.getId());
                db.updateCurrentCheckinFormResponse(this.formData);

                // Make sure the UI doesn't have leftover data that would be reused
                unselectAnswerForCurrentResponse(currentFormField);

                // If we can't go back anymore, then we want to go back to the previous Activity
                if (viewpager.getCurrentItem() == initialIndex) {

                    Case associatedCase = db.getCase(Utils.caseId);
                    Patient associatedPatient = db.getPatient(associatedCase.getPatientID());

                    // Without signature prompt or photos there is no previous step, so confirm aborting
                    if (associatedPatient.promptForSignature() || associatedPatient.photoAllowed()) {
                        goToPreviousActivity();
                    } else {
                        showAlertConfirmAbortCheckIn();
                    }

                    break;
                }

                // The current answer was just removed, so the last visible response is the field
                // answered before this one. With no response left the target is page 0.
                crossFadeViewPager(getPreviousIndexFromResponses());
                break;
        }
    }

    /**
     * The left button clears the scheduled "checkin_form" work for the user and aborts the
     * check-in through CheckinUtils; the right button only closes the dialog.
     */
    private void showAlertConfirmAbortCheckIn() {
        if (!isShowAlert) {
            isShowAlert = true;
            DialogUtils.showAbortCheckinDialog(this, new DialogNotify.NotifyCallBack() {
                @Override
                public void btnRightCallBack() {
                    isShowAlert = false;
                }

                @Override
                public void btnLeftCallBack() {
                    isShowAlert = false;
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_form");
                    CheckinUtils.abortCheckin(FormActivity.this, db);
                }
            });
        }
    }

    /**
     * The right button deletes the patient made just before this form, refreshes the patient list
     * if that screen exists, and closes. The left button keeps the user on the form.
     */
    private void showAbortCreationDialog() {
        DialogUtils.showAbortCreationDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnRightCallBack() {
                db.deletePatientForSynctoken(patientIdOrToken);
                if (PatientListActivity.patientListActivity != null) {
                    PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate();
                }
                hideKeyboardAndFinish();
            }

            @Override
            public void btnLeftCallBack() {
            }
        });
    }

    /**
     * Looks up the question that links to the current one; the jump is immediate, without the
     * check-in cross-fade.
     */
    private void goToPreviousQuestion() {
        int index = getPreviousQuestionPageIndex(arrayQuestion.get(viewpager.getCurrentItem()).getId());
        viewpager.setCurrentItem(index, false);
    }

    /**
     * Clears the selection and typed text on the field's answer objects so the page is blank if
     * shown again.
     */
    private void unselectAnswerForCurrentResponse(FormField formField) {
        if (formField.getAnswers() != null) {
            for (FormFieldAnswer answer: formField.getAnswers()) {
                answer.setSelected(false);
                answer.setBody(null);
            }
        }
    }

    /**
     * Returns the page of the field behind the last visible response, with no skipping. It returns
     * 0 when there is no response or its field is not in the list.
     */
    private int getPreviousIndexFromResponses() {
        FormFieldResponse formFieldResponse = this.formData.getLastVisibleResponse();
        if (formFieldResponse != null) {
            String previousFieldKey = formFieldResponse.getField().getId();

            for (int i = 0; i < this.fields.size(); i++) {
                FormField field = this.fields.get(i);

                if (previousFieldKey.equals(field.getId())) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * For check-in, a patient without photo permission returns to the single case screen, leaving
     * at once. With a current check-in, it goes to the photo screen if photos were skipped,
     * otherwise to supporting media or the camera. The photo or camera screen is started only when
     * its static reference is null. Every other path clears the scheduled "checkin_form" work and
     * finishes with a slide-right transition.
     */
    private void goToPreviousActivity() {
        hideKeyboard();

        if (this.form.isCheckinForm()) {
            Case associatedCase = db.getCase(Utils.caseId);
            if (associatedCase != null) {
                Patient associatedPatient = db.getPatient(associatedCase.getPatientID());
                if (associatedPatient != null && !associatedPatient.photoAllowed()) {
                    backToSingleCaseActivity();
                    return;
                }
            }

            if (db.getCurrentCheckin() != null) {

                if (db.isCurrentCheckinPhotoSkipped()) {

                    if (PhotoActivity.photoActivity == null) {
                        backToPhotoActivity();
                    }
                } else {
                    if (Utils.preferences.isSupportingMediaEnabled()) {
                        startActivity(SupportingMediaActivity.getLaunchIntent(this));
                    } else if (CameraActivity.cameraActivity == null){
                        backToCameraActivity();
                    }
                }
            }
        }

        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_form");

        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    private void backToSingleCaseActivity() {
        startActivity(SingleCaseActivity.getLaunchIntent(this));
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
        finish();
    }

    private void backToPhotoActivity() {
        startActivity(PhotoActivity.getLaunchIntent(this, true));
    }

    private void backToCameraActivity() {
        Intent intent = new Intent(this, CameraActivity.class);
        // The camera screen is told to restore its earlier state rather than start a new capture.
        intent.putExtra("STATE_RESTORE", true);
        startActivity(intent);
    }

    /**
     * Runs when a check-in field has no input. A field with an N/A option is accepted without
     * storing anything. A required field shows an alert and stays. An optional field stores an
     * empty response, logs it and moves on.
     */
    public void generalValidationBeforeNextQuestion(FormField field) {
        if (field.hasNa()) {
            responseIsValid = true;
            return;
        }

        if (field.isRequired()) {
            responseIsValid = false;
            DialogUtils.showFieldRequiredAlertMessage(this);
        } else {

            // Create a response and set it
            FormFieldResponse response = field.createEmptyResponse();
            this.formData.setFieldResponse(response);
            this.logAction(response);
            responseIsValid = true;
        }
    }

    /**
     * An answer's own next-question link wins over the field's. For example, if the chosen answer
     * points to "q7" and the field to "q5", the form goes to q7. With neither link, or a walk that
     * ends in -1, the check-in completes.
     */
    public void transitionToNextField(FormFieldPageFragment formFieldPageFragment, FormField formField) {
        if (!responseIsValid) {
            return;
        }

        boolean hasNextQuestion = !"".equals(formField.getNextQuestionId()) && formField.getNextQuestionId() != null;
        boolean hasNextQuestionIdAfterAnswer = !"".equals(formFieldPageFragment.getQuestionIdNexFromAnswer()) && formFieldPageFragment.getQuestionIdNexFromAnswer() != null;

        int index = -1;
        if (hasNextQuestionIdAfterAnswer) {
            index = this.getPageIndexForQuestionId(formFieldPageFragment.getQuestionIdNexFromAnswer());
        } else if (hasNextQuestion) {
            index = this.getPageIndexForQuestionId(formField.getNextQuestionId());
        }

        // Go to the next question or the ending one
        if (index == -1) {
            complete();
        } else {
            goToNextField(index);
        }
    }

   /**
    * getCurrentFocus can be null; the exception is reported as a warning and the transition still
    * happens.
    */
   private void goToNextField(int index) {
        try {
            KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
        }

        crossFadeViewPager(index);
    }

    /**
     * Fades the pager out, switches pages without the slide animation while it is invisible,
     * checks the new field can render, then fades back in.
     */
    private void crossFadeViewPager(final int newIndex) {
        viewpager.setAlpha(1f);
        viewpager.animate().alpha(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewpager.setCurrentItem(newIndex, false);
                protectUnrenderableField(true);
                fadeInViewpager();
            }
        });
    }

    private void fadeInViewpager() {
        viewpager.setAlpha(0f);
        // The listener is cleared because a view's animator keeps it across animations; without
        // this, the fade-in's end would switch pages again.
        viewpager.animate().alpha(1f).setDuration(ANIMATION_DURATION).setListener(null);
    }

    /**
     * Clears the page's recommendations, then runs each recommendation algorithm of the current
     * field as JavaScript. Each script begins with "responses = <formData JSON>; caseData = <case
     * JSON>;" and appends "var rank = <condition>;if (rank > 0) {<instructions>}". The script's
     * result becomes a Recommendation, and a null or "undefined" result is dropped. Each algorithm
     * gets its own evaluator, and results arrive through callbacks.
     */
    private void processRecommendations() {
        final FormFieldPageFragment formFieldPageFragment = (FormFieldPageFragment) adapter.getRegisteredFragment(viewpager.getCurrentItem());

        if (formFieldPageFragment == null) {
            return;
        }

        final FormField field = this.fields.get(viewpager.getCurrentItem());
        formFieldPageFragment.clearRecommendations();

        // The callback holds the activity only weakly, so a pending evaluation does not keep a
        // closed activity in memory.
        final WeakReference<FormActivity> thisFormActivity = new WeakReference<FormActivity>(this);

        if (field.getRecommendationAlgorithms() != null && !field.getRecommendationAlgorithms().isEmpty()) {
            Case associatedCase = db.getCase(Utils.caseId);
            try {
                String script = "responses = " + this.formData.toJsonObject(true).toString() + "; caseData = " + associatedCase.getDataJson() + ";";
                for (final RecommendationAlgorithm recommendationAlgorithm : field.getRecommendationAlgorithms()) {
                    String updatedScript = script;
                    updatedScript += "var rank = " + recommendationAlgorithm.getCondition() + ";";
                    updatedScript += "if (rank > 0) {";
                    updatedScript += recommendationAlgorithm.getInstructions();
                    updatedScript += "}";

                    JsEvaluator jsEvaluator = new JsEvaluator(this);
                    jsEvaluator.evaluate(updatedScript, new JsCallback() {
                        @Override
                        public void onResult(String result) {
                            if (result == null || result.equals("undefined")) {
                                return; // Error
                            }

                            if (thisFormActivity != null) {
                                thisFormActivity.get().addRecommendation(new Recommendation(recommendationAlgorithm, result));
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                Bugsnag.notify(e);
            }
        }
    }

    /**
     * Adds to whichever page is current when the script result arrives; it is dropped if that
     * fragment or its recommendations view does not exist yet.
     */
    public void addRecommendation(Recommendation recommendation) {
        FormFieldPageFragment formFieldPageFragment = (FormFieldPageFragment) adapter.getRegisteredFragment(viewpager.getCurrentItem());

        if (formFieldPageFragment != null && formFieldPageFragment.tvRecommendations != null) {
            formFieldPageFragment.addRecommendation(recommendation);
        }
    }

    /**
     * Walks forward from a field until it reaches one the user must answer. A pre-answered field
     * follows nextQuestionIdIfAbsent when its response is empty and that link exists, and
     * nextQuestionId otherwise. A hidden field stores its preset value, logs it, and follows its
     * next link, or returns -1 without one. For example, with A pre-answered pointing to C, C
     * hidden pointing to D, and D plain, starting at A returns D's index.
     */
    public int getNextFieldIndex(int startIndex, List<FormField> fields) {
        FormField field = fields.get(startIndex);
        FormFieldResponse response = this.form.getPreFormResponse(field);

        if (response != null) {
            int nextIndex;

            if (response.isEmpty() && field.getNextQuestionIdIfAbsent() != null) {
                nextIndex = this.findFormFieldIndex(fields, field.getNextQuestionIdIfAbsent());
            } else {
                nextIndex = this.findFormFieldIndex(fields, field.getNextQuestionId());
            }

            return this.getNextFieldIndex(nextIndex, fields);
        }

        if (field.isHidden()) {
            FormFieldResponse formFieldResponse = field.createValuedResponse();
            this.formData.setFieldResponse(formFieldResponse);
            logAction(formFieldResponse);
            if (!field.hasNextQuestion()) {
                return -1;
            }

            int index = this.findFormFieldIndex(fields, field.getNextQuestionId());
            return this.getNextFieldIndex(index, fields);
        }

        return startIndex;
    }

    /**
     * Returns 0 when no field has the key, so a broken link leads to the first field.
     */
    public int findFormFieldIndex(List<FormField> fields, String key) {
        for (int i = 0; i < fields.size(); i++) {
            FormField item = fields.get(i);
            if (key.equals(item.getId())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Validates and stores the current check-in field by type, saves the form, then moves on only
     * if the response was accepted. An unlisted type leaves responseIsValid false, so the page
     * stays, though the form is still saved.
     */
    public void processField() {
        responseIsValid = false;

        int index = viewpager.getCurrentItem();
        String type = this.fields.get(index).getType();
        FormField formField = this.fields.get(index);
        Utils.logBreadcrumb("Form: Process Field - " + formField.getKey());

        FormFieldPageFragment formFieldPageFragment = (FormFieldPageFragment) adapter.getRegisteredFragment(index);

        switch (type) {
            case "single_choice":
                this.processSingleChoiceInput(formFieldPageFragment, formField);
                break;
            case "multiple_choice":
                this.processMultipleChoiceInput(formFieldPageFragment, formField);
                break;
            case "string":
                this.processFreeTextInput(formFieldPageFragment, formField);
                break;
            case "number":
                this.processNumberInput(formFieldPageFragment, formField);
                break;
        }

        // Saving before the transition means the database already holds this answer if the next
        // step completes or leaves the activity.
        saveFormState();
        transitionToNextField(formFieldPageFragment, formField);
    }

    /**
     * Saves the answers, then starts the completion activity with the serialized form under
     * "form", and finishes so back does not return to the form.
     */
    public void complete() {
        db.updateCurrentCheckinFormResponse(this.formData);
        Intent intent = new Intent(this, this.completionActivity);
        Bundle bundle = new Bundle();
        bundle.putSerializable("form", this.form);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Logs {field key: response array} as a "checkin_response" set action with the current
     * check-in sync token. A failed token lookup is reported as a warning and the entry is logged
     * with a null token. The title-based type, with spaces turned to underscores (e.g. "Wound
     * Check" to "Wound_Check"), is used only for the serialization-error entry, which holds just
     * the field key.
     */
    protected void logAction(FormFieldResponse response) {
        String type = "checkin_response";
        String syncToken = null;
        // Non check-in forms use their title as the error log type
        if (!form.isCheckinForm()) {
            type = form.getTitle().replaceAll(" ", "_");
        } else {
            try {
                syncToken = db.getCurrentCheckinSyncToken();
            } catch (Exception e) {
                Bugsnag.notify(e, Severity.WARNING);
            }
        }

        try {
            JSONObject json = new JSONObject();
            json.put(response.getField().getKey(), response.toJsonArray());

            ActionLog.logAction(db, "set", "checkin_response", syncToken, json.toString());
        } catch (JSONException e) {
            HashMap map = new HashMap<String, String>();
            map.put("field", response.getField().getKey());
            ActionLog.logAction(db, "set", type + "_error_serializing", syncToken, map);
        }
    }

    /**
     * Logs one collected case or patient answer with no sync token. The type comes from the form
     * type, and check-in leaves it as an empty string.
     */
    protected void logAction(String key) {
        HashMap data = new HashMap<String, String>();
        data.put(key, newCaseOrPatientData.get(key));

        String type = "";
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
                type = "case_creation_response";
                break;
            case FormTypes.TYPE_CASE_EDIT:
                type = "case_edit_response";
                break;
            case FormTypes.TYPE_CASE_CLOSE:
                type = "case_close_response";
                break;
            case FormTypes.TYPE_PATIENT_CREATION:
                type = "patient_creation_response";
                break;
        }

        ActionLog.logAction(db, "set", type, null, data);
    }

    /**
     * An empty date string goes to handleValidateNextQuestion; a non-empty one is stored and
     * logged under the question key.
     */
    private void validateDateInput(QuestionPageFragment qpFragment, Question currentQuestion){
        String dateInput = qpFragment.getDateInput();

        if (!dateInput.isEmpty()) {
            isNext = true;
            newCaseOrPatientData.put(qpFragment.getKeyQuestion(), dateInput);

            logAction(qpFragment.getKeyQuestion());
        } else {
            handleValidateNextQuestion(currentQuestion, qpFragment);
        }
    }

    /**
     * Stores the checked answer's id. For the "question_set_id" question, that id is also parsed
     * as a long into Utils.questionSetId.
     */
    private void validateSingleChoiceInput(QuestionPageFragment qpFragment, Question currentQuestion) {
        if (qpFragment.isCheckRadio()) {

            isNext = true;
            newCaseOrPatientData.put(qpFragment.getKeyQuestion(), qpFragment.getAnswerIdCheck());

            logAction(qpFragment.getKeyQuestion());

            if ("question_set_id".equals(qpFragment.getKeyQuestion())) {
                Utils.questionSetId = Long.parseLong(qpFragment.getAnswerIdCheck());
            }
        } else {
            handleValidateNextQuestion(currentQuestion, qpFragment);
        }
    }

    /**
     * Selected answer ids are read from the Question model rather than the fragment. They are
     * stored as a Gson JSON array; for example, answers "3" and "5" become ["3","5"].
     */
    private void validateMultipleChoiceInput(QuestionPageFragment qpFragment, Question currentQuestion) {
        List<String> idCheckArray = new ArrayList<>();
        for (Answer ans : currentQuestion.getAnswers()) {
            if (ans.isSelected()) {
                idCheckArray.add(ans.getAnswerId());
            }
        }

        if (!idCheckArray.isEmpty()) {
            isNext = true;

            Gson gson = new Gson();
            String jsonCartList = gson.toJson(idCheckArray);
            newCaseOrPatientData.put(qpFragment.getKeyQuestion(), jsonCartList);

            logAction(qpFragment.getKeyQuestion());

            if ("question_set_id".equals(qpFragment.getKeyQuestion())) {
                Utils.questionSetId = Long.parseLong(qpFragment.getAnswerIdCheck());
            }
        } else {
            handleValidateNextQuestion(currentQuestion, qpFragment);
        }
    }

    /**
     * Case forms store and log the text. A "name" answer becomes the case title, with subtitle
     * "Pending Sync" if none is set, and a question worded "Wound Location" or "Location" sets the
     * subtitle. Patient creation checks the question's regex when it has one; a failing entry
     * shows the question's message and leaves isNext false. Patient answers are stored without
     * logging.
     */
    private void validateFreeTextInput(QuestionPageFragment qpFragment, Question currentQuestion) {
        String freeTextInput = qpFragment.getFreeTextInput();
        if (!freeTextInput.isEmpty()) {
            switch (formType) {
                case FormTypes.TYPE_CASE_CREATION:
                case FormTypes.TYPE_CASE_EDIT:
                case FormTypes.TYPE_CASE_CLOSE:
                    isNext = true;
                    newCaseOrPatientData.put(qpFragment.getKeyQuestion(), freeTextInput);

                    logAction(qpFragment.getKeyQuestion());

                    if ("name".equals(qpFragment.getKeyQuestion())) {
                        Utils.caseTitle = freeTextInput;
                        if (Utils.caseSubTitle == null) {
                            Utils.caseSubTitle = "Pending Sync";
                        }
                    }

                    if (currentQuestion.getQuestion().equals("Wound Location")
                            || currentQuestion.getQuestion().equals("Location")) {
                        Utils.caseSubTitle = freeTextInput;
                    }

                    break;
                case FormTypes.TYPE_PATIENT_CREATION:
                    Question question = arrayQuestion.get(viewpager.getCurrentItem());
                    if (question.getValidation_regex() != null && !ValidationUtils.isValidForCreatePatient(freeTextInput, question.getValidation_regex())) {
                        DialogUtils.showInvalidEntryAlertMessage(this, question.getValidation_regex_message());
                    } else {
                        isNext = true;
                        newCaseOrPatientData.put(qpFragment.getKeyQuestion(), freeTextInput);
                    }
                    break;
            }
        } else {
            handleValidateNextQuestion(currentQuestion, qpFragment);
        }
    }

    /**
     * Question counterpart of getPageIndexForQuestionId. It walks past hidden questions and
     * returns -1 when a hidden chain ends, which nextQuestionListener treats as the end of the
     * form. It returns 0 for an unknown id.
     */
    public int getPageIndex(String questionId) {
        for (int i = 0; i < arrayQuestion.size(); i++) {
            Question item = arrayQuestion.get(i);

            if (item.getId().equals(questionId)) {
                return runningLoadPositionQuestionNext(i, arrayQuestion);
            }
        }

        return 0;
    }

    /**
     * Finds the first question in list order that links to the given id, either directly or
     * through one of its answers. If that question is hidden, the search moves one more step back.
     * It returns 0 when nothing links to the id.
     */
    public int getPreviousQuestionPageIndex(String nextQuestionId) {
        for (int i = 0; i < arrayQuestion.size(); i++) {
            Question question = this.arrayQuestion.get(i);

            if (nextQuestionId.equals(question.getNextQuestionId())) {
                return runningLoadPositionQuestionPrevious(i);
            }

            if (question.getAnswers() != null) {
                for (Answer answer: question.getAnswers()) {
                    if (nextQuestionId.equals(answer.getNextQuestionId())) {
                        return runningLoadPositionQuestionPrevious(i);
                    }
                }
            }

        }

        return 0;
    }

    /**
     * Moves the first visible question to the front, recording hidden questions passed on the way.
     */
    public List<Question> completedArrayQuestionCase(List<Question> arrayQuestion) {
        // For example, with [H hidden linking to B, A, B], H's value is recorded and B's index 2
        // comes back, giving [B, H, A]. The other entries keep their order, and a list whose first
        // question is visible comes back unchanged.
        int index = runningLoadPositionQuestionNext(0, arrayQuestion);
        List<Question> questions = new ArrayList<>();
        questions.add(arrayQuestion.get(index));
        for (int i = 0; i < arrayQuestion.size(); i++) {
            if (index != i) {
                questions.add(arrayQuestion.get(i));
            }
        }
        return questions;
    }

    /**
     * Returns the index itself for a visible question. A hidden one records key and value, logs
     * them, updates the case title, subtitle or question set id for those keys, and follows its
     * next link. It returns -1 when the link is missing or empty.
     */
    public int runningLoadPositionQuestionNext(int index, List<Question> arrayQuestion) {
        if (arrayQuestion.get(index).getType().equals("hidden")) {
            newCaseOrPatientData.put(arrayQuestion.get(index).getKey(), arrayQuestion.get(index).getValue());

            logAction(arrayQuestion.get(index).getKey());

            if (arrayQuestion.get(index).getKey().equals("name")) {
                Utils.caseTitle = arrayQuestion.get(index).getValue();
                if (Utils.caseSubTitle == null) {
                    Utils.caseSubTitle = "Pending Sync";
                }
            }

            if ("question_set_id".equals(arrayQuestion.get(index).getKey())) {
                Utils.questionSetId = Long.parseLong(arrayQuestion.get(index).getValue());
            }

            if (arrayQuestion.get(index).getNextQuestionId() != null && !"".equals(arrayQuestion.get(index).getNextQuestionId())) {
                int nextIndex = this.findQuestionIndex(arrayQuestion, arrayQuestion.get(index).getNextQuestionId());
                return runningLoadPositionQuestionNext(nextIndex, arrayQuestion);
            } else {
                return -1;
            }
        }
        return index;
    }

    /**
     * A hidden question is replaced by the question whose own next link points to it, passed
     * through runningLoadPositionQuestionNext. That call returns the question as is when it is
     * visible, and records hidden values again on the way.
     */
    public int runningLoadPositionQuestionPrevious(int index) {
        if (arrayQuestion.get(index).getType().equals("hidden")) {
            return runningLoadPositionQuestionNext(findNextQuestionIndex(arrayQuestion.get(index).getId()), arrayQuestion);
        }
        return index;
    }

    /**
     * Returns 0 when no question has the id, which points at the first question.
     */
    public int findQuestionIndex(List<Question> questions, String questionId) {
        for (int i = 0; i < questions.size(); i++) {
            Question item = questions.get(i);
            if (questionId.equals(item.getId())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Only question-level next links are checked here, not answer links; returns 0 when none
     * match.
     */
    public int findNextQuestionIndex(String nextQuestionId) {
        for (int i = 0; i < arrayQuestion.size(); i++) {
            Question item = arrayQuestion.get(i);
            if (nextQuestionId.equals(item.getNextQuestionId())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Validates the current case or patient page by question type, then tries to advance. For
     * non-patient forms nextQuestionListener is called even when validation failed; it does
     * nothing while isNext is false. Unlisted types leave isNext false. Check-in forms are ignored
     * here.
     */
    public void actionNext() {
        // Validate input
        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                isNext = false;
                final int index = viewpager.getCurrentItem();
                final Question currentQuestion = arrayQuestion.get(index);
                final QuestionPageFragment qpFragment = (QuestionPageFragment) adapter.getRegisteredFragment(index);
                switch (arrayQuestion.get(index).getType()){
                    case "string":
                        validateFreeTextInput(qpFragment, currentQuestion);
                        break;
                    case "single_choice":
                        validateSingleChoiceInput(qpFragment, currentQuestion);
                        break;
                    case "multiple_choice":
                        validateMultipleChoiceInput(qpFragment, currentQuestion);
                        break;
                    case "date_time":
                        validateDateInput(qpFragment, currentQuestion);
                        break;
                }

                if (formType == FormTypes.TYPE_PATIENT_CREATION) {
                    // The duplicate lookup runs after every accepted patient page. It uses
                    // whatever mrn, first_name, last_name and dob values have been collected so
                    // far; keys not yet answered are passed as null.
                    if (isNext && validateDuplicates()) {
                        nextQuestionListener(qpFragment, currentQuestion);
                    }
                } else {
                    nextQuestionListener(qpFragment, currentQuestion);
                }
                break;
        }
    }

    @Override
    public void isAnswerListener() {
        actionNext();
    }

    @Override
    public void caseCreationDone() {
        hideKeyboard();

        switch (fromScreen) {
            case FROM_CASE_LIST:
                goToSingleCaseActivity();
                break;
            case FROM_PATIENT_CREATION:
                goToCaseListActivity();
                break;
        }
    }

    @Override
    public void caseEditDone() {
        hideKeyboard();
        setEditCaseResultOk();
    }

    @Override
    public void caseCloseDone(String caseName) {
        hideKeyboard();

        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "case");

        Class intentClass = CaseListActivity.class;
        String toastMessage = "Case closed: " + caseName;

        if (SingleCaseActivity.singleCaseActivity != null) {
            SingleCaseActivity.singleCaseActivity.finish();
        }

        if (CaseListActivity.caseListActivity != null) {
            CaseListActivity.caseListActivity.updateList();

            if (CaseListActivity.caseListActivity.cases.size() == 0) {
                CaseListActivity.caseListActivity.finish();

                intentClass = PatientListActivity.class;
                toastMessage = "Case closed and patient archived: " + caseName;
            }
        }

        if (PatientListActivity.patientListActivity != null) {
            PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate();
        }

        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, intentClass);
        startActivity(intent);
        finish();
    }

    private void setEditCaseResultOk() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    private void goToSingleCaseActivity() {
        startActivity(SingleCaseActivity.getLaunchIntent(this));
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    /**
     * Opens the patient's case list, loaded by the token this form received, with the "OPEN_CASE"
     * message for that screen.
     */
    private void goToCaseListActivity() {
        Intent intent = new Intent(this, CaseListActivity.class);
        intent.putExtra("PATIENT", db.getPatient(patientIdOrToken));
        intent.putExtra("MESSAGE", "OPEN_CASE");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    /**
     * Runs when a case or patient question has no input. A required question shows an alert and
     * clears isNext. An optional one asks in a non-cancelable dialog whether to skip. Confirming
     * stores an empty string and advances from the dialog's callback; cancelling stays on the
     * page.
     */
    public void handleValidateNextQuestion(final Question currentQuestion, final QuestionPageFragment qpFragment) {
        if (currentQuestion.isRequired()) {
            isNext = false;
            DialogUtils.showFieldRequiredAlertMessage(this);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.validation_question_dialog_title)
                    .setMessage(R.string.validation_question_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm_skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            isNext = true;
                            newCaseOrPatientData.put(qpFragment.getKeyQuestion(), "");
                            nextQuestionListener(qpFragment, currentQuestion);
                        }
                    })
                    .setNegativeButton(R.string.cancel_skip, null)
                    .show();
        }
    }

    /**
     * && binds tighter than ||, so the first branch covers both "not accepted" (nothing happens)
     * and "the question has its own next link" (jump to that page). Otherwise an answer's next
     * link is followed, and a -1 there ends the case form through its task. With no link at all,
     * the case form ends through its task or patient creation completes. For example, isNext true
     * with next id "q4" jumps to q4's page.
     */
    public void nextQuestionListener(QuestionPageFragment qpFragment, Question currentQuestion) {
        if (!"".equals(currentQuestion.getNextQuestionId()) && currentQuestion.getNextQuestionId() != null || !isNext) {
            if (isNext) {
                int index = getPageIndex(currentQuestion.getNextQuestionId());
                viewpager.setCurrentItem(index, false);
            }
        } else {
            if (!"".equals(qpFragment.getQuestionIdNextFromAnswer()) && qpFragment.getQuestionIdNextFromAnswer() != null) {
                int index = getPageIndex(qpFragment.getQuestionIdNextFromAnswer());
                if (index == -1) {
                    switch (formType) {
                        case FormTypes.TYPE_CASE_CREATION:
                            new CaseCreateTask(this, db, patientIdOrToken, newCaseOrPatientData, this).execute();
                            break;
                        case FormTypes.TYPE_CASE_EDIT:
                            new CaseEditTask(db, caseIdOrToken, newCaseOrPatientData, this).execute();
                            break;
                        case FormTypes.TYPE_CASE_CLOSE:
                            new CaseCloseTask(db, caseIdOrToken, newCaseOrPatientData, this).execute();
                            break;
                    }
                } else {
                    viewpager.setCurrentItem(index, false);
                }
            } else {
                switch (formType) {
                    case FormTypes.TYPE_CASE_CREATION:
                        new CaseCreateTask(this, db, patientIdOrToken, newCaseOrPatientData, this).execute();
                        break;
                    case FormTypes.TYPE_CASE_EDIT:
                        new CaseEditTask(db, caseIdOrToken, newCaseOrPatientData, this).execute();
                        break;
                    case FormTypes.TYPE_CASE_CLOSE:
                        new CaseCloseTask(db, caseIdOrToken, newCaseOrPatientData, this).execute();
                        break;
                    case FormTypes.TYPE_PATIENT_CREATION:
                        completePatientCreation();
                        break;
                }
            }
        }
    }

    /**
     * Creates a new sync token for the patient, starts PatientCreationTask with the collected
     * answers, and shows the created message. It then reopens this activity as case creation for
     * that token, marked as coming from patient creation.
     */
    public void completePatientCreation() {
        Long syncToken = SyncUtils.createSyncToken(Utils.currentUser.getID());
        new PatientCreationTask(db, newCaseOrPatientData, formType, patientIdOrToken, syncToken).execute();
        hideKeyboard();
        Toast.makeText(this, R.string.patient_created_message, Toast.LENGTH_LONG).show();
        openCaseCreation(syncToken);
    }

    /**
     * Returns true when the database reports no matching patient. A match hides the keyboard, logs
     * the patient id, shows the duplicate dialog and clears isNext so the page stays.
     */
    private boolean validateDuplicates() {
        String mrn = newCaseOrPatientData.get("mrn");
        String firstName = newCaseOrPatientData.get("first_name");
        String lastName = newCaseOrPatientData.get("last_name");
        Date dob = DateUtils.parseHumanDate(newCaseOrPatientData.get("dob"));
        Patient duplicatePatient = db.getMatchingPatient(mrn, firstName, lastName, dob);

        if (duplicatePatient != null) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
            }

            Utils.logBreadcrumb("Duplicate Patient: found - " + duplicatePatient.getPatientID());
            showDuplicatePatientDialog(duplicatePatient);
            isNext = false;
        }

        return duplicatePatient == null;
    }

    /**
     * The patient description is rendered as HTML. The first button switches to the existing
     * patient; the second only logs and leaves the form open.
     */
    private void showDuplicatePatientDialog(final Patient duplicatePatient) {
        DialogUtils.showDuplicatePatientDialog(this, Html.fromHtml(duplicatePatient.getPatientDescription()),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        goToExistingPatient(duplicatePatient);
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Utils.logBreadcrumb("Duplicate Patient: go back");
                    }
                });
    }

    /**
     * Finishes the creation form and opens the existing patient's case list instead.
     */
    private void goToExistingPatient(Patient duplicatePatient) {

        Intent intent = new Intent(this, CaseListActivity.class);
        intent.putExtra("PATIENT", duplicatePatient);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
        Utils.logBreadcrumb("Duplicate Patient: using duplicate");
    }

    /**
     * Replaces this patient form with a case creation form for the new patient, so back from case
     * creation does not return here.
     */
    private void openCaseCreation(Long patientSyncToken) {
        finish();
        startActivity(FormActivity.getCaseCreationFormIntent(this, patientSyncToken, FROM_PATIENT_CREATION));
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    /**
     * getCurrentFocus is null when no view has focus, and then there is no keyboard window to
     * close.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        }
    }

    /**
     * Closes the form with the slide-right transition used for going back.
     */
    private void hideKeyboardAndFinish() {
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }
}
