/*
 * Builds the column list for the SELECT builders that limit rows to one user ID; fields stay in
 * the order they were added, and duplicates are kept.
 */
package com.prirenia.doctorassistant.db.sqlite.query_builders;

import java.util.ArrayList;

public abstract class BaseQueryBuilder {

    protected ArrayList<String> fields;
    protected long userID;

    BaseQueryBuilder(long userID) {
        this.userID = userID;
        this.fields = new ArrayList<>();
    }

    public void addField(String field) {
        fields.add(field);
    }

    String getFieldsForSelect() {
        StringBuilder fieldSB = new StringBuilder();
        // With no fields this gives "*"; with fields a and b it gives "a, b".
        if (fields.isEmpty())
            fieldSB.append("*");
        else {
            for (String field : fields) {
                if (fieldSB.length() != 0)
                    fieldSB.append(", ");
                fieldSB.append(field);
            }
        }
        return fieldSB.toString();
    }
}
