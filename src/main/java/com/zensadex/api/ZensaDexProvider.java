/*
 * Serves URIs of the form <mobsite>/<table>[/<id>][/...] through a UriMatcher built on first use.
 * Each match picks a table, an optional key column compared with the path id, a default order and
 * an optional LIMIT clause, and then a single SQLite query runs. Before a section-contents query
 * reads, fetchSectionContents downloads through SyncDownloader and upserts the articles and their
 * media in one transaction. The article-by-url path can instead return an in-memory cursor built
 * from a download. Sections are written only by bulkInsert, which replaces the whole table;
 * articles are added only through savearticle and changed through update, and delete is refused.
 */
package com.zensadex.api;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.zensadex.api.database.models.ContentModel;
import com.zensadex.api.database.models.MediaModel;
import com.zensadex.api.database.models.SectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mobsite's sections and articles, stored in SQLite. Every path starts with the mobsite id.
 * A section's contents are fetched from the server into the database before they are read, except
 * with forceDB=false; when the fetch fails the stored rows are served.
 */
public class ZensaDexProvider extends ContentProvider {

	private static final String TAG = "ZensaDexProvider";
	private static final String ID = "_id";
	private static final String ID_SELECTION = ID + "=?";
	/**
	 * updated is stored as text, so the cast makes the ordering numeric; as text, "999" would come
	 * before "1000" in descending order.
	 */
	private static final String NEWEST_FIRST = "CAST(" + ContentModel.UPDATED + " AS INTEGER) DESC";

	/**
	 * Match codes from the matcher; query, insert, update and bulkInsert each accept only some of
	 * them and throw IllegalArgumentException for the rest.
	 */
	private static final int SECTIONS = 1;
	private static final int SUBSECTIONS = 2;
	private static final int SECTION_CONTENTS = 3;
	private static final int CONTENTS = 4;
	private static final int CONTENT = 5;
	private static final int CONTENT_MEDIA = 6;
	private static final int CONTENT_BY_URL = 7;
	private static final int SAVE_ARTICLE = 8;

	private UriMatcher mMatcher;
	private SQLiteOpenHelper mHelper;

	public static Uri getContentUri(String authority) {
		return Uri.parse("content://" + authority);
	}

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database file; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private UriMatcher matcher() {
		if (mMatcher == null) {
			String authority = getContext().getString(com.ixsatra.allafrica.android.R.string.provider);
			UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
			// # matches digits only, so the mobsite and ids must be numeric; "#/sections/#" shares
			// the SUBSECTIONS code, so a section's own path lists its child sections, not the
			// section itself.
			matcher.addURI(authority, "#/sections", SECTIONS);
			matcher.addURI(authority, "#/sections/#", SUBSECTIONS);
			matcher.addURI(authority, "#/sections/#/subsections", SUBSECTIONS);
			matcher.addURI(authority, "#/sections/#/contents", SECTION_CONTENTS);
			matcher.addURI(authority, "#/contents", CONTENTS);
			// "url" is a literal segment, and # never matches letters, so this path cannot clash
			// with contents/#.
			matcher.addURI(authority, "#/contents/url", CONTENT_BY_URL);
			matcher.addURI(authority, "#/contents/#", CONTENT);
			matcher.addURI(authority, "#/contents/#/media", CONTENT_MEDIA);
			matcher.addURI(authority, "#/contents/#/savearticle", SAVE_ARTICLE);
			mMatcher = matcher;
		}
		return mMatcher;
	}

	/**
	 * The id in the path, the third segment (<mobsite>/<table>/<id>/...), before the caller's
	 * selection arguments.
	 */
	private static String[] pathId(Uri uri, String[] selectionArgs) {
		// For example, .../7/contents/42/media gives {"42"} followed by any caller arguments,
		// which lines up with the key=? condition that query and update place first.
		String[] id = { uri.getPathSegments().get(2) };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Defaults are the contents table with no key, no order and no LIMIT; each case below
		// overrides only what differs.
		String table = ContentModel.TABLE;
		String key = null;
		String order = null;
		String rows = null;
		switch (matcher().match(uri)) {
		case SECTIONS:
			table = SectionModel.TABLE;
			order = SectionModel.POSITION;
			break;
		case SUBSECTIONS:
			table = SectionModel.TABLE;
			key = SectionModel.PARENT_ID;
			order = SectionModel.POSITION;
			break;
		case SECTION_CONTENTS:
			String start = uri.getQueryParameter("start");
			String limit = uri.getQueryParameter("limit");
			// start takes effect only together with limit; without limit, rows stays null and no
			// offset is applied.
			int offset = start == null ? 0 : Integer.parseInt(start);
			if (limit != null) {
				// This is SQLite's "offset,count" form: start=20 with limit=10 gives "20,10",
				// which is rows 21 to 30.
				rows = offset + "," + Integer.parseInt(limit);
			}
			// Any forceDB value other than "false", or none at all, fetches first; with start=20
			// and limit=10 the server is asked for 30 articles.
			if (!"false".equals(uri.getQueryParameter("forceDB"))) {
				// The articles before the page are fetched too, so the page stands where the
				// server has it.
				fetchSectionContents(Long.parseLong(uri.getPathSegments().get(2)),
						limit == null ? null : String.valueOf(offset + Integer.parseInt(limit)));
			}
			key = ContentModel.SECTION_ID;
			order = NEWEST_FIRST;
			break;
		case CONTENTS:
			order = NEWEST_FIRST;
			break;
		case CONTENT:
			key = ID;
			break;
		case CONTENT_MEDIA:
			table = MediaModel.TABLE;
			key = MediaModel.CONTENT_ID;
			order = ID;
			break;
		case CONTENT_BY_URL:
			return queryByUrl(projection, uri.getQueryParameter("url"));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (key != null) {
			// The key condition comes first so the path id from pathId fills the first ?; for
			// example, a SUBSECTIONS query on .../sections/5 selects rows with section_id=5.
			selection = DatabaseUtils.concatenateWhere(key + "=?", selection);
			selectionArgs = pathId(uri, selectionArgs);
		}
		Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null,
				null, sortOrder != null ? sortOrder : order, rows);
		// Article cursors get no notification URI, so they are not reloaded when fetches, inserts
		// or updates change the contents table.
		if (table.equals(SectionModel.TABLE)) {
			// A sync replaces the sections; their loaders reload then.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	/**
	 * The stored article with that site path; otherwise the server's, which is shown but not
	 * stored until the reader saves it.
	 */
	private Cursor queryByUrl(String[] projection, String url) {
		// The same projection serves both the stored cursor and the fetched one, so callers see
		// the same columns either way.
		Cursor stored = mHelper.getReadableDatabase().query(ContentModel.TABLE, projection, ContentModel.URL + "=?",
				new String[] { url }, null, null, null);
		if (stored.getCount() > 0) {
			return stored;
		}
		try {
			JSONArray articles = new SyncDownloader(getContext(), null).downloadArticle(url);
			// When the server has no article at that path, the empty stored cursor is returned,
			// and callers see zero rows.
			if (articles.length() == 0) {
				return stored;
			}
			ContentValues values = ContentModel.fromJson(articles.getJSONObject(0));
			// Without a projection the row gets every column; a column fromJson never sets, such
			// as starred, is filled with null.
			String[] columns = projection != null ? projection : ContentModel.COLUMNS;
			MatrixCursor fetched = new MatrixCursor(columns);
			MatrixCursor.RowBuilder row = fetched.newRow();
			for (String column : columns) {
				row.add(values.get(column));
			}
			// The empty stored cursor is closed only when it is replaced; on every other return it
			// is the result, and the caller owns it.
			stored.close();
			return fetched;
		} catch (Exception e) {
			Log.w(TAG, "Article " + url + " not fetched", e);
			return stored;
		}
	}

	/**
	 * Stores the server's articles of the section; the reader's starred flag of a stored article
	 * is kept.
	 */
	private void fetchSectionContents(long sectionId, String limit) {
		JSONArray articles;
		try {
			// Network and parse failures return here, before any write, so the stored articles
			// stay as they were.
			articles = new SyncDownloader(getContext(), null).downloadContents(sectionId, limit);
		} catch (Exception e) {
			Log.w(TAG, "Section " + sectionId + " not fetched, serving stored articles", e);
			return;
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// One transaction per fetch, so the article and media writes commit together instead of
		// one by one.
		db.beginTransaction();
		try {
			for (int i = 0; i < articles.length(); i++) {
				JSONObject article = articles.optJSONObject(i);
				ContentValues values = ContentModel.fromJson(article);
				// Rows are keyed by the server id alone, so an article listed in two sections
				// keeps the section of whichever fetch ran last.
				values.put(ContentModel.SECTION_ID, sectionId);
				String[] id = { values.getAsString(ID) };
				// The update runs first and the insert only when no row has that id; fromJson
				// leaves starred out, so an existing row keeps the reader's flag and a new row
				// gets the column default of 0.
				if (db.update(ContentModel.TABLE, values, ID_SELECTION, id) == 0) {
					db.insert(ContentModel.TABLE, null, values);
				}
				// Media are replaced as a whole on every fetch, so images the server dropped
				// disappear and the stored order follows the latest list.
				db.delete(MediaModel.TABLE, MediaModel.CONTENT_ID + "=?", id);
				JSONArray media = article.optJSONArray("media");
				for (int j = 0; media != null && j < media.length(); j++) {
					// The media ids grow in insertion order, so CONTENT_MEDIA's order by _id
					// returns the images in the server's order.
					db.insert(MediaModel.TABLE, null, MediaModel.fromJson(media.optJSONObject(j), Long.parseLong(id[0])));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The sections path takes the server's whole list at once, replacing the stored one.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (matcher().match(uri) != SECTIONS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so the replacement list commits as
			// a unit.
			db.delete(SectionModel.TABLE, null, null);
			for (ContentValues section : values) {
				db.insert(SectionModel.TABLE, null, section);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The notification is sent after the commit, so observers reload the finished list rather
		// than a partly written one.
		getContext().getContentResolver().notifyChange(uri, null);
		// This counts the rows passed in, not the inserts that succeeded.
		return values.length;
	}

	/**
	 * savearticle stores an article that the database lacks, starred.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher().match(uri) != SAVE_ARTICLE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The values must carry the article's _id, because the returned URI uses the new rowid,
		// which equals that _id; when the insert fails, for example on a duplicate _id,
		// SQLiteDatabase.insert returns -1 and the caller gets null.
		long id = mHelper.getWritableDatabase().insert(ContentModel.TABLE, null, values);
		return id == -1 ? null : ContentUris.withAppendedId(getContentUri(uri.getAuthority()).buildUpon()
				.appendPath(uri.getPathSegments().get(0)).appendPath("contents").build(), id);
	}

	/**
	 * An article's update sets its columns; savearticle stars a stored article and counts 0 when
	 * it was starred already.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (matcher().match(uri)) {
		case CONTENT:
			break;
		case SAVE_ARTICLE:
			// concatenateWhere puts each part in parentheses, so this OR cannot widen the id
			// condition added below.
			selection = DatabaseUtils.concatenateWhere(selection, ContentModel.STARRED + " IS NULL OR " + ContentModel.STARRED + "=0");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The id condition goes first to match the order in which pathId places the path id; for
		// example, .../contents/42 with starred=1 changes only row 42.
		selection = DatabaseUtils.concatenateWhere(ID_SELECTION, selection);
		selectionArgs = pathId(uri, selectionArgs);
		return mHelper.getWritableDatabase().update(ContentModel.TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Articles are unstarred, not deleted: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1; onCreate runs only when the database file does not exist yet.
			super(context, "zensadex.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SectionModel.CREATE_TABLE);
			db.execSQL(ContentModel.CREATE_TABLE);
			db.execSQL(MediaModel.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
