/*
 * FlexibleAdapter subclass that supplies fast-scroll bubble text for the patient list and reports
 * filter and update events to the screen through the static
 * PatientListActivity.patientListActivity reference. Each callback checks that reference for null
 * first. A caller marks a refilter with setWaitingForRefilter(true). The next onPostFilter then
 * reports onRefilterComplete exactly once and clears the flag. Every filter pass, refilter or not,
 * also marks filtering complete and refreshes the patient count. Every list update triggers
 * onListUpdated.
 */
package com.prirenia.doctorassistant.adapters;

import android.support.annotation.Nullable;
import android.util.Log;

import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;
import com.prirenia.doctorassistant.model.PatientHeaderItem;
import com.prirenia.doctorassistant.model.PatientOnlineSearchResultSectionableItem;
import com.prirenia.doctorassistant.model.PatientSectionableItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public class PatientsFlexibleAdapter<T extends IFlexible> extends FlexibleAdapter<T> {

    private boolean isWaitingForRefilter = false;

    public PatientsFlexibleAdapter(@Nullable List<T> items) {
        super(items);
    }

    public PatientsFlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        super(items, listeners);
    }

    public PatientsFlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners, boolean stableIds) {
        super(items, listeners, stableIds);
    }

    @Override
    public String onCreateBubbleText(int position) {
        IFlexible item = getItem(position);
        if (item instanceof PatientHeaderItem) {
            return ((PatientHeaderItem)item).getTitle();
        } else if (item instanceof PatientSectionableItem) {
            PatientSectionableItem patientSectionableItem = (PatientSectionableItem)item;
            return patientSectionableItem.getHeader().getTitle() + ": " + patientSectionableItem.getTitle().substring(0, 1).toUpperCase();
        } else if (item instanceof PatientOnlineSearchResultSectionableItem) {
            PatientOnlineSearchResultSectionableItem onlineSearchResultSectionableItem = (PatientOnlineSearchResultSectionableItem)item;
            return "Unsynced: " + onlineSearchResultSectionableItem.getTitle().substring(0, 1).toUpperCase();
        }
       return "";
    }

    /**
     * Set to true before starting a refilter so that the next onPostFilter reports its completion.
     */
    public void setWaitingForRefilter(boolean waitingForRefilter) {
        isWaitingForRefilter = waitingForRefilter;
    }

    /**
     * Called when items have been filtered.
     */
    @Override
    public void onPostFilter() {
        super.onPostFilter();

        // Expects a PatientFilterConstraint to have been set as the filter; its query and flag are
        // only logged here.
        PatientFilterConstraint patientFilterConstraint = getFilter(PatientFilterConstraint.class);
        Log.d("PatientSearch", "onPostFilter  query: " + patientFilterConstraint.getQuery() + "  showPatientsWithNoCases: " + (patientFilterConstraint.showPatientsWithNoCases() ? "true" : "false"));

        // onRefilterComplete runs before setFilteringComplete and updatePatientCount below, so the
        // screen hears about the refilter first.
        if(this.isWaitingForRefilter) {
            // Notify this new situation to the main Activity
            if (PatientListActivity.patientListActivity != null) {
                PatientListActivity.patientListActivity.onRefilterComplete();
            }

            // Cleared so that later, ordinary filter passes do not report a refilter again.
            this.isWaitingForRefilter = false;
        }

        if(PatientListActivity.patientListActivity != null) {
            PatientListActivity.patientListActivity.setFilteringComplete();
            PatientListActivity.patientListActivity.updatePatientCount();
        }
    }

    /**
     * Called when items have been updated.
     */
    @Override
    protected void onPostUpdate() {
        // The superclass work runs first, so the activity is told only after the adapter has
        // applied the update.
        super.onPostUpdate();

        if(PatientListActivity.patientListActivity != null) {
            PatientListActivity.patientListActivity.onListUpdated();
        }
    }
}
