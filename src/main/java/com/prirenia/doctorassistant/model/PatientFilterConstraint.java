/*
 * Describes a patient-list search: a text query, whether patients with no cases are shown, whether
 * the database already did the filtering, and a search iteration counter. filter decides for each
 * patient in memory, and getNewCopy makes a successor whose iteration is one higher, so equals
 * tells successive searches apart even with the same query.
 */
package com.prirenia.doctorassistant.model;

import java.io.Serializable;

public class PatientFilterConstraint implements Serializable {
    private String query;
    private boolean showPatientsWithNoCases;
    private boolean databaseFilter = false;
    private int searchIteration = 0;

    public PatientFilterConstraint(String query) {
        this.query = query;
    }

    /**
     * Copies the query and both flags but increments searchIteration, e.g. iteration 3 gives a
     * copy at 4 that equals reports as different.
     */
    public PatientFilterConstraint getNewCopy() {
        PatientFilterConstraint newConstraint = new PatientFilterConstraint(getQuery());

        newConstraint.setSearchIteration(searchIteration+1);
        newConstraint.setShowPatientsWithNoCases(showPatientsWithNoCases);
        newConstraint.setDatabaseFilter(databaseFilter);

        return newConstraint;
    }

    public boolean filter(Patient p) {
        // When the database already applied the filter, every patient passes, even ones with no
        // cases.
        if (isDatabaseFilter()) {
            return true;
        }

        // Only an exact count of 0 is excluded; a patient still at the initial -1 passes.
        if (!showPatientsWithNoCases && p.getCaseCount() == 0) {
            return false;
        }

        // A null query matches every remaining patient; an empty query matches too, since every
        // string contains "".
        if (query == null) {
            return true;
        }

        // Names and query are compared in lower case. Matching "doe j" succeeds against last name
        // "Doe" and first name "John" through the last-then-first form.
        String firstName = p.getFirstName() == null ? "" : p.getFirstName().toLowerCase();
        String lastName = p.getLastName() == null ? "" : p.getLastName().toLowerCase();
        String query = this.query.toLowerCase();

        boolean matchesFirstName = firstName.contains(query);
        boolean matchesLastName = lastName.contains(query);
        boolean matchesFirstAndLastName = (firstName + " " + lastName).contains(query);
        boolean matchesLastAndFirstName = (lastName + " " + firstName).contains(query);

        return (matchesFirstName || matchesLastName || matchesFirstAndLastName || matchesLastAndFirstName);
    }

    /**
     * Two constraints are equal when iteration, both flags and query match, with two null queries
     * counting as equal.
     */
    public boolean equals(PatientFilterConstraint constraint) {
        if (this == constraint) {
            return true;
        }

        if (constraint == null) {
            return false;
        }

        if (getSearchIteration() != constraint.getSearchIteration()) {
            return false;
        }

        if (constraint.isDatabaseFilter() != isDatabaseFilter()) {
            return false;
        }

        if (constraint.showPatientsWithNoCases() != showPatientsWithNoCases()) {
            return false;
        }

        // After this check both queries are null or both are non-null, so the string comparisons
        // below only run on non-null values.
        if ((constraint.getQuery() == null) != (getQuery() == null)) { // Only one is null and the other isn't
            return false;
        }
        if (constraint.getQuery() != null && !constraint.getQuery().equals(getQuery())) {
            return false;
        }
        if (getQuery() != null && !getQuery().equals(constraint.getQuery())) {
            return false;
        }

        return true;
    }

    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }
    public boolean showPatientsWithNoCases() {
        return showPatientsWithNoCases;
    }
    public void setShowPatientsWithNoCases(boolean showPatientsWithNoCases) {
        this.showPatientsWithNoCases = showPatientsWithNoCases;
    }
    public boolean isDatabaseFilter() {
        return databaseFilter;
    }
    public void setDatabaseFilter(boolean databaseFilter) {
        this.databaseFilter = databaseFilter;
    }

    public int getSearchIteration() {
        return searchIteration;
    }
    public void setSearchIteration(int searchIteration) {
        this.searchIteration = searchIteration;
    }
}
