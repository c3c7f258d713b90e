/*
 * Builds one question page of a form, choosing a layout and input wiring from the field's type:
 * "string", "number", "single_choice" or "multiple_choice". onCreateView passes through
 * getRootView to initFormElements, which finds the views, fills them from the stored FormResponse
 * and attaches listeners that call back into the hosting FormActivity (processField,
 * setOptionalAnswered, setOptionalUnanswered). Single-choice clicks record the chosen answer's
 * next-question id for the activity to read back. Recommendations pushed in by the activity are
 * grouped by algorithm category and shown as HTML in a WebView dialog. The activity reads typed
 * values through getFreeTextInput and getNumberInput.
 */
package com.prirenia.doctorassistant.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.FormActivity;
import com.prirenia.doctorassistant.adapters.ChoiceListAdapterForForm;
import com.prirenia.doctorassistant.dialogs.DialogOtherAnswer;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.form.Recommendation;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.widgets.NoLineReturnEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Also registered as a list item listener, but the choice lists use their own anonymous listeners,
 * so the fragment's onItemClick is not the one that handles item clicks.
 */
public class FormFieldPageFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned only by initNumberFormElements, so it is null on pages of other types.
     */
    public EditText etNumber;
    /**
     * Assigned only by initStringFormElements, so it is null on pages of other types.
     */
    public NoLineReturnEditText editTextFreeTextInput;
    private ListView lvSingleChoice;
    private ChoiceListAdapterForForm singleChoiceAdapter;
    /**
     * Next-question id of the last clicked single-choice answer; the activity reads it through
     * getQuestionIdNexFromAnswer.
     */
    private String questionIdNext;
    /**
     * Becomes true on a single-choice item click and is set before any body dialog opens, so it is
     * already true even when that dialog is cancelled.
     */
    private boolean isClickRadio = false;
    private ListView lvMultipleChoice;
    private ChoiceListAdapterForForm multipleChoiceAdapter;
    private FormField formField;
    private FormResponse formResponse;
    public TextView tvRecommendations;
    /**
     * Found only in the multiple-choice layout; while it is null, addRecommendation and
     * clearRecommendations do nothing.
     */
    private Button btnViewRecommendations;
    /**
     * Keyed by algorithm category. A list is created only in addRecommendation, just before its
     * first item is added, so no list in the map is ever empty.
     */
    private HashMap<String, ArrayList<Recommendation>> recommendations = new HashMap<>();
    public TextView tvLastResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field and the response both arrive as serializable arguments, so the fragment must
        // be created with both keys set or the getters below fail on null.
        formField = (FormField) getArguments().getSerializable("form_field");
        formResponse = (FormResponse) getArguments().getSerializable("form_response");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the two objects under the same keys used for the arguments.
        outState.putSerializable("form_field", formField);
        outState.putSerializable("form_response", formResponse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getRootView(inflater, container);
    }

    public ViewGroup getRootView(LayoutInflater inflater, ViewGroup container) {
        String formFieldType = formField.getType();
        // The date layout is inflated first and tagged with the type; one of the four known types
        // replaces it with its own layout, so only an unrecognised type keeps this tagged view.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_question_date, container, false);
        rootView.setTag(formFieldType);

        switch (formFieldType) {
            case "string":
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_question_free_text, container, false);
                break;
            case "number":
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_question_number, container, false);
                break;
            case "single_choice":
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_question_single_choice, container, false);
                break;
            case "multiple_choice":
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_question_multiple_choice, container, false);
                break;
        }
        // Called with the same type string, so the view ids searched for there match the layout
        // chosen here.
        initFormElements(formFieldType, rootView);
        return rootView;
    }

    public FormField getFormField() {
        return formField;
    }

    public void clearRecommendations() {
        if (btnViewRecommendations == null) {
            return;
        }
        recommendations.clear();
        btnViewRecommendations.setVisibility(View.GONE);
    }

    /**
     * Groups by category. For example, two recommendations whose algorithms share category "X" end
     * up in one list under "X", and the view button is shown as soon as the first one is added.
     */
    public void addRecommendation(Recommendation recommendation) {
        if (btnViewRecommendations == null) {
            return;
        }
        String category = recommendation.getAlgorithm().getCategory();
        if (!recommendations.containsKey(category)) {
            recommendations.put(category, new ArrayList<Recommendation>());
        }
        recommendations.get(category).add(recommendation);
        btnViewRecommendations.setVisibility(View.VISIBLE);
    }

    public void showRecommendations() {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Rendered as a single HTML string with no base URL, so any links inside recommendation
        // HTML have no page to resolve against.
        webView.loadDataWithBaseURL(null, getHtmlToDisplayInWebView(), "text/html", "ascii", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recommendations);
        builder.setView(webView);
        builder.setNegativeButton(R.string.recommendations_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private String getHtmlToDisplayInWebView() {
        ArrayList<ArrayList<Recommendation>> list = new ArrayList<>(recommendations.values());
        Collections.sort(list, new Comparator<ArrayList<Recommendation>>() {
            @Override
            public int compare(ArrayList<Recommendation> firstRecommendation, ArrayList<Recommendation> secondRecommendation) {
                // Each category is ordered by the order value of its first recommendation's
                // algorithm; get(0) relies on every list in the map being non-empty.
                Integer firstRecommendationOrder = Integer.valueOf(firstRecommendation.get(0).getAlgorithm().getOrder());
                Integer secondRecommendationOrder = Integer.valueOf(secondRecommendation.get(0).getAlgorithm().getOrder());
                return firstRecommendationOrder.compareTo(secondRecommendationOrder);
            }
        });

        // The HTML is a leading line break, then each category as an h3 heading followed by the
        // raw HTML of its recommendations in insertion order. For example, categories A (order 2)
        // and B (order 1) produce B's heading and items before A's.
        String html = "<br/>";
        for (ArrayList<Recommendation> categoryList : list) {
            html += "<h3>" + categoryList.get(0).getAlgorithm().getCategory() + "</h3>";
            for (Recommendation recommendation : categoryList) {
                html += recommendation.getHtml();
            }
        }

        return html;
    }

    private void setupTextInput(final EditText textInput) {
        textInput.requestFocus();

        // Prefills from the first component's body of a previously saved response. An absent or
        // empty response, or a null or empty body, leaves the input blank.
        if (formResponse.getResponse(formField) != null && !formResponse.getResponse(formField).isEmpty()) {
            String response = formResponse.getResponse(formField).getComponents().get(0).getBody();
            if (response != null && !response.isEmpty()) {
                textInput.setText(response);
            }
        }

        // Only optional fields report typing back to the activity; required fields are presumably
        // checked when the field is processed.
        if (!formField.isRequired()) {
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit reports either answered (text not empty) or unanswered (text
                    // empty), so deleting the last character switches an optional field back to
                    // unanswered.
                    if (textInput.getText().toString().length() > 0) {
                        ((FormActivity) getActivity()).setOptionalAnswered();
                    }
                    else {
                        ((FormActivity) getActivity()).setOptionalUnanswered();
                    }
                }
            });
        }
    }

    private void initFormElements(String type, ViewGroup rootView) {
        switch (type) {
            case "string":
                initStringFormElements(rootView);
                break;
            case "number":
                initNumberFormElements(rootView);
                break;
            case "single_choice":
                initSingleChoiceFormElements(rootView);
                break;
            case "multiple_choice":
                initMultiChoiceFormElements(rootView);
                break;
        }

        // Populate the last response
        if (tvLastResponse != null) {
            // Cleared first so that a view reused for another field shows no stale text.
            tvLastResponse.setText("");

            // Shown only when the last response holds exactly one value; multi-value or empty
            // histories show nothing.
            if (formField.getLastResponse() != null && formField.getLastResponse().size() == 1) {
                String lastResponse = formField.getLastResponse().get(0);
                if (lastResponse != null && !lastResponse.isEmpty()) {
                    tvLastResponse.setText("Previously: " + lastResponse);
                }
            }
        }

        // Only the multiple-choice page assigns this button, so only that page gets the dialog
        // listener.
        if (btnViewRecommendations != null) {
            btnViewRecommendations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRecommendations();
                }
            });
        }
    }

    private void initStringFormElements(View rootView) {
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_free_text);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(formField.getQuestion());

        // The free-text input and the last-response view are found before setupTextInput, since
        // that method prefills the input and initFormElements later writes to the last-response
        // view.
        editTextFreeTextInput = (NoLineReturnEditText) rootView.findViewById(R.id.et_free_text_input);
        tvLastResponse = (TextView) rootView.findViewById(R.id.tv_last_response);
        editTextFreeTextInput.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        setupTextInput(editTextFreeTextInput);
        // Consuming every editor action means the enter or done key neither moves focus nor closes
        // the keyboard.
        editTextFreeTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // In case the user presses enter, keep the keyboard open.
                return true;
            }
        });
    }

    private void initNumberFormElements(View rootView) {
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_number);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(formField.getQuestion());

        TextView tvNumberUnit = (TextView) rootView.findViewById(R.id.tv_number_unit);
        tvNumberUnit.setText(formField.getUnit());

        tvLastResponse = (TextView) rootView.findViewById(R.id.tv_last_response);

        etNumber = (EditText) rootView.findViewById(R.id.et_number);
        // When the field allows not-applicable, the NA button empties the number and processes the
        // field right away, so the answer is submitted as an empty value.
        if (formField.hasNa()) {
            Button btnNA = (Button) rootView.findViewById(R.id.btn_na);
            btnNA.setVisibility(View.VISIBLE);
            btnNA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etNumber.setText("");
                    ((FormActivity) getActivity()).processField();
                }
            });
        }
        etNumber.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        setupTextInput(etNumber);
        // Consumes every editor action, as on the free-text page, so the keyboard stays open.
        etNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // In case the user presses enter, keep the keyboard open.
                return true;
            }
        });
    }

    private void initSingleChoiceFormElements(View rootView) {
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_single_choice);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(formField.getQuestion());
        // The single-choice page assigns no last-response view or recommendations button, so those
        // parts of initFormElements are skipped for it.
        lvSingleChoice = (ListView) rootView.findViewById(R.id.listview);
        setupSingleChoice(formField.getAnswers());
    }

    private void initMultiChoiceFormElements(View rootView) {
        // The recommendation views are taken from this layout, which makes this the one page type
        // where the recommendation methods have an effect.
        tvRecommendations = (TextView) rootView.findViewById(R.id.tv_recommendations);
        btnViewRecommendations = (Button) rootView.findViewById(R.id.btn_view_recommendations);
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_multiple_choice);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(formField.getQuestion());
        lvMultipleChoice = (ListView) rootView.findViewById(R.id.lv_multiple_choice);
        setupMultipleChoice(formField.getAnswers());
    }

    private void setupMultipleChoice(final ArrayList<FormFieldAnswer> answerList) {
        // The adapter is built on the field's own answer objects, so selection and body changes
        // made in the click handler are stored in those objects and redrawn after
        // notifyDataSetChanged.
        multipleChoiceAdapter = new ChoiceListAdapterForForm(getActivity(), answerList, formField, formResponse);
        lvMultipleChoice.setAdapter(multipleChoiceAdapter);

        lvMultipleChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                final FormFieldAnswer currentEntry = answerList.get(position);

                // Answers that need a body open a dialog: saving selects the answer and stores the
                // text, clearing deselects it and drops the text, and cancelling leaves it as it
                // was.
                if (currentEntry.requiresBody()) {
                    // Show dialog for optional body / body required
                    currentEntry.showDialogOtherAnswer(getActivity(), new DialogOtherAnswer.OtherAnswerCallBack() {
                        @Override
                        public void saveListener(String body) {
                            currentEntry.setSelected(true);
                            currentEntry.setBody(body);
                            multipleChoiceAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void clearListener() {
                            currentEntry.setSelected(false);
                            currentEntry.setBody(null);
                            multipleChoiceAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void cancelListener() {

                        }
                    });

                } else {
                    // Simply toggle the value
                    currentEntry.setSelected(!currentEntry.isSelected());
                    multipleChoiceAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    private void setupSingleChoice(final ArrayList<FormFieldAnswer> answerList) {
        singleChoiceAdapter = new ChoiceListAdapterForForm(getActivity(), answerList, formField, formResponse);
        lvSingleChoice.setAdapter(singleChoiceAdapter);

        lvSingleChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                final FormFieldAnswer currentEntry = answerList.get(position);

                // The next-question id is taken on click, before any dialog result, so cancelling
                // a body dialog still leaves this answer's id recorded.
                questionIdNext = currentEntry.getNextQuestionId();

                isClickRadio = true;

                if (currentEntry.requiresBody()) {
                    // Show dialog for optional body / body required
                    currentEntry.showDialogOtherAnswer(getActivity(), new DialogOtherAnswer.OtherAnswerCallBack() {
                        @Override
                        public void saveListener(String body) {
                            // Deselect all, select current entry, set body
                            for (int i = 0; i < answerList.size(); i++) {
                                answerList.get(i).setBody(null);
                                answerList.get(i).setSelected(false);
                            }
                            currentEntry.setSelected(true);
                            currentEntry.setBody(body);
                            singleChoiceAdapter.notifyDataSetChanged();

                            ((FormActivity) getActivity()).processField();

                        }

                        @Override
                        public void clearListener() {
                            // Deselect all, set all body values to null
                            for (int i = 0; i < answerList.size(); i++) {
                                answerList.get(i).setBody(null);
                                answerList.get(i).setSelected(false);
                            }

                            singleChoiceAdapter.notifyDataSetChanged();

                            ((FormActivity) getActivity()).processField();
                        }

                        @Override
                        public void cancelListener() {
                            System.out.println("cancel click ..");
                        }
                    });

                } else {
                    // Deselect all, select current entry
                    for (int i = 0; i < answerList.size(); i++) {
                        answerList.get(i).setBody(null);
                        answerList.get(i).setSelected(false);
                    }

                    currentEntry.setSelected(true);
                    singleChoiceAdapter.notifyDataSetChanged();

                    // processField runs 100 ms after the adapter is notified, on a Handler bound
                    // to the thread that made the click, which lets the list draw the new
                    // selection before the activity processes the field.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FormActivity) getActivity()).processField();
                        }
                    }, 100);
                }
            }

        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

    }

    public String getFreeTextInput() {
        // Trimmed, so leading or trailing spaces are dropped; calling it on a page that is not a
        // free-text page dereferences a null field.
        return editTextFreeTextInput.getText().toString().trim();
    }

    public String getNumberInput() {
        // Trimmed as well; an NA press leaves it empty, and on a page that is not a number page
        // the field is null.
        return etNumber.getText().toString().trim();
    }

    public String getQuestionIdNexFromAnswer() {
        // Holds null until a single-choice answer has been clicked.
        return questionIdNext;
    }

    public boolean isCheckRadio() {
        return isClickRadio;
    }
}
