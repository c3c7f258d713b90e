/*
 * Supplies ViewPager pages for a form, one Fragment for each position below pageCount. Case
 * creation, edit, close and patient creation forms get a QuestionPageFragment built from
 * questions; every other form type gets a FormFieldPageFragment whose arguments carry one field
 * and the shared response. instantiateItem and destroyItem keep registeredFragments in step with
 * the pages that exist, so getRegisteredFragment can reach a live page. pageCount must not be
 * larger than the list that the form type reads from.
 */
package com.prirenia.doctorassistant.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.prirenia.doctorassistant.fragments.FormFieldPageFragment;
import com.prirenia.doctorassistant.fragments.QuestionPageFragment;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.model.form.Question;

import java.util.List;

public class FormPagerAdapter extends FragmentStatePagerAdapter {

    private int formType;
    private int pageCount;
    /**
     * Maps a position to its fragment only while that page exists; it starts empty and is filled
     * by instantiateItem.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    private List<Question> questions;

    private List<FormField> formFields;
    private FormResponse formData;

    public FormPagerAdapter(FragmentManager fragmentManager, int formType, int pageCount, List<Question> questions, List<FormField> formFields, FormResponse formData) {
        super(fragmentManager);
        this.formType = formType;
        this.pageCount = pageCount;
        this.questions = questions;

        this.formFields = formFields;
        this.formData = formData;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (formType) {
            // form types 0-3 are shown as question pages
            case FormTypes.TYPE_CASE_CREATION:
            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
            case FormTypes.TYPE_PATIENT_CREATION:
                // Throws if position is past the end of questions.
                fragment = new QuestionPageFragment(questions.get(position));
                break;

            default:
                fragment = new FormFieldPageFragment();
                Bundle args = new Bundle();
                // Both values go in as Serializable arguments, which the framework keeps when it
                // recreates the fragment.
                args.putSerializable("form_field", formFields.get(position));
                args.putSerializable("form_response", formData);
                fragment.setArguments(args);
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment that the FragmentManager already holds rather than
        // calling getItem, and either way it is recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the base class destroys the page, so getRegisteredFragment
        // never returns a page that has been torn down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position whose page is not currently instantiated.
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        // The base class can return null when it has nothing to save, so the bundle is only
        // changed when it exists.
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }

}
