/*
 * Tests the content provider behind the mobsite URIs against the stub server: section and
 * subsection paths, article pages and columns, media rows, and the starred flag. It also covers
 * fetching and storing articles, reading the database alone, serving stored articles while
 * offline, and saving a fetched article. Before each test the server is started and the mobsite is
 * synced, so the sections exist before any query.
 */
package com.zensadex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZensaDexProviderTest {

	/**
	 * The root of every URI the tests query.
	 */
	private static final String MOBSITE = "content://com.ixsatra.allafrica.android.provider/5/";

	private ContentResolver resolver;

	@Before
	public void syncSections() throws Exception {
		StubServer.start();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		new SyncDownloader(RuntimeEnvironment.getApplication(), null).syncMobsite();
	}

	/**
	 * Reads one column from every row as strings, passing null when no selection args are given,
	 * and closes the cursor before returning.
	 */
	private List<String> column(String path, String column, String selection, String... args) {
		Cursor cursor = resolver.query(Uri.parse(MOBSITE + path), null, selection, args.length == 0 ? null : args, null);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
		}
		cursor.close();
		return values;
	}

	/**
	 * The update must touch exactly one row, so starring an article that isn't stored fails here.
	 */
	private void star(String id, int starred) {
		ContentValues values = new ContentValues();
		values.put("starred", starred);
		assertEquals(1, resolver.update(Uri.parse(MOBSITE + "contents/" + id), values, null, null));
	}

	@Test
	public void sectionPaths() {
		assertEquals(List.of("Home", "Latest News", "Regions", "Photo Essays", "Saved Articles", "Sport"),
				column("sections", "name", "navigation=?", "1"));
		assertEquals(List.of("Top Headlines", "Business"), column("sections/2/subsections", "name", null));
		// The section's own row is followed by its subsections' article_count values, 3 then 2.
		assertEquals(List.of("3", "2"), column("sections/2/", "article_count", null));
		assertEquals(List.of("4"), column("sections/4/subsections", "section_id", "name=?", "East Africa"));
	}

	@Test
	public void articlePathsAndColumns() {
		// start=2 skips the first two articles and limit=3 takes three, so the page begins with
		// Brief 3.
		Cursor page = resolver.query(Uri.parse(MOBSITE + "sections/41/contents?start=2&limit=3"), null, null, null, null);
		assertArrayEquals(new String[] { "_id", "article_id", "zensadex_id", "section_id", "title", "summary", "content",
				"updated", "comment_count", "url", "author", "source", "media_url", "width", "height", "altText", "starred" },
				page.getColumnNames());
		assertEquals(3, page.getCount());
		page.moveToFirst();
		assertEquals("West Africa Brief 3", page.getString(page.getColumnIndex("title")));
		// updated is stored as epoch milliseconds in a string.
		assertEquals("1418619600000", page.getString(page.getColumnIndex("updated")));
		page.close();

		assertEquals(List.of("2001", "2002", "2003"), column("sections/22/contents", "_id", null));
		assertEquals(List.of("Tea Exports Reach a Record"), column("contents/2003", "title", null));
		assertEquals(List.of("/stories/201412152003.html"), column("contents/2003", "url", null));
		assertEquals(List.of("6001", "6002", "6003"), column("sections/13242/contents", "_id", null));
		List<String> media = column("contents/6001/media", "media_url", null);
		// Article 6001 has six media rows, each with its own URL and width.
		assertEquals(6, media.size());
		assertEquals("http://localhost:18089/img/origWidth/csiid06001%3A1%3A640.png", media.get(0));
		assertEquals(List.of("640", "150", "640", "120", "800", "320"), column("contents/6001/media", "width", null));

		star("2003", 1);
		// Only the starred article matches starred=1.
		assertEquals(List.of("2003"), column("contents", "_id", "starred=?", "1"));
	}

	/**
	 * A section's articles are fetched and stored before they are read; the reader's starred flag
	 * survives the next fetch. forceDB=false reads the database alone.
	 */
	@Test
	public void fetchThenStoreKeepsStarred() {
		// forceDB=false reads the database alone, which holds nothing for section 5 before its
		// first fetch.
		assertEquals(0, column("sections/5/contents?forceDB=false", "_id", null).size());
		assertEquals(List.of("5001", "5002", "5003"), column("sections/5/contents", "_id", null));
		star("5002", 1);
		// The refetch with limit=20 stores the articles again but keeps the reader's starred flag
		// on 5002.
		assertEquals(List.of("0", "1", "0"), column("sections/5/contents?limit=20", "starred", null));
		assertEquals(List.of("5002"), column("sections/5/contents?forceDB=false", "_id", "title=?", "Marathon Record Falls"));
	}

	/**
	 * With the server down the stored articles are served; an article found by its site path
	 * comes from the database, else from the server without being stored.
	 */
	@Test
	public void offlineFallbackAndArticleByPath() throws Exception {
		// Found by site path with a title given, the article comes from the server and is not
		// stored, so contents/5001 stays empty.
		assertEquals(List.of("Home Side Wins the Cup"), column("contents/url?url=/stories/201412155001.html&title=x", "title", null));
		assertEquals(0, column("contents/5001", "_id", null).size());
		column("sections/5/contents", "_id", null);
		// Once the section has been fetched, the same path is answered from the database.
		assertEquals(List.of("5001"), column("contents/url?url=/stories/201412155001.html", "_id", null));
		assertEquals(0, column("contents/url?url=/stories/none.html", "_id", null).size());
		StubServer.stop();
		try {
			// With the server down, the stored articles of section 5 are served, while section 3
			// was never fetched and gives nothing.
			assertEquals(List.of("5001", "5002", "5003"), column("sections/5/contents?limit=20", "_id", null));
			assertEquals(0, column("sections/3/contents", "_id", null).size());
		} finally {
			StubServer.start();
		}
	}

	/**
	 * savearticle inserts an article the database lacks, starred; its update stars a stored one
	 * and counts 0 when it was starred already.
	 */
	@Test
	public void saveArticleInsertsOrStarsOnce() {
		Uri save = Uri.parse(MOBSITE + "contents/7001/savearticle");
		ContentValues article = new ContentValues();
		article.put("_id", "7001");
		article.put("title", "Fetched");
		article.put("starred", 1);
		// Inserting through savearticle stores the missing article, starred, and returns its
		// contents URI.
		assertEquals(MOBSITE + "contents/7001", resolver.insert(save, article).toString());
		assertEquals(List.of("1"), column("contents", "starred", "title=?", "Fetched"));
		ContentValues starred = new ContentValues();
		starred.put("starred", 1);
		// Updating an article that is already starred counts 0; after it is unstarred, the same
		// update counts 1.
		assertEquals(0, resolver.update(save, starred, null, null));
		star("7001", 0);
		assertEquals(1, resolver.update(save, starred, null, null));
		assertEquals(List.of("7001"), column("contents", "_id", "starred=?", "1"));
	}
}
