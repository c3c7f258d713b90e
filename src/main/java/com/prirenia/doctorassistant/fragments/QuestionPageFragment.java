/*
 * Builds one page of a question form from a single Question and gathers the user's answer on that
 * page. The question's type picks a layout and a setup method: a date field opens a picker dialog,
 * a free-text field ignores Enter, a single-choice list keeps exactly one answer selected, and a
 * multiple-choice list toggles answers on and off. Answer selection is stored on the question's
 * Answer objects themselves. The single-choice click also records the chosen answer id and next
 * question id, then notifies the host activity through AnswerCallBack. The host reads results back
 * through the getters, so each getter fits only the page type that set its field.
 */
package com.prirenia.doctorassistant.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.codetroopers.betterpickers.datepicker.DatePickerDialogFragment;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.BaseFragment;
import com.prirenia.doctorassistant.adapters.SingleChoiceAdapter;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.model.form.Answer;
import com.prirenia.doctorassistant.model.form.Question;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.widgets.NoLineReturnEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Registers itself as the picker's date handler, so dates chosen in the dialog arrive in
 * onDialogDateSet.
 */
@SuppressLint("ValidFragment")
public class QuestionPageFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, DatePickerDialogFragment.DatePickerDialogHandler {

    private EditText etDate;
    /**
     * These three fields stay -1 until showDateWidget first parses the date text. After that they
     * hold the last parsed date, with the month zero-based, and are reused when the text is empty
     * or cannot be parsed.
     */
    private int dayOfMonthFinal              = -1;
    private int monthOfYearFinal             = -1;
    private int yearFinal                     = -1;
    private ListView lvSingleChoice = null, lvMultipleChoice;

    private SingleChoiceAdapter singleChoiceAdapter;
    private SingleChoiceAdapter multipleChoiceAdapter;

    /**
     * Becomes true on the first single-choice click and is never set back to false.
     */
    private boolean isClickRadio            = false;

    /**
     * Assigned only for "string" questions, so it stays null on other page types.
     */
    public NoLineReturnEditText editTextFreeTextInput;

    public QuestionPageFragment() {
        setBroken(); // created without a question, e.g. when restored by the framework
    }
    /**
     * Both ids are null until a single-choice answer is clicked; after that they hold the values
     * of the most recent click.
     */
    private String questionIdNext, answerIdCheck;

    /**
     * Year of the last date accepted from the picker; it is 0 until one is accepted.
     */
    public int getYear;
    public String keyQuestion;

    private Question question;

    @SuppressLint("ValidFragment")
    public QuestionPageFragment(Question question) {
        // Clears every answer's selection, so the page starts with nothing chosen even when the
        // Answer objects were selected before.
        this.question = question;
        if (question.getAnswers()!=null) {
            for (Answer answer : question.getAnswers()) {
                answer.setSelected(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host activity must implement this interface: the single-choice click handler casts
     * getActivity() to it and calls it after every selection.
     */
    public interface AnswerCallBack {
        void isAnswerListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (isBroken()) {
            // no question is available, so only an empty date layout is shown
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_question_date, container, false);
            return rootView;
        }

        return getRootView(inflater, container);
    }

    /**
     * Stores the question key, then inflates the layout that matches the type. For a type other
     * than the four listed, the date layout inflated first is returned, tagged with the type, and
     * initFormElements sets nothing up on it.
     */
    public ViewGroup getRootView(LayoutInflater inflater, ViewGroup container) {

        String questionType = question.getType();

        keyQuestion = question.getKey();
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_question_date, container, false);
        rootView.setTag(questionType);

        switch (questionType) {
            case "date_time":
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_question_date, container, false);
                break;
            case "single_choice":
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_question_single_choice, container, false);
                break;
            case "string":
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_question_free_text, container, false);
                break;
            case "multiple_choice":
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_question_multiple_choice, container, false);
                break;
        }
        initFormElements(questionType, rootView);
        return rootView;
    }

    private void initFormElements(String questionType, ViewGroup rootView) {
        switch (questionType) {
            case "date_time":
                initDateTimeFormElements(rootView);
                break;
            case "single_choice":
                initSingleChoiceFormElements(rootView);
                break;
            case "string":
                initStringFormElements(rootView);
                break;
            case "multiple_choice":
                initMultiChoiceFormElements(rootView);
                break;
        }
    }

    private void initDateTimeFormElements(View rootView) {
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_date);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(question.getQuestion());

        etDate = (EditText) rootView.findViewById(R.id.et_date);
        etDate.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        // Pre-fills the field only when it is empty and the question has a value. The value "now"
        // becomes today's date, for example "Mar 05, 2020"; any other value is copied as is.
        if (etDate.getText().length() == 0 && question.getValue()!=null) {
            if (question.getValue().equals("now")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "MMM dd, yyy", Locale.US);
                etDate.setText(simpleDateFormat.format(new Date()));
            } else {
                etDate.setText(question.getValue());
            }

        }

        etDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDateWidget();

            }
        });

    }

    private void initStringFormElements(View rootView) {

        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_free_text);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(question.getQuestion());

        editTextFreeTextInput = (NoLineReturnEditText) rootView.findViewById(R.id.et_free_text_input);
        editTextFreeTextInput.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        // Gives the free-text field focus as soon as the page is built.
        editTextFreeTextInput.requestFocus();
        editTextFreeTextInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true; // consume every editor action, so Enter does nothing
            }
        });
    }



    private void initSingleChoiceFormElements(View rootView) {
        // Sets the activity window's soft-input mode to always hidden, so the keyboard stays
        // closed for a list page.
        hideKeyboard();

        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_single_choice);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(question.getQuestion());

        lvSingleChoice = (ListView) rootView.findViewById(R.id.listview);
        populateRadioGroup(question.getAnswers());
    }

    private void initMultiChoiceFormElements(View rootView) {
        TextView tvQuestion = (TextView) rootView.findViewById(R.id.tv_question_multiple_choice);
        tvQuestion.setTypeface(Utils.getFont(getActivity().getApplicationContext()));
        tvQuestion.setText(question.getQuestion());

        lvMultipleChoice = (ListView) rootView.findViewById(R.id.lv_multiple_choice);

        registerMultipleChoice(question.getAnswers());

    }

    /**
     * Converts the text shown in the field into picker arguments. For example, "Mar 5, 2020" is
     * parsed, reformatted to "2020-03-05" and parsed again, which gives year 120 + 1900 = 2020,
     * month 2 and day 5.
     */
    public void showDateWidget() {
        if (etDate == null) {
            return;
        }

        String datetext = etDate.getText().toString().trim();
        if (!datetext.equals("")) {

            SimpleDateFormat ddf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            Date d = null;
            try {
                d = ddf.parse(datetext);
                ddf.applyPattern("yyyy-MM-dd");
                ddf.setTimeZone(TimeZone.getDefault());
                datetext = ddf.format(d);

                Date dateGet = new SimpleDateFormat("yyyy-MM-dd").parse(datetext);

                yearFinal = dateGet.getYear() + 1900;
                monthOfYearFinal = dateGet.getMonth();
                dayOfMonthFinal = dateGet.getDate();

            } catch (ParseException e1) {
                // On a parse failure the stored year, month and day keep their previous values,
                // which may still be -1.
                e1.printStackTrace();
            }

        }

        // An empty or unparsable field opens the picker with the last stored date, or with -1
        // values if no date was ever parsed.
        showDatePickerDialog(yearFinal, monthOfYearFinal, dayOfMonthFinal);

    }

    /**
     * Each click flips the clicked answer's selection and redraws the list. No ids are recorded
     * and the host is not notified; callers read the selection from the Answer objects.
     */
    private void registerMultipleChoice(final ArrayList<Answer> arrAnswers) {
        multipleChoiceAdapter = new SingleChoiceAdapter(getActivity(), arrAnswers);
        lvMultipleChoice.setAdapter(multipleChoiceAdapter);
        lvMultipleChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Answer answer = arrAnswers.get(i);
                answer.setSelected(!answer.isSelected());
                multipleChoiceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clicking position 1 of three answers marks answer 1 as selected and answers 0 and 2 as not
     * selected. The list is then refilled with the same items in the same order and redrawn.
     */
    private void populateRadioGroup(final ArrayList<Answer> alAnswer) {

        singleChoiceAdapter = new SingleChoiceAdapter(getActivity(), alAnswer);
        lvSingleChoice.setAdapter(singleChoiceAdapter);
        lvSingleChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long Id) {
                answerIdCheck = alAnswer.get(position).getAnswerId();
                questionIdNext = alAnswer.get(position).getNextQuestionId();
                isClickRadio = true;
                ArrayList<Answer> listCheck = new ArrayList<Answer>();
                for (int i = 0; i < alAnswer.size(); i++) {
                    Answer item = alAnswer.get(i);
                    if (i == position) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    listCheck.add(item);
                }
                alAnswer.clear();
                alAnswer.addAll(listCheck);
                singleChoiceAdapter.notifyDataSetChanged();

                ((AnswerCallBack) getActivity()).isAnswerListener();
            }
        });

    }

    /**
     * Removes any dialog already shown under "date_dialog" before showing a new one, so only one
     * picker is open at a time. Adding the transaction to the back stack lets Back dismiss the
     * picker.
     */
    public void showDatePickerDialog(int year, int month, int day) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        int Theme = R.style.BetterPickersDialogFragment_Light;
        // The factory takes month, day, year in that order, unlike this method's parameters. The
        // reference -1 is passed back to onDialogDateSet.
        DobDatePickerDialogFragment datePickerDialog = DobDatePickerDialogFragment.newInstance(-1, Theme, month, day, year, false);

        Vector<DatePickerDialogFragment.DatePickerDialogHandler> list = new Vector<>();
        list.add(this);
        // With this fragment as the only handler, the dialog's result is delivered to
        // onDialogDateSet.
        datePickerDialog.setDatePickerDialogHandlers(list);
        datePickerDialog.setTitle(question.getQuestion());
        datePickerDialog.show(ft, "date_dialog");
    }

    @Override
    public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth) {


        // Date takes the year as an offset from 1900
        Date dateGiven = new Date(year - 1900, monthOfYear, dayOfMonth);
        Date currentDate = new Date();
        Date after110 = new Date(-10, 0, 0);

        // Accept only dates from the end of 1889 up to now
        if(currentDate.compareTo(dateGiven) >= 0 && after110.compareTo(dateGiven) <= 0) {
            // For example, year 2020, monthOfYear 2 and dayOfMonth 5 give "2020-3-5". The month is
            // made one-based here to match the "yyyy-MM-dd" parse in getDisplayDate.
            String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            getYear = year;
            etDate.setText(getDisplayDate(date));
        }
        else{
            // A rejected date clears the field. Both alert buttons reopen the picker, which then
            // starts from the last stored date because the text is empty.
            etDate.setText("");
            DialogUtils.showInvalidDateAlertMessage(getActivity(), "Invalid " + question.getQuestion(),
                    new DialogNotify.NotifyCallBack() {
                        @Override
                        public void btnLeftCallBack() {
                            showDateWidget();
                        }

                        @Override
                        public void btnRightCallBack() {
                            showDateWidget();
                        }
                    });
        }

    }

    /**
     * Turns "2020-3-5" into "Mar 5, 2020". Parsing accepts single digits because the number fields
     * are separated by '-'. If parsing fails, the input string is returned unchanged.
     */
    private String getDisplayDate(String datetext) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date d = null;
        try {
            d = sdf.parse(datetext);
            sdf.applyPattern("MMM d, yyyy");
            sdf.setTimeZone(TimeZone.getDefault());
            datetext = sdf.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datetext;
    }

    /**
     * Only valid on "date_time" pages, because etDate is assigned only there.
     */
    public String getDateInput(){
        return etDate.getText().toString().trim();
    }

    /**
     * Only valid on "string" pages, because the field is assigned only there.
     */
    public String getFreeTextInput(){
        return editTextFreeTextInput.getText().toString().trim();
    }

    public String getAnswerIdCheck() {
        return answerIdCheck;
    }

    public String getQuestionIdNextFromAnswer() {
        return questionIdNext;
    }

    /**
     * Reports whether any single-choice answer was ever clicked on this page.
     */
    public boolean isCheckRadio() {
        return isClickRadio;
    }

    public String getKeyQuestion() {
        return keyQuestion;
    }

    public void hideKeyboard() {
        // The soft-input mode applies to the whole activity window, not only to this page.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
