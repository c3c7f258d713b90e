/*
 * Reads and writes rows of the facet table, turning each row into a Facet and each Facet back into
 * column values. Rows are looked up by the pair of parent name and parent id they were inserted
 * with.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.Facet;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

class FacetSQLiteHelper
{
	/**
	 * Returns every facet whose parent name and parent id both match, or an empty list when none
	 * do. A null argument is bound as the text "null" by String.valueOf, so it does not match rows
	 * holding SQL NULL.
	 */
	static ArrayList<Facet> getFacet(SQLiteDatabase db, String parentName, String parentId)
	{
		ArrayList<Facet> facets = new ArrayList<Facet>();
		String countQuery = "SELECT * FROM facet WHERE facet_parent_name = ? AND facet_parent_id= ?;";

		Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(parentName), String.valueOf(parentId)});

		if (cursor.moveToFirst())
		{
			do
			{
				facets.add(createFacet(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return facets;
	}

	static void insertFacet(SQLiteDatabase db, Facet facet)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("facet_title", facet.getTitle());
		contentValues.put("facet_id", facet.getId());
		contentValues.put("facet_parent_name", facet.getParentName());
		contentValues.put("facet_parent_id", facet.getParentId());
		db.insert("facet", null, contentValues);
	}

	private static Facet createFacet(Cursor cursor)
	{
		Facet facet = new Facet();
		facet.setId(cursor.getString(cursor.getColumnIndex("facet_id")));
		facet.setParentId(cursor.getString(cursor.getColumnIndex("facet_parent_id")));
		facet.setParentName(cursor.getString(cursor.getColumnIndex("facet_parent_name")));
		facet.setTitle(cursor.getString(cursor.getColumnIndex("facet_title")));
		return facet;
	}
}
