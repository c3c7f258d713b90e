/*
 * Shared static utilities for the SQLite helpers: reading a double that may be SQL NULL,
 * collecting one column's values from a table, and building text for SQL IN lists either as ?
 * placeholders or as inline literals.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.database.Cursor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

class SQLiteHelper {

	/**
	 * Returns null for SQL NULL, so callers can tell a missing value apart from zero.
	 */
	protected static Double getDouble(Cursor cursor, String colName) {
		Double value = null;
		int index = cursor.getColumnIndex(colName);
		if (!cursor.isNull(index)) {
			value = new Double(cursor.getDouble(index));
		}

		return value;
	}

	/**
	 * The table and column names are concatenated into the query. The set drops duplicate values,
	 * and an empty table gives an empty set.
	 */
	protected static HashSet<String> getStringSet(SQLiteDatabase db,
												  String tableName, String colName) {
		HashSet<String> stringSet = new HashSet<>();
		String query = "SELECT " + colName + " FROM " + tableName;
		Cursor cursor = db.rawQuery(query, null);

		// Iterate over each String to add to list.
		if (cursor.moveToFirst()) {
			do {
				stringSet.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return stringSet;
	}

	/**
	 * len 3 gives "?,?,?". The capacity len * 2 - 1 equals that exact length. Any len below 1
	 * throws.
	 */
	protected static String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * [1, 2, 3] gives "(1,2,3)". Unlike makePlaceholders, this includes the parentheses, and an
	 * empty list throws.
	 */
	protected static String makeLongCollection(List<Long> list) {
		if (list.size() < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("(" + String.valueOf(list.get(0)));
			for (int i = 1; i < list.size(); i++) {
				sb.append(",");
				sb.append(list.get(i));
			}
			sb.append(")");
			return sb.toString();
		}
	}

	/**
	 * ["a", "b"] gives "('a','b')", with each value placed between single quotes exactly as given.
	 * An empty collection throws.
	 */
	protected static String makeStringCollection(Collection<String> col) {
		if (col.size() < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String s : col) {
				if (!first) {
					sb.append("','");
					sb.append(s);
				} else {
					sb.append("('");
					sb.append(s);
					first = false;
				}
			}
			sb.append("')");
			return sb.toString();
		}
	}
}
