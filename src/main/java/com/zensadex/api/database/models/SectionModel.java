/*
 * Names the sections table's columns and turns one server section object, together with its index
 * in the server's list, into a row.
 */
package com.zensadex.api.database.models;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * The sections table: every section of the mobsite, in the order the server lists them.
 * section_id is the parent section, 0 for a top-level one; navigation is 1 for the sections that
 * the menu lists; article_count is how many articles a subsection group shows.
 */
public class SectionModel extends ModelBase {

	public static final String TABLE = "sections";
	public static final String NAME = "name";
	public static final String PARENT_ID = "section_id";
	public static final String NAVIGATION = "navigation";
	public static final String ARTICLE_COUNT = "article_count";
	public static final String POSITION = "position";

	/**
	 * _id takes the server id, so the subsection and section-contents paths can use it directly;
	 * position carries the list order the provider sorts by.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + idString
			+ " INTEGER PRIMARY KEY, " + NAME + " TEXT, " + PARENT_ID + " INTEGER, " + NAVIGATION
			+ " INTEGER, " + ARTICLE_COUNT + " INTEGER, " + POSITION + " INTEGER)";

	public static ContentValues fromJson(JSONObject section, int position) {
		ContentValues values = new ContentValues();
		values.put(idString, section.optLong("id"));
		values.put(NAME, section.optString("name"));
		// The server's parent_id is stored in section_id; a missing key gives 0 from optLong, the
		// top-level value.
		values.put(PARENT_ID, section.optLong("parent_id"));
		// optBoolean accepts true or the string "true"; any other value, including a missing key,
		// stores 0.
		values.put(NAVIGATION, section.optBoolean("navigation") ? 1 : 0);
		values.put(ARTICLE_COUNT, section.optInt("article_count"));
		// The position is the index the caller passes, so the third section in the server's list
		// gets 2.
		values.put(POSITION, position);
		return values;
	}
}
