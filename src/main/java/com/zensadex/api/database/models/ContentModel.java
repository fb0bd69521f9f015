/*
 * Names the contents table's columns and builds one row from a server article object. Scalar
 * fields are copied with JSON opt getters, and the first media entry's url, size and alt text are
 * flattened into the row by reusing MediaModel.fromJson. COLUMNS lists every column in table
 * order, and the provider uses it as the default projection when it builds an article row in
 * memory.
 */
package com.zensadex.api.database.models;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contents table: one row per article, with its lead image (the first of its media) and the
 * reader's starred flag. updated is epoch milliseconds as text; url is the article's path on the
 * site.
 */
public class ContentModel extends ModelBase {

	public static final String TABLE = "contents";
	public static final String ARTICLE_ID = "article_id";
	public static final String SECTION_ID = "section_id";
	public static final String URL = "url";
	public static final String UPDATED = "updated";
	public static final String STARRED = "starred";

	public static final String[] COLUMNS = { idString, ARTICLE_ID, "zensadex_id", SECTION_ID,
			"title", "summary", "content", UPDATED, "comment_count", URL, "author", "source",
			"media_url", "width", "height", "altText", STARRED };

	/**
	 * _id is an INTEGER PRIMARY KEY, so it is the rowid; it is set from the server id so that
	 * fetches, updates and saves find the row by that id, and starred defaults to 0 on insert.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + idString
			+ " INTEGER PRIMARY KEY, " + ARTICLE_ID + " INTEGER, zensadex_id TEXT, " + SECTION_ID
			+ " INTEGER, title TEXT, summary TEXT, content TEXT, " + UPDATED
			+ " TEXT, comment_count TEXT, " + URL + " TEXT, author TEXT, source TEXT, "
			+ "media_url TEXT, width TEXT, height TEXT, altText TEXT, " + STARRED
			+ " INTEGER DEFAULT 0)";

	/**
	 * The article's columns without starred, which belongs to the reader and not to the server.
	 */
	public static ContentValues fromJson(JSONObject article) {
		ContentValues values = new ContentValues();
		// The opt getters never throw on a missing key: optLong gives 0 and optString gives an
		// empty string, so an incomplete article still yields a full set of values.
		values.put(idString, article.optLong("id"));
		values.put(ARTICLE_ID, article.optLong("id"));
		values.put("zensadex_id", article.optString("zensadex_id"));
		values.put("title", article.optString("title"));
		values.put("summary", article.optString("summary"));
		values.put("content", article.optString("content"));
		// Kept as text here; the provider casts it to an integer when sorting newest first.
		values.put(UPDATED, article.optString("updated"));
		values.put("comment_count", article.optString("comment_count"));
		values.put(URL, article.optString("url"));
		values.put("author", article.optString("author"));
		values.put("source", article.optString("source"));
		JSONArray media = article.optJSONArray("media");
		// Without media, the four lead columns are left out of the values, so an update keeps the
		// stored ones and an insert leaves them null.
		if (media != null && media.length() > 0) {
			// Only the media fields of lead are read back, so the content id passed here does not
			// matter.
			ContentValues lead = MediaModel.fromJson(media.optJSONObject(0), 0);
			values.put("media_url", lead.getAsString(MediaModel.MEDIA_URL));
			values.put("width", lead.getAsString("width"));
			values.put("height", lead.getAsString("height"));
			values.put("altText", lead.getAsString("altText"));
		}
		return values;
	}
}
