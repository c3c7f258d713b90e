/*
 * Selects the added columns, or all columns, from patients for one user ID, sorted by last_name
 * ascending.
 */
package com.prirenia.doctorassistant.db.sqlite.query_builders;

public class PatientsQueryBuilder extends BaseQueryBuilder {

    public PatientsQueryBuilder(long userID) {
        super(userID);
    }

    public String build() {
        return "SELECT " + getFieldsForSelect()
                + " FROM patients"
                + " WHERE user_id = " + this.userID
                + " ORDER BY last_name ASC";
    }
}
