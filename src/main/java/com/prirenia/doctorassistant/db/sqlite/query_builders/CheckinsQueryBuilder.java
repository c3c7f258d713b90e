/*
 * Selects the added columns, or all columns, from checkins_case where checkin_user_id matches the
 * user ID, in no set order.
 */
package com.prirenia.doctorassistant.db.sqlite.query_builders;

public class CheckinsQueryBuilder extends BaseQueryBuilder {

    public CheckinsQueryBuilder(long userID) {
        super(userID);
    }

    public String build() {
        return "SELECT " + getFieldsForSelect()
                + " FROM checkins_case"
                + " WHERE checkin_user_id = " + this.userID;
    }
}
