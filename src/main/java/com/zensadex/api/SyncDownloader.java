/*
 * Builds request URLs from the zensadexApiUrl base, the mobsite id and a path, and fetches each
 * one as a JSON array through Utilities.getDataFromWeb. syncMobsite turns the sections list into
 * ContentValues and bulk-inserts them through the resolver. syncHomePage does not parse articles
 * itself: it queries section-contents URIs, and the provider fetches and stores those articles as
 * a side effect of each query. downloadContents and downloadArticle are the package-level calls
 * the provider uses for those fetches. Both public syncs catch and log every exception and are
 * timed by a profiler that is started and stopped around them.
 */
package com.zensadex.api;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.utils.Utilities;
import com.zensadex.api.database.models.SectionModel;
import com.zensadex.api.util.ZensaDexProfiler;

import org.json.JSONArray;

import java.net.URLEncoder;

/**
 * Pulls the mobsite's data from the content server (the string resource zensadexApiUrl) into the
 * provider. A failed sync leaves the stored data as it was.
 */
public class SyncDownloader {

	private static final String TAG = "SyncDownloader";

	/**
	 * Only the context is kept; it supplies the resources, the content resolver and the provider
	 * authority.
	 */
	private final Context mContext;

	/**
	 * The app syncs for no particular account and passes null.
	 */
	public SyncDownloader(Context context, Account account) {
		mContext = context;
	}

	private Uri.Builder mobsiteUri() {
		Resources res = mContext.getResources();
		return ZensaDexProvider.getContentUri(res.getString(R.string.provider)).buildUpon()
				.appendPath(String.valueOf(res.getInteger(R.integer.mobsite_id)));
	}

	/**
	 * Replaces the stored sections with the server's list.
	 */
	public void syncMobsite() {
		ZensaDexProfiler profiler = ZensaDexProfiler.getProfiler("syncMobsite");
		profiler.startProfiling();
		try {
			JSONArray sections = download("sections");
			// An empty server list still reaches bulkInsert, which then deletes every stored
			// section and inserts none.
			ContentValues[] values = new ContentValues[sections.length()];
			for (int i = 0; i < values.length; i++) {
				// The index becomes the stored position, and the provider sorts sections by it, so
				// the server's order is kept; for example, the third entry gets position 2.
				values[i] = SectionModel.fromJson(sections.getJSONObject(i), i);
			}
			// Reached only when the download and every parse succeeded; any exception before this
			// skips the write entirely.
			mContext.getContentResolver().bulkInsert(mobsiteUri().appendPath("sections").build(), values);
		} catch (Exception e) {
			Log.w(TAG, "Sections not synced", e);
		} finally {
			profiler.stopProfiling();
		}
	}

	/**
	 * Fetches the articles of the home section and of each of its subsections, as many as a
	 * subsection group shows, then releases the client. A null client (no provider) syncs nothing.
	 */
	public void syncHomePage(ContentProviderClient client) {
		if (client == null) {
			return;
		}
		ZensaDexProfiler profiler = ZensaDexProfiler.getProfiler("syncHomePage");
		profiler.startProfiling();
		try {
			String homeSectionId = String.valueOf(mContext.getResources().getInteger(R.integer.homeSectionId));
			// Only the side effect matters: with no limit and no forceDB parameter, the provider
			// fetches the server's default page of home-section articles before reading, and the
			// cursor is closed straight away.
			client.query(sectionContents(homeSectionId, null), null, null, null, null).close();
			// Subsections are read from the stored sections, so they come from whatever
			// syncMobsite stored last; with none stored, the loop does nothing.
			Cursor subsections = client.query(mobsiteUri().appendPath("sections").appendPath(homeSectionId)
					.appendPath("subsections").build(), null, null, null, null);
			while (subsections.moveToNext()) {
				// article_count becomes the limit, so a count of 3 queries .../contents?limit=3
				// and the provider fetches that subsection's three newest articles.
				String count = subsections.getString(subsections.getColumnIndexOrThrow(SectionModel.ARTICLE_COUNT));
				client.query(sectionContents(subsections.getString(subsections.getColumnIndexOrThrow("_id")), count),
						null, null, null, null).close();
			}
			subsections.close();
		} catch (Exception e) {
			Log.w(TAG, "Home page not synced", e);
		} finally {
			// Released in finally on every path, so the caller hands the client over and must not
			// use it after this call.
			client.release();
			profiler.stopProfiling();
		}
	}

	/**
	 * For example, ("12", "3") gives .../<mobsite>/sections/12/contents?limit=3; the URI carries
	 * no forceDB parameter, so the provider always fetches before reading.
	 */
	private Uri sectionContents(String sectionId, String limit) {
		Uri.Builder builder = mobsiteUri().appendPath("sections").appendPath(sectionId).appendPath("contents");
		if (limit != null) {
			builder.appendQueryParameter("limit", limit);
		}
		return builder.build();
	}

	/**
	 * The section's newest articles, at most limit of them (the server's page when null).
	 */
	JSONArray downloadContents(long sectionId, String limit) throws Exception {
		// For example, section 12 with limit 5 requests
		// <base><mobsite>/sections/12/contents?limit=5.
		return download("sections/" + sectionId + "/contents" + (limit == null ? "" : "?limit=" + limit));
	}

	/**
	 * The article at that site path: an array of one, or empty when the server has none.
	 */
	JSONArray downloadArticle(String url) throws Exception {
		// Encoding keeps slashes, ampersands and question marks in the path inside the one url
		// parameter value.
		return download("contents?url=" + URLEncoder.encode(url, "UTF-8"));
	}

	private JSONArray download(String path) throws Exception {
		Resources res = mContext.getResources();
		// The base is joined directly to the id, so the resource must end with a slash; a body
		// that is not a JSON array makes the JSONArray constructor throw, which callers treat as a
		// failed download.
		String url = res.getString(R.string.zensadexApiUrl) + res.getInteger(R.integer.mobsite_id) + "/" + path;
		return new JSONArray(Utilities.getDataFromWeb(url, null));
	}
}
