package com.prirenia.doctorassistant;

import android.content.Context;
import android.util.AttributeSet;

import com.prirenia.doctorassistant.views.FixedViewPager;

/**
 * The question form's pager: a FixedViewPager under the name the form's layout uses, where
 * setPagingEnabled(false) leaves page changes to the form's own validation.
 */
public class HealoViewPager extends FixedViewPager {

    public HealoViewPager(Context context) {
        super(context);
    }

    public HealoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        setSwipeEnabled(pagingEnabled);
    }
}
