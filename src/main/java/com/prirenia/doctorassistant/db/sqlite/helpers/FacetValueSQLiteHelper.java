/*
 * Stores and loads facet values, each tied to a parent by name and id and to a grandparent by
 * name. getFacetValue matches on all three, insertFacetValue writes them plus a name and a parent
 * title, and createFacetValue maps a cursor row back to a FacetValue.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.FacetValue;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

class FacetValueSQLiteHelper
{
	/**
	 * Lists the values whose parent name, parent id and grandparent name all match, and leaves out
	 * a row if any one of them differs. Two parents that share an id therefore stay apart by name.
	 * Null arguments become the text "null" through String.valueOf.
	 */
	static ArrayList<FacetValue> getFacetValue(SQLiteDatabase db, String parentName, String parentId, String grandParentName)
	{
		ArrayList<FacetValue> facetValues = new ArrayList<FacetValue>();
		String countQuery = "SELECT * FROM facet_values" + " WHERE " + "facet_value_parent_name" + " = ? AND " + "facet_value_parent_id" + " = ? AND " +
				"facet_value_grand_parent_name" + " = ?;";

		Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(parentName), String.valueOf(parentId), String.valueOf(grandParentName)});

		if (cursor.moveToFirst())
		{
			do
			{
				facetValues.add(createFacetValue(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return facetValues;
	}

	/**
	 * Writes five columns; the parent title is stored but takes no part in the lookup in
	 * getFacetValue.
	 */
	static void insertFacetValue(SQLiteDatabase db, FacetValue facetValue)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("facet_value_name", facetValue.getName());
		contentValues.put("facet_value_parent_id", facetValue.getParentId());
		contentValues.put("facet_value_parent_name", facetValue.getParentName());
		contentValues.put("facet_value_grand_parent_name", facetValue.getGrandParentName());
		contentValues.put("facet_value_parent_title", facetValue.getParentTitle());
		db.insert("facet_values", null, contentValues);
	}

	private static FacetValue createFacetValue(Cursor cursor)
	{
		FacetValue facetValue = new FacetValue();
		facetValue.setName(cursor.getString(cursor.getColumnIndex("facet_value_name")));
		facetValue.setParentId(cursor.getString(cursor.getColumnIndex("facet_value_parent_id")));
		facetValue.setParentName(cursor.getString(cursor.getColumnIndex("facet_value_parent_name")));
		facetValue.setGrandParentName(cursor.getString(cursor.getColumnIndex("facet_value_grand_parent_name")));
		facetValue.setParentTitle(cursor.getString(cursor.getColumnIndex("facet_value_parent_title")));
		return facetValue;
	}
}
