/*
 * Shows the navigation sections as a clickable list. A CursorLoader fetches name and _id rows
 * flagged navigation=1 from the content provider, and onLoadFinished copies them into a
 * MatrixCursor with Home dropped and Saved Articles moved to the end; the adapter then displays
 * that cursor. A click reads the tapped row, checks at once whether that section has subsections,
 * and reports the choice to the host activity, which onAttach requires to implement
 * OnSectionSelectedListener. Text size comes from the fontSize preference, which onCreateView
 * reads before the adapter is built.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Host activity cast in onAttach; every list click is forwarded to it.
	 */
	private OnSectionSelectedListener sectionChangedListener;

	private ListView listView;

	private SimpleCursorAdapter adapter;

	private SharedPreferences sharedPrefs;

	/**
	 * Kept as the raw preference string and parsed with Integer.parseInt wherever a size is
	 * needed, so the stored preference must be numeric.
	 */
	private String fontSize;

	public interface OnSectionSelectedListener {
		public void onSectionSelected(String sectionName, int sectionId,
				boolean showSubSections, boolean isTopSection);
	}

	/**
	 * Re-reads the fontSize preference and reapplies it across the whole list view through
	 * Utilities.
	 */
	public void onResume() {
		super.onResume();
		if (fontSize != sharedPrefs.getString("fontSize",
				getResources().getString(R.string.defaultFontSizeValue))) {
			fontSize = sharedPrefs.getString("fontSize",
					getResources().getString(R.string.defaultFontSizeValue));
			Utilities.applyFontForWholeView(listView, Integer.parseInt(fontSize),
					getActivity().getApplicationContext());
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			sectionChangedListener = (OnSectionSelectedListener) act;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString()
					+ " must implement OnSectionSelectedListener");
		}
	}

	/**
	 * sharedPrefs and fontSize are set before fillSectionsMenuData, because the adapter's getView
	 * parses fontSize for every row it draws.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sections_menu_frag, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.sectionsMenuListView);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		fontSize = sharedPrefs.getString("fontSize",
				getActivity().getResources().getString(
						R.string.defaultFontSizeValue));

		fillSectionsMenuData();

		return rootView;
	}

	/**
	 * This method is responsible for ListView Population and the call for the
	 * Loader to start LoaderCallbacks
	 */
	private void fillSectionsMenuData() {
		int[] to = new int[] { R.id.sectionTitleInListRow };
		String[] from = new String[] { "name" };
		// The adapter starts with a null cursor, so the list is empty until onLoadFinished swaps
		// in the loaded rows.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.sections_menu_list_row, null,
				from, to, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView titleTextView = (TextView) v.findViewById(R.id.sectionTitleInListRow);
				// Row title size is the preference plus an extra amount from resources; for
				// example, 14 plus 4 gives 18, in scaled pixels because setTextSize(float) uses
				// sp.
				titleTextView.setTextSize(Integer.parseInt(fontSize)
						+ Integer.parseInt(getResources().getString(
								R.string.additionalFontSizeForSectionName)));
				return v;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Retrieve the ListView Items
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds the provider's content URI with two path segments appended, the mobsite_id
		// resource and then "sections".
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		uriBuilder.appendPath("sections");

		String[] projection = { "name", "_id" };
		String query = "navigation=?";
		// Selects only rows whose navigation column equals "1", with no sort order, so rows come
		// in the provider's default order.
		CursorLoader cursorLoader = new CursorLoader(getActivity().getBaseContext(),
				uriBuilder.build(), projection, query, new String[] { "1" }, null);
		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// TODO: Need to review that we don't actually need to store all of these to be able to
		// re-order this list

		// LinkedHashMap to store the results in the cursor so they can be reordered
		LinkedHashMap<String, Integer> navigationListItems = new LinkedHashMap<String, Integer>();
		MatrixCursor matrixCursor = null;
		if (adapter != null && data != null) {
			// Loop through the results and pull out the information we need
			data.moveToFirst();
			// Keys are section names, so if a name repeats it keeps its first position but takes
			// the later row's _id.
			for (int i = 0; i < data.getCount(); i++) {
				navigationListItems.put(
						data.getString(data.getColumnIndex("name")),
						Integer.parseInt(data.getString(data.getColumnIndex("_id"))));

				data.moveToNext();
			}

			// "Saved Articles" is held back and always added as the last row
			String savedSectionName = "";
			int savedSectionId = 0;
			// New cursor holding the reordered sections
			String[] columns = data.getColumnNames();
			// Column names come from the loaded cursor, which follows the name, _id projection, so
			// each row below is added as {name, id} in that order.
			matrixCursor = new MatrixCursor(columns);

			Iterator<Map.Entry<String, Integer>> it = navigationListItems.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> pairs = it.next();
				// Latest News, Focus Features and other names are added where they occur, so their
				// relative order is unchanged. For example, Home, Latest News, Saved Articles,
				// Africa becomes Latest News, Africa, Saved Articles.
				if (pairs.getKey().equals("Latest News")) {
					matrixCursor.addRow(new Object[] { "Latest News", pairs.getValue() });
				} else if (pairs.getKey().equals("Focus Features")) {
					matrixCursor.addRow(new Object[] { "Focus Features", pairs.getValue() });
				} else if (pairs.getKey().equals("Saved Articles")) {
					savedSectionName = pairs.getKey().toString();
					savedSectionId = Integer.parseInt(pairs.getValue().toString());
				} else if (pairs.getKey().equals("Home")) {
					// Do nothing - skip this one
				} else {
					matrixCursor.addRow(new Object[] { pairs.getKey(), pairs.getValue() });
				}

				// Empties the local map as the loop goes; nothing else reads it afterwards.
				it.remove();
			}
			matrixCursor.addRow(new Object[] { savedSectionName, savedSectionId });
			matrixCursor.moveToFirst();
		}
		// When data is null, a null cursor is swapped in and the list shows no rows.
		adapter.swapCursor(matrixCursor);
	}

	/**
	 * Drops the adapter's reference to the loader's cursor when the loader releases it.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) adapter.swapCursor(null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from the adapter's current cursor, which is the reordered MatrixCursor, so the
		// position matches the displayed row.
		Cursor cursor = ((SimpleCursorAdapter) listView.getAdapter()).getCursor();
		cursor.moveToPosition(position);
		String selectedSectionName = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		int selectedSectionId = Integer.parseInt(cursor.getString(cursor
				.getColumnIndexOrThrow("_id")));
		// TODO: Need to handle the detection of this better
		if (SectionsFragment.hasSubSections(getActivity(), selectedSectionId)) {
			sectionChangedListener
					.onSectionSelected(selectedSectionName, selectedSectionId, true, false);
		} else {
			sectionChangedListener.onSectionSelected(selectedSectionName, selectedSectionId, false,
					false);
		}
	}

	/**
	 * Queries <provider>/<mobsite_id>/sections/<parentSectionId>/subsections for all columns and
	 * returns true when that query returns at least one row. The cursor is closed before
	 * returning.
	 */
	public static boolean hasSubSections(Activity act, int parentSectionId) {
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				act.getResources().getString(R.string.provider)).buildUpon();
		boolean hasSubSections;
		uriBuilder.appendPath(String.valueOf(act.getResources().getInteger(R.integer.mobsite_id)));
		uriBuilder.appendPath("sections");
		uriBuilder.appendPath(String.valueOf(parentSectionId));
		uriBuilder.appendPath("subsections");

		Cursor cursor = act.getContentResolver()
				.query(uriBuilder.build(), null, null, null, null);
		int count = cursor.getCount();
		if (count == 0) {
			hasSubSections = false;
		} else {
			hasSubSections = true;
		}
		cursor.close();
		return hasSubSections;
	}
}
