/*
 * Tests how ZensaDexQuery builds its CursorLoader: the content URI from encoded paths, escaped
 * paths and query parameters, the projection, and the selection built from equality conditions. It
 * also checks the loading flag and row count across the loader callbacks.
 */
package com.ixsatra.allafrica.android.subsectionlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZensaDexQueryTest {

	/**
	 * The URI is the mobsite, the encoded paths as given, the plain paths escaped, then the query
	 * parameters; the conditions are joined with AND, each ? before its own value.
	 */
	@Test
	public void uriAndSelection() {
		ZensaDexQuery query = new ZensaDexQuery(7, null, RuntimeEnvironment.getApplication());
		// Encoded paths are joined as given, while appendPath escapes its parts, so "a b" turns
		// into "a%20b".
		query.setmEncodedPaths(new String[] { "sections/12/", "contents/" });
		query.appendPath(new String[] { "a b" });
		Bundle params = new Bundle();
		params.putString("limit", "5");
		query.setmQueryParams(params);
		query.setmSelect(new String[] { "_id", "title" });
		query.whereEquals("name", "West");
		query.whereEquals("section_id", "4");
		// A second condition on "name" replaces the first, so two conditions remain and "name"
		// holds "East".
		query.whereEquals("name", "East");

		CursorLoader loader = (CursorLoader) query.onCreateLoader(7, null);
		assertEquals("content://com.ixsatra.allafrica.android.provider/5/sections/12/contents/a%20b?limit=5",
				loader.getUri().toString());
		assertArrayEquals(new String[] { "_id", "title" }, loader.getProjection());
		// The conditions are looked up by index, so the test does not depend on their order, only
		// on each value lining up with its own ?.
		List<String> conditions = Arrays.asList(loader.getSelection().split(" AND "));
		assertEquals(2, conditions.size());
		assertEquals("East", loader.getSelectionArgs()[conditions.indexOf("name=?")]);
		assertEquals("4", loader.getSelectionArgs()[conditions.indexOf("section_id=?")]);
		// Creating the loader marks the query as loading.
		assertTrue(query.ismIsLoading());

	}

	@Test
	public void withoutConditionsTheSelectionIsNull() {
		ZensaDexQuery query = new ZensaDexQuery(7, null, RuntimeEnvironment.getApplication());
		CursorLoader loader = (CursorLoader) query.onCreateLoader(7, null);
		// With no paths or parameters the URI is the mobsite root, and with no conditions both
		// selection and arguments are null.
		assertEquals("content://com.ixsatra.allafrica.android.provider/5/", loader.getUri().toString());
		assertNull(loader.getSelection());
		assertNull(loader.getSelectionArgs());

		MatrixCursor result = new MatrixCursor(new String[] { "_id" });
		result.addRow(new Object[] { 1 });
		// A finished load clears the loading flag and takes the count from the result, 1 row here.
		query.onLoadFinished(loader, result);
		assertFalse(query.ismIsLoading());
		assertEquals(1, query.getCount());
		// A reset drops the result, so the count goes back to 0.
		query.onLoaderReset(loader);
		assertEquals(0, query.getCount());
	}
}
