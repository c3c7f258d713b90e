/*
 * Checks two form widgets under Robolectric: that HealoViewPager takes touch events until
 * setPagingEnabled(false) and refuses them afterwards, and that NoLineReturnEditText turns every
 * line break into a space.
 */
package com.prirenia.doctorassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prirenia.doctorassistant.widgets.NoLineReturnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormInputViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formPagerIgnoresSwipesWhilePagingIsDisabled() {
        HealoViewPager pager = new HealoViewPager(context);
        // The two-page adapter gives the pager somewhere to page to; each page is a bare View that
        // is also its own key, so isViewFromObject compares by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }
        });
        // The same ACTION_DOWN at (100, 100) is used for all three calls; the pager claims it
        // while paging is on, so the later false results come only from setPagingEnabled(false).
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertTrue(pager.onTouchEvent(down));

        pager.setPagingEnabled(false);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void freeTextAnswerNeverHoldsALineBreak() {
        NoLineReturnEditText editText = new NoLineReturnEditText(context);
        // Both setText and append pass through the input filters: the single newline becomes one
        // space and "\r\n" becomes two, which gives the two trailing spaces expected below.
        editText.setText("Left\nheel");
        editText.append("\r\n");

        assertEquals("Left heel  ", editText.getText().toString());
    }
}
