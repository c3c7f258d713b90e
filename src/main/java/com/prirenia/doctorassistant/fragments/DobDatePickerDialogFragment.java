/*
 * Date picker dialog that adds a centered title above the inherited picker layout. newInstance
 * packs the reference, the theme, an optional preset date and the year-optional flag into the
 * arguments. setTitle stores the text, and onCreateView inserts it as the first child of the
 * picker's root.
 */
package com.prirenia.doctorassistant.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codetroopers.betterpickers.datepicker.DatePickerDialogFragment;

public class DobDatePickerDialogFragment extends DatePickerDialogFragment {

    private static final String REFERENCE_KEY = "DatePickerDialogFragment_ReferenceKey";
    private static final String THEME_RES_ID_KEY = "DatePickerDialogFragment_ThemeResIdKey";
    private static final String MONTH_KEY = "DatePickerDialogFragment_MonthKey";
    private static final String DAY_KEY = "DatePickerDialogFragment_DayKey";
    private static final String YEAR_KEY = "DatePickerDialogFragment_YearKey";
    private static final String YEAR_OPTIONAL_KEY = "DatePickerDialogFragment_YearOptionalKey";

    protected String title;

    /**
     * Create a new instance of {@code DobDatePickerDialogFragment}; month, day and year are
     * preselected only when not null.
     */
    public static DobDatePickerDialogFragment newInstance(final int reference, final int themeResId,
                                                          final Integer month, final Integer day,
                                                          final Integer year, final Boolean yearOptional) {
        final DobDatePickerDialogFragment dpf = new DobDatePickerDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(REFERENCE_KEY, reference);
        args.putInt(THEME_RES_ID_KEY, themeResId);
        // A null month, day or year leaves its key out of the bundle rather than storing a
        // default.
        if (month != null) {
            args.putInt(MONTH_KEY, month);
        }
        if (day != null) {
            args.putInt(DAY_KEY, day);
        }
        if (year != null) {
            args.putInt(YEAR_KEY, year);
        }
        // yearOptional is unboxed here, so passing null throws NullPointerException, unlike the
        // date parts.
        args.putBoolean(YEAR_OPTIONAL_KEY, yearOptional);
        dpf.setArguments(args);
        return dpf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // title is read only here, so setTitle must come before the view is created; later calls
        // don't change the shown text. The cast below needs the inherited root to be a
        // LinearLayout, and index 0 puts the title above the picker.
        TextView titleView = new TextView(getContext());
        titleView.setLayoutParams(lparams);
        titleView.setText(title);
        // Padding is in pixels while the text size is in scaled pixels, so the padding does not
        // scale with screen density.
        titleView.setPadding(10, 20, 10, 20);
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((LinearLayout) view).addView(titleView, 0);
        return view;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
