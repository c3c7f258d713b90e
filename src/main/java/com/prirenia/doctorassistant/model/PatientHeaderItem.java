package com.prirenia.doctorassistant.model;

import android.view.View;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Section header of the patient list: a patient group's name, or the one header over the patients
 * found on the server but not on the device (created with an empty title and onlineResults set).
 * Headers are kept and shared by instance, so two headers with the same title are still two
 * sections.
 */
public class PatientHeaderItem extends AbstractHeaderItem<PatientHeaderItem.HeaderViewHolder> {

    private String title;
    private boolean onlineResults;

    public PatientHeaderItem(String title) {
        this(title, false);
    }

    public PatientHeaderItem(String title, boolean onlineResults) {
        this.title = title;
        this.onlineResults = onlineResults;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_patient_header;
    }

    @Override
    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        if (onlineResults) {
            holder.mTitle.setText(R.string.patient_list_online_results_header);
        } else {
            holder.mTitle.setText(title);
        }
    }

    static class HeaderViewHolder extends FlexibleViewHolder {

        TextView mTitle;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mTitle = (TextView) view.findViewById(R.id.title);
        }
    }
}
