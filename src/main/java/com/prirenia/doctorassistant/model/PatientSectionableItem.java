/*
 * Wraps a local Patient as a sectioned FlexibleAdapter row under a PatientHeaderItem, always using
 * the patient layout. Binding copies the patient's list title and subtitle into the holder and
 * mirrors the item's enabled state onto both views. Filtering is handed to a
 * PatientFilterConstraint, and identity rests on the patient id alone.
 */
package com.prirenia.doctorassistant.model;

import android.view.View;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

public class PatientSectionableItem extends
        AbstractSectionableItem<PatientSectionableItem.PatientListViewHolder, PatientHeaderItem>
        implements IFilterable {

    private Patient patient;

    public PatientSectionableItem(Patient patient, PatientHeaderItem header) {
        super(header);
        this.patient = patient;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PatientSectionableItem) {
            PatientSectionableItem inItem = (PatientSectionableItem) o;
            // Two items for the same patient id are equal even under different headers.
            return this.patient.getPatientID() == inItem.getPatient().getPatientID();
        }
        return false;
    }

    @Override
    public boolean filter(Serializable constraint) {
        // The constraint must be a PatientFilterConstraint; any other type throws
        // ClassCastException here, and a null constraint throws NullPointerException.
        return ((PatientFilterConstraint)constraint).filter(patient);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the patient id.
        return new Long(getPatient().getPatientID()).hashCode();
    }

    @Override
    public PatientListViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PatientListViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PatientListViewHolder holder, int position, List payloads) {
        holder.mTitle.setText(getTitle());
        holder.mSubtitle.setText(getSubtitle());
        // Set on every bind, since a recycled holder may still carry the enabled state of an
        // earlier item.
        holder.mTitle.setEnabled(isEnabled());
        holder.mSubtitle.setEnabled(isEnabled());
    }

    public Patient getPatient() {
        return patient;
    }

    public String getTitle() {
        return getPatient().getListTitle();
    }

    public String getSubtitle() {
        return getPatient().getListSubtitle();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_patient;
    }

    class PatientListViewHolder extends FlexibleViewHolder {

        TextView mTitle;
        TextView mSubtitle;

        PatientListViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mTitle = (TextView) view.findViewById(R.id.title);
            mSubtitle = (TextView) view.findViewById(R.id.subtitle);
        }

    }

}
