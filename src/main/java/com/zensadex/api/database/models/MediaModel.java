/*
 * Names the media table and builds one row from a server media object, tied to its article's id.
 */
package com.zensadex.api.database.models;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * The media table: every image of an article, in the server's order.
 */
public class MediaModel extends ModelBase {

	public static final String TABLE = "media";
	public static final String CONTENT_ID = "content_id";
	public static final String MEDIA_URL = "media_url";

	/**
	 * AUTOINCREMENT ids only grow, so ordering by _id returns rows in insertion order, which the
	 * provider relies on to keep the server's order.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + idString
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONTENT_ID + " INTEGER, " + MEDIA_URL
			+ " TEXT, width TEXT, height TEXT, altText TEXT)";

	public static ContentValues fromJson(JSONObject media, long contentId) {
		ContentValues values = new ContentValues();
		values.put(CONTENT_ID, contentId);
		// The server's "url" key is stored under media_url, the name that ContentModel also reads
		// back for the lead image.
		values.put(MEDIA_URL, media.optString("url"));
		values.put("width", media.optString("width"));
		values.put("height", media.optString("height"));
		values.put("altText", media.optString("altText"));
		return values;
	}
}
