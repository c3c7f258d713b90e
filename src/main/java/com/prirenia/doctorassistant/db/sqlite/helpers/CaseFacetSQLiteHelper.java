/*
 * Stores case facets as one case_facet row per key/value pair, tagged with the case id.
 * insertCaseFacet writes one row per index of a facet's parallel key and value lists. getCaseFacet
 * regroups all rows of one case into a single CaseFacet through createCaseFacet, while
 * getAllCaseFacets returns one CaseFacet per row. getCaseIdForCaseFacet finds the cases holding a
 * given key/value pair.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.CaseFacet;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;

class CaseFacetSQLiteHelper {

    /*
        * @param db database instance
        * @param caseID associated key to a certain caseFacet
        * @return a caseFacet with associated facet keys and values
        * */
    static CaseFacet getCaseFacet(SQLiteDatabase db, long caseID) {
        CaseFacet caseFacet = null;
        // caseID is a long, so concatenating it can only add digits to the query.
        String query = "SELECT * FROM case_facet WHERE case_facet_case_id = " + caseID + ";";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            // createCaseFacet rewinds the cursor and reads every row itself, so this moveToFirst
            // only tests for an empty result; a case with no rows yields null.
            caseFacet = createCaseFacet(cursor);
            // createCaseFacet never reads the case id column, so it is set here from the argument.
            caseFacet.setCaseID(caseID);
        }
        cursor.close();

        return caseFacet;
    }

    static ArrayList<CaseFacet> getAllCaseFacets(SQLiteDatabase db) {
        ArrayList<CaseFacet> caseFacets = new ArrayList<>();
        String query = "SELECT * FROM case_facet;";
        Cursor cursor = db.rawQuery(query, null);
        // Each row becomes its own CaseFacet holding exactly one key and one value; a case with
        // three facet rows appears three times in the result.
        CaseFacet tempCaseFacet = new CaseFacet();
        ArrayList<String> facetKeys = new ArrayList<>();
        ArrayList<String> facetValues = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                facetKeys.add(cursor.getString(cursor.getColumnIndex("case_facet_key")));
                facetValues.add(cursor.getString(cursor.getColumnIndex("case_facet_value")));
                tempCaseFacet.setFacetKeys(facetKeys);
                tempCaseFacet.setFacetValues(facetValues);
                // getInt narrows the stored case id to an int.
                tempCaseFacet.setCaseID(cursor.getInt(cursor.getColumnIndex("case_facet_case_id")));
                caseFacets.add(tempCaseFacet);
                // New lists and a new object are made after each add so that the entries already
                // in the result do not share or overwrite state.
                facetKeys = new ArrayList<>();
                facetValues = new ArrayList<>();
                tempCaseFacet = new CaseFacet();
            } while(cursor.moveToNext());
        }
        cursor.close();

        return caseFacets;
    }

    /**
     * @param key The filter key e.g. "status"
     * @param value The filter value e.g. "Open"
     * @return A TreeSet of Strings which are each an associated caseID for a case
     *          with a case facet containing both of the key and value parameters
     * */
    static Set<String> getCaseIdForCaseFacet(SQLiteDatabase db, String key, String value) {
        // The TreeSet drops duplicate ids and sorts them as strings, so "10" comes before "9".
        Set<String> caseIDStrings = new TreeSet<>();
        Cursor cursor = db.rawQuery("SELECT case_facet_case_id"
                + " FROM case_facet"
                + " WHERE case_facet_key = ?"
                + " AND case_facet_value = ?;",
                new String[]{String.valueOf(key), String.valueOf(value)});

        if (cursor.moveToFirst()) {
            do {
                caseIDStrings.add(Integer.toString(
                        cursor.getInt(cursor.getColumnIndex("case_facet_case_id"))));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return caseIDStrings;
    }

    static void insertCaseFacet(SQLiteDatabase db, CaseFacet caseFacet) {
        ArrayList<String> facetKeys = caseFacet.getFacetKeys();
        ArrayList<String> facetValues = caseFacet.getFacetValues();
        // Keys drive the loop, so the values list must be at least as long or get throws
        // IndexOutOfBoundsException; extra values are ignored and an empty key list inserts
        // nothing.
        for(int i = 0; i < facetKeys.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("case_facet_key", facetKeys.get(i));
            values.put("case_facet_value", facetValues.get(i));
            values.put("case_facet_case_id", caseFacet.getCaseID());
            db.insert("case_facet", null, values);
        }
    }

    static CaseFacet createCaseFacet(Cursor cursor) {
        CaseFacet caseFacet = new CaseFacet();
        ArrayList<String> facetKeys = new ArrayList<>();
        ArrayList<String> facetValues = new ArrayList<>();

        // The cursor is rewound whatever its position, so every row of the result set is gathered
        // and the cursor ends past the last row.
        if (cursor.moveToFirst()) {
            do {
                facetKeys.add(cursor.getString(cursor.getColumnIndex("case_facet_key")));
                facetValues.add(cursor.getString(cursor.getColumnIndex("case_facet_value")));
            } while (cursor.moveToNext());
        }
        caseFacet.setFacetKeys(facetKeys);
        caseFacet.setFacetValues(facetValues);

        return caseFacet;
    }
}
