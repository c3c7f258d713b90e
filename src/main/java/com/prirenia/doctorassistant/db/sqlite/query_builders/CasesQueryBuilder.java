/*
 * Selects the added columns, or all columns, from cases for one user ID, most recently updated
 * first.
 */
package com.prirenia.doctorassistant.db.sqlite.query_builders;

public class CasesQueryBuilder extends BaseQueryBuilder {

    public CasesQueryBuilder(long userId) {
        super(userId);
    }

    public String build() {
        return "SELECT " + getFieldsForSelect()
                + " FROM cases"
                + " WHERE user_id = " + this.userID
                + " ORDER BY updated_at  DESC";
    }
}
