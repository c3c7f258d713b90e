/*
 * Wraps a PatientOnlineSearchResult as a sectioned FlexibleAdapter row under a PatientHeaderItem.
 * The loading flag picks the layout: when set, the row uses the searching layout and binding
 * leaves the views untouched; when clear, binding writes the result's title and subtitle into the
 * holder's two TextViews and mirrors the enabled state. Equality and hashing rest only on the
 * result id, so the adapter treats two items with the same id as the same row.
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

public class PatientOnlineSearchResultSectionableItem extends AbstractSectionableItem<PatientOnlineSearchResultSectionableItem.PatientSearchResultViewHolder, PatientHeaderItem>
implements IFilterable {

    private PatientOnlineSearchResult patientOnlineSearchResult;
    /**
     * Read by both getLayoutRes and bindViewHolder; change it before the adapter rebinds so the
     * layout and the binding agree.
     */
    private boolean mLoading = false;

    public PatientOnlineSearchResultSectionableItem(PatientOnlineSearchResult patientOnlineSearchResult, PatientHeaderItem header) {
        super(header);
        this.patientOnlineSearchResult = patientOnlineSearchResult;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PatientOnlineSearchResultSectionableItem) {
            PatientOnlineSearchResultSectionableItem inItem = (PatientOnlineSearchResultSectionableItem) o;
            // Equal when the ids match, whatever the header, loading flag or names.
            return this.patientOnlineSearchResult.getId() == inItem.getPatientOnlineSearchResult().getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the id the same way equals compares it, keeping the two consistent.
        return new Long(getPatientOnlineSearchResult().getId()).hashCode();
    }

    @Override
    public int getLayoutRes() {
        if (isLoading()) {
            return R.layout.item_searching_online;
        } else {
            return R.layout.item_patient_online_search_result;
        }
    }

    @Override
    public PatientSearchResultViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PatientSearchResultViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PatientSearchResultViewHolder holder, int position, List payloads) {
        // In loading mode nothing is bound, so the holder's TextViews are only touched for the
        // result layout.
        if (!isLoading()) {
            holder.mTitle.setText(getTitle());
            holder.mSubtitle.setText(getSubtitle());
            holder.mTitle.setEnabled(isEnabled());
            holder.mSubtitle.setEnabled(isEnabled());
        }
    }


    public PatientOnlineSearchResult getPatientOnlineSearchResult() {
        return patientOnlineSearchResult;
    }

    public String getTitle() {
        return getPatientOnlineSearchResult().getListTitle();
    }

    public String getSubtitle() {
        return getPatientOnlineSearchResult().getListSubtitle();
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void setLoading(boolean loading) {
        this.mLoading = loading;
    }


    @Override
    public boolean filter(Serializable constraint) {
        // Every item passes any constraint, including null.
        return true;
    }

    class PatientSearchResultViewHolder extends FlexibleViewHolder {

        TextView mTitle;
        TextView mSubtitle;

        PatientSearchResultViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);
            // Both views are looked up once here by id and reused on each bind.
            mTitle = (TextView) view.findViewById(R.id.title);
            mSubtitle = (TextView) view.findViewById(R.id.subtitle);
        }

    }

}
