/*
 * Shows, for the section whose id arrives as the "selectedSectionId" argument, one inner list per
 * sub-section returned by the content provider, each filled by its own loader.
 * fillHomeScreenNewsData queries the sub-sections, copies the rows into a MatrixCursor ordered by
 * name, inflates one row per sub-section and files its list, progress bar and adapter in maps
 * keyed by sub-section id. That id also serves as the loader id and as the inner list's view id.
 * onLoadFinished looks up those maps by loader id, swaps the cursor in and counts finished loads
 * until every sub-section is done, then hides the overall progress wheel. Tapping an article opens
 * a detail or photo-essay fragment, tapping a header opens that sub-section's full list, and the
 * refresh menu item reruns the fill once no inner load is pending.
 */
package com.ixsatra.allafrica.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.adapters.CustomViewBinder;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.ui.ExpandableListView;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SubSectionWiseNewsListFragment extends AddFrgamentBase implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/** Variable Declarations **/
	private HashMap<Integer, ExpandableListView> listViewsMap;
	/**
	 * Sub-section id to name; onItemClick reads it for the "sectionName" argument and to pick the
	 * photo-essay branch.
	 */
	private HashMap<Integer, String> subSectionsIdNamesMap;
	private LinearLayout progressWheel;
	private Bundle fragmentBundle;
	/**
	 * Static, so every instance shares it and each onCreateView overwrites it with its own
	 * argument.
	 */
	private static int selectedSectionId;
	private SharedPreferences sharedPrefs;

	/**
	 * This map and the next are keyed by sub-section id, which is also the loader id and the inner
	 * list's view id, so loader callbacks and clicks can find their views.
	 */
	private HashMap<Integer, SimpleCursorAdapter> adaptersMap;
	private HashMap<Integer, ProgressBar> innerListViewLoadersMap;
	/**
	 * This list and the next are parallel and kept in name order: index i belongs to the i-th
	 * inflated row and to that row's header click.
	 */
	private ArrayList<Integer> subSectionIdsList;
	private ArrayList<String> subSectionNamesList;
	private LinearLayout sectionsLayout;// containing all inner listviews
	/**
	 * Font size in use when the rows were last built; onResume compares it with the stored
	 * preference.
	 */
	private int fontSize;
	/**
	 * Set when the refresh menu item starts a reload and cleared in onLoadFinished once every
	 * sub-section has loaded.
	 */
	private boolean isLoaderRefreshing;
	/**
	 * Kept from onCreateOptionsMenu so setRefreshActionMenuItemState can find the refresh item;
	 * null until the menu is created.
	 */
	private Menu optionsMenu;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			// Reflection sets the private ViewConfiguration flag to false, so the framework
			// reports no permanent menu key; any failure is swallowed and the default is kept.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preference is stored as a string and parsed, so a non-numeric value throws; rows are
		// rebuilt only when the size changed, for example from 16 to 18.
		if (fontSize != Integer.parseInt(sharedPrefs.getString("fontSize",
				getActivity().getResources().getString(
						R.string.defaultFontSizeValue)))) {
			fillHomeScreenNewsData();
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.home_frag, null);
		progressWheel = (LinearLayout) frag
				.findViewById(R.id.progressWheelLayoutInHomeScreen);
		sectionsLayout = (LinearLayout) frag
				.findViewById(R.id.sectionsLayoutInHomeScreen);
		fragmentBundle = getArguments();
		// getArguments() must be non-null; a missing key gives 0.
		selectedSectionId = fragmentBundle.getInt("selectedSectionId");
		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",
				getActivity().getResources().getString(
						R.string.defaultFontSizeValue)));
		// Fill data in the listView in home screen with the recent article of
		// each Sub-section.
		fillHomeScreenNewsData();
		return frag;
	}

	/**
	 * Builds one inner list per sub-section of the selected section and
	 * starts a loader for each of them.
	 */
	@SuppressLint("UseSparseArrays")
	private void fillHomeScreenNewsData() {
		// Re-read so a rebuild triggered from onResume or refresh binds rows with the current
		// size.
		fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",
				getActivity().getResources().getString(
						R.string.defaultFontSizeValue)));

		// Builds provider content URI / mobsite id / sections / selected section id / subsections.
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(
				R.integer.mobsite_id)));
		uriBuilder.appendPath("sections");
		uriBuilder.appendPath(String.valueOf(selectedSectionId));
		uriBuilder.appendPath("subsections");

		// The selection keeps only rows whose name equals one of the two arguments; no sort order
		// is given, so the TreeSet below sets the order.
		Cursor cursor = getActivity().getContentResolver().query(
				uriBuilder.build(),
				null,
				"name=? OR name=?",
				new String[] { "InFocus", "Photo Essays" }, null);
		cursor.moveToFirst();
		int nameColumnIndex = cursor.getColumnIndex("name");
		// Groups cursor row positions by name, so duplicate names share one entry; rows at
		// positions 0 and 2 both named X give X -> [0, 2].
		TreeMap<String, ArrayList<Integer>> positionsByName = new TreeMap<String, ArrayList<Integer>>();
		String subSectionName;
		if (cursor.moveToFirst()) {
			do {
				subSectionName = cursor.getString(nameColumnIndex);
				System.err.println(subSectionName
						+ " , "
						+ cursor.getString(cursor
								.getColumnIndexOrThrow("_id")));
				// The existing list is changed in place; the put stores the same list again.
				if (positionsByName.containsKey(subSectionName)) {
					ArrayList<Integer> list = positionsByName.get(subSectionName);
					list.add(cursor.getPosition());
					positionsByName.put(subSectionName, list);
				} else {
					ArrayList<Integer> list = new ArrayList<Integer>();
					list.add(cursor.getPosition());
					positionsByName.put(subSectionName, list);
				}

			} while (cursor.moveToNext());

		}
		cursor.moveToFirst();
		// A TreeSet gives natural, case-sensitive String order; cursor rows "Photo Essays" at 0
		// and "InFocus" at 1 come out as InFocus, then Photo Essays.
		SortedSet<String> sectionNamesSet = new TreeSet<String>();
		sectionNamesSet.addAll(positionsByName.keySet());
		Iterator<String> iteratorOverSectionsSet = sectionNamesSet.iterator();
		// Same columns as the source, but every value is copied through getString, so ids are
		// later parsed back with Integer.parseInt.
		MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
		matrixCursor.moveToFirst();
		// Copying the rows into the matrixCursor, ordered by name
		while (iteratorOverSectionsSet.hasNext()) {
			String key = iteratorOverSectionsSet.next();
			ArrayList<Integer> list = positionsByName.get(key);
			for (int i = 0; i < list.size(); i++) {
				int rowNumber = list.get(i);
				ArrayList<Object> rowDetails = new ArrayList<Object>();
				int columnCount = cursor.getColumnCount();
				// Jumps the source cursor to each stored position, so rows are copied in name
				// order, not query order.
				cursor.moveToPosition(rowNumber);
				for (int j = 0; j < columnCount; j++) {
					rowDetails.add(cursor.getString(j));
				}
				matrixCursor.addRow(rowDetails);
			}
		}
		// The source can be closed because every value now lives in the MatrixCursor.
		cursor.close();

		// Fresh maps and a cleared layout on each call, so a rebuild drops every entry and view of
		// the previous build.
		listViewsMap = new HashMap<Integer, ExpandableListView>();
		innerListViewLoadersMap = new HashMap<Integer, ProgressBar>();
		subSectionsIdNamesMap = new HashMap<Integer, String>();
		adaptersMap = new HashMap<Integer, SimpleCursorAdapter>();
		subSectionIdsList = new ArrayList<Integer>();
		subSectionNamesList = new ArrayList<String>();
		sectionsLayout.removeAllViews();
		// Initializing Matrix cursor's cursor position to first row.
		matrixCursor.moveToFirst();

		// Filling data to Inner Expandable-listViews
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each pass reads the matrix cursor's current row, and the last step of the pass advances
		// it.
		for (int i = 0; i < matrixCursor.getCount(); i++) {
			// Final copy of the loop index for the header click listener below.
			final int rowIndex = i;
			View row = inflater.inflate(R.layout.sub_sections_inner_listview,
					null);
			final ExpandableListView innerListView = (ExpandableListView) row
					.findViewById(R.id.listViewInHomeNewsScreen);
			final ProgressBar innerListLoader = (ProgressBar) row
					.findViewById(R.id.progressBarInSubSectionsInnerListView);

			// A non-numeric _id makes parseInt throw and aborts the build.
			subSectionIdsList
					.add(Integer.parseInt(matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("_id"))));
			subSectionNamesList
					.add(matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("name")));
			System.err.println("sec_Id : "
					+ matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("_id"))
					+ " & sec_Name : "
					+ matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("name"))
					+ " & parent_sec_ID : "
					+ matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("section_id")));
			subSectionsIdNamesMap
					.put(Integer.parseInt(matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("_id"))),
							matrixCursor
									.getString(matrixCursor
											.getColumnIndexOrThrow("name")));

			// Setting adapter for inner expandable list view
			int[] to = { R.id.loaderImageContainer,
					R.id.titleTextViewInListRowHomeScreen,
					R.id.summaryTextViewInListRowHomeScreen };
			// Maps the media_url, title and summary columns onto the three views above;
			// CustomViewBinder does the actual binding.
			String[] from = { "media_url", "title",
					"summary" };
			// Loader arguments: the sub-section id for the contents path and the article count
			// used as the limit.
			Bundle b = new Bundle();
			b.putInt("sectionId", subSectionIdsList.get(i));
			// Passed to onCreateLoader as the "limit" query parameter on the contents URI; read
			// from the name-ordered row, as the sub-section id is.
			b.putString("numOfArticlesToShow", matrixCursor.getString(matrixCursor
					.getColumnIndexOrThrow("article_count")));
			// Starts with no cursor; onLoadFinished swaps the loaded one in.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					getActivity(),
					R.layout.news_list_row,
					null,
					from,
					to,
					0);
			// The view id becomes the sub-section id, so onItemClick can map adapterView.getId()
			// back to these maps.
			innerListView.setId(subSectionIdsList.get(i));
			adapter.setViewBinder(new CustomViewBinder(getActivity()
					.getApplicationContext(), fontSize, "", false, null));
			innerListView.setAdapter(adapter);
			innerListView.setOnItemClickListener(this);
			listViewsMap.put(subSectionIdsList.get(i), innerListView);
			innerListViewLoadersMap.put(subSectionIdsList.get(i),
					innerListLoader);
			adaptersMap.put(subSectionIdsList.get(i), adapter);
			// On a rebuild the loader with this id already exists; restartLoader reruns the query
			// with the new bundle, while initLoader would keep the old data.
			final Loader<Cursor> loader = getLoaderManager()
					.getLoader(subSectionIdsList.get(i));
			if (loader == null) {
				getLoaderManager().initLoader(subSectionIdsList.get(i), b,
						SubSectionWiseNewsListFragment.this);
			} else {
				getLoaderManager().restartLoader(subSectionIdsList.get(i), b,
						SubSectionWiseNewsListFragment.this);
			}

			// setting header for the sub-section
			final TextView sectionNameHeader = (TextView) row
					.findViewById(R.id.countryNameTextView);
			sectionNameHeader
					.setText(matrixCursor.getString(matrixCursor
							.getColumnIndexOrThrow("name")));
			// Header size is the row font size plus a resource offset, for example 16 + 4 = 20.
			sectionNameHeader.setTextSize((fontSize)
					+ (Integer.parseInt(getResources().getString(
							R.string.additionalFontSizeForSectionName))));
			// Opens a NewsListFragment for this row's sub-section, taking id and name from the
			// captured row index and header text.
			sectionNameHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putInt("selectedSectionId",
							subSectionIdsList.get(rowIndex));
					b.putString("selectedSectionName",
							sectionNameHeader.getText().toString());
					Fragment fragment = new NewsListFragment();
					fragment.setArguments(b);
					try {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.addToBackStack(null);
						// With a null name, POP_BACK_STACK_INCLUSIVE pops every back stack entry.
						// The pop is queued before this transaction commits, so the stack is emptied
						// first and the new fragment then sits alone on it.
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						ft.add(R.id.home_screen_content_frame_layout, fragment)
								.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			sectionsLayout.addView(row);
			// Moving cursor to next row in matrix cursor.
			matrixCursor.moveToNext();
		}
		// The loop read every value it needs, so the copy can be closed.
		matrixCursor.close();
	}

	/**
	 * Implementation of Loader-manager methods
	 */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle queryBundle) {
		// Builds provider content URI / mobsite id / sections / sub-section id / contents with a
		// limit query parameter, all taken from the bundle made in fillHomeScreenNewsData.
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(
				R.integer.mobsite_id)));
		uriBuilder.appendPath("sections");
		uriBuilder
				.appendPath(String.valueOf(queryBundle.getInt("sectionId")));
		uriBuilder.appendPath("contents");
		uriBuilder.appendQueryParameter("limit",
				queryBundle.getString("numOfArticlesToShow"));
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				uriBuilder.build(), null, null, null, null);
		return cursorLoader;
	}

	/**
	 * Counts loads finished since the last reset; every loader of this fragment shares it.
	 */
	int finishedLoads = 0;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int loaderId = loader.getId();
		SimpleCursorAdapter adapter = adaptersMap.get(loaderId);
		// A null cursor or an id not in adaptersMap is not counted, so the overall wheel stays up
		// until each sub-section has delivered data.
		if (adapter != null && data != null) {
			adapter.swapCursor(data);
			ExpandableListView listView = listViewsMap.get(loaderId);
			ProgressBar innerListViewLoader = innerListViewLoadersMap
					.get(loaderId);
			listView.setVisibility(View.VISIBLE);
			innerListViewLoader.setVisibility(View.GONE);
			finishedLoads++;
			// With two sub-sections the second finished load resets the count, ends any refresh
			// state and swaps the wheel for the list layout.
			if (finishedLoads == subSectionIdsList.size()) {
				finishedLoads = 0;
				if (isLoaderRefreshing) {
					isLoaderRefreshing = false;
					setRefreshActionMenuItemState(false);
				}
				progressWheel.setVisibility(View.GONE);
				sectionsLayout.setVisibility(View.VISIBLE);
			}

		} else {
			System.err.println("adapter is null");
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null detaches the cursor that is being released from the adapter.
		SimpleCursorAdapter adapter = adaptersMap.get(loader.getId());
		if (adapter != null) {
			adapter.swapCursor(null);
		} else {
			System.err
					.println("onLoaderReset :: Adapter is null, loader id is : "
							+ loader.getId());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long arg3) {
		// adapterView.getId() is the sub-section id given at setup, which selects the clicked
		// inner list.
		ExpandableListView selectedInnerListView = listViewsMap
				.get(adapterView.getId());
		Cursor cursor = ((SimpleCursorAdapter) selectedInnerListView
				.getAdapter()).getCursor();
		// Moves the adapter's own cursor to the clicked row; getColumnIndexOrThrow throws if any
		// column below is absent.
		cursor.moveToPosition(position);

		String title = cursor.getString(cursor
				.getColumnIndexOrThrow("title"));
		String content = cursor.getString(cursor
				.getColumnIndexOrThrow("content"));
		String updated = cursor.getString(cursor
				.getColumnIndexOrThrow("updated"));
		String commentsCount = cursor.getString(cursor
				.getColumnIndexOrThrow("comment_count"));
		String mediaUrl = cursor.getString(cursor
				.getColumnIndexOrThrow("media_url"));
		String articleIdToSave = cursor.getString(cursor
				.getColumnIndexOrThrow("_id"));
		String width = cursor.getString(cursor
				.getColumnIndexOrThrow("width"));
		String height = cursor.getString(cursor
				.getColumnIndexOrThrow("height"));
		String altText = cursor.getString(cursor
				.getColumnIndexOrThrow("altText"));
		String summary = cursor.getString(cursor
				.getColumnIndexOrThrow("summary"));
		String url = cursor.getString(cursor
				.getColumnIndexOrThrow("url"));
		String author = cursor.getString(cursor
				.getColumnIndexOrThrow("author"));
		String source = cursor.getString(cursor
				.getColumnIndexOrThrow("source"));
		String zensadexId = cursor.getString(cursor
				.getColumnIndexOrThrow("zensadex_id"));
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("content", content);
		b.putString("updated", updated);
		b.putString("commentsCount", commentsCount);
		b.putString("mediaUrl", mediaUrl);
		b.putString("articleId", articleIdToSave);
		// This is the parent section id; the sub-section name goes in "sectionName" below.
		b.putInt("sectionId", selectedSectionId);
		b.putString("width", width);
		b.putString("height", height);
		b.putString("altText", altText);
		b.putString("summary", summary);
		b.putString("url", url);
		b.putString("author", author);
		b.putString("source", source);
		b.putString("zensadexId", zensadexId);
		b.putString("sectionName",
				subSectionsIdNamesMap.get(selectedInnerListView.getId()));
		// Photo-essay sub-sections open the slideshow instead, and return before the detail
		// fragment is built.
		if (subSectionsIdNamesMap.get(selectedInnerListView.getId()).equals(
				"Photo Essays")) {
			launchPhotoEssays(articleIdToSave, title, url,
					subSectionsIdNamesMap.get(selectedInnerListView.getId()));
			return;
		}

		// The detail fragment is added over this one rather than replacing it, and goes on the
		// back stack.
		DetailedNewsArticleFragment fragment = new DetailedNewsArticleFragment();
		b.putBoolean("ADD_BOTTOM_ENABLED", true);
		b.putBoolean("ADD_TOP_ENABLED", true);

		fragment.setArguments(b);
		getFragmentManager().beginTransaction().addToBackStack(null)
				.add(R.id.home_screen_content_frame_layout, fragment).commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items already in the menu from staying next to this fragment's
		// items.
		menu.clear();
		optionsMenu = menu;
		inflater.inflate(R.menu.news_list_screen_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;

		case R.id.refresh:
			// When isNetworkAvailable reports false, a notice is shown and no reload starts.
			if (!isNetworkAvailable()) {
				showNotification("You Are Running Offline");
				return super.onOptionsItemSelected(item);
			}
			// Reloads only when no refresh is running, the overall wheel is hidden and every inner
			// progress bar is gone, then shows the wheel and action-bar spinner until
			// onLoadFinished clears them.
			if (!isLoaderRefreshing && progressWheel.getVisibility() == View.GONE) {
				if (areAllInnerListsLoaded()) {
					isLoaderRefreshing = true;
					sectionsLayout.setVisibility(View.GONE);
					progressWheel.setVisibility(View.VISIBLE);
					setRefreshActionMenuItemState(true);
					fillHomeScreenNewsData();
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when there are no inner lists yet; otherwise returns false with a toast at the first
	 * progress bar that is not GONE.
	 */
	private boolean areAllInnerListsLoaded() {
		if (innerListViewLoadersMap != null && !innerListViewLoadersMap.isEmpty()) {
			Set<Map.Entry<Integer, ProgressBar>> entries = innerListViewLoadersMap.entrySet();
			for (Map.Entry<Integer, ProgressBar> eachEntry : entries) {
				if (eachEntry.getValue().getVisibility() != View.GONE) {
					showToast(getResources().getString(
							R.string.appIsRefreshingMessage));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * When a saved-articles list is marked as attached, pops one back stack entry first, then
	 * replaces the content frame with the video gallery for this section.
	 */
	private void showVideos() {
		if (NewsListFragment.isSavedArticleAttached) {
			getActivity().getSupportFragmentManager().popBackStack();
		}

		VideoGalleryFragment frag = new VideoGalleryFragment();
		Bundle b = new Bundle();
		b.putInt("selectedSectionId", selectedSectionId);
		frag.setArguments(b);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.home_screen_content_frame_layout, frag).commit();
	}

	/**
	 * The static flag keeps a second saved-articles list from being stacked; it is set before the
	 * transaction commits.
	 */
	private void showSavedArticles() {
		if (!NewsListFragment.isSavedArticleAttached) {
			NewsListFragment.isSavedArticleAttached = true;
			NewsListFragment frag = new NewsListFragment();
			Bundle b = new Bundle();
			b.putBoolean("savedArticles", true);
			b.putInt("selectedSectionId", selectedSectionId);
			frag.setArguments(b);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			ft.replace(R.id.home_screen_content_frame_layout, frag).commit();
		}
	}

	/**
	 * Restarts only when the loader exists and newSearch is true; otherwise initLoader reuses any
	 * existing loader's data or creates one.
	 */
	public void refresh(LoaderManager manager, int loaderId, Bundle queryBundle,
			LoaderManager.LoaderCallbacks<Cursor> c, boolean newSearch) {
		Loader<Cursor> loader = manager.getLoader(loaderId);
		if (loader == null) {
			System.err.println("Loader is null..");
		}
		if (loader != null && newSearch) {
			manager.restartLoader(loaderId, queryBundle, c);
			System.err.println("Restarting loader " + loaderId);
		} else {
			System.err.println("init loader " + loaderId);
			manager.initLoader(loaderId, queryBundle, c);
		}
	}

	/**
	 * A progress layout as the action view replaces the refresh icon; null restores it. Does
	 * nothing before the menu exists.
	 */
	public void setRefreshActionMenuItemState(boolean refreshing) {
		if (optionsMenu != null) {
			MenuItem refreshItem = optionsMenu.findItem(R.id.refresh);
			if (refreshItem != null) {
				if (refreshing)
					refreshItem
							.setActionView(R.layout.progressbar_layout_in_actionbar);
				else
					refreshItem.setActionView(null);
			}
		}
	}

	/**
	 * Posts to the UI thread, so the background thread in showTweets can call it.
	 */
	private void showToast(final String msg) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Uses the bearer key cached in "twitter_prefs"; with none cached and a connection available,
	 * fetches a token on a background thread, stores it and launches the fragment, and any
	 * exception is shown as a toast.
	 */
	private void showTweets() {
		final SharedPreferences prefs = getActivity().getSharedPreferences(
				"twitter_prefs", Context.MODE_PRIVATE);
		String bearerKey = prefs.getString("bearerKey", null);
		if (bearerKey == null) {
			if (Utilities.isConnectionAvailable(getActivity())) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String token = Utilities.getBearerToken(
									getResources().getString(R.string.twitterApiUrl),
									getResources().getString(
											R.string.twitterConsumerKey),
									getResources().getString(
											R.string.twitterConsumerSecret));
							if (token != null) {
								prefs.edit()
										.putString("bearerKey", token)
										.commit();
								launchTwitterFragment(token);
							}

						} catch (Exception e) {
							e.printStackTrace();
							showToast("" + e);
						}
					}
				}).start();
			} else
				showToast(getResources().getString(R.string.noConnectionFound));
		} else {
			launchTwitterFragment(bearerKey);
		}
	}

	/**
	 * Adds the slideshow over this fragment with the article id, title, url and sub-section name,
	 * and puts it on the back stack.
	 */
	private void launchPhotoEssays(String articleId, String title, String url,
			String sectionName) {
		Bundle b = new Bundle();
		b.putString("articleId", articleId);
		b.putString("title", title);
		b.putString("url", url);
		b.putString("currentSectionName", sectionName);
		PhotoEssaysSlideShowFragment fragment = new PhotoEssaysSlideShowFragment();
		fragment.setArguments(b);
		getFragmentManager().beginTransaction().addToBackStack(null)
				.add(R.id.home_screen_content_frame_layout, fragment).commit();
	}

	/**
	 * Replaces the content frame with a TweetsFragment given the bearer key, and puts it on the
	 * back stack.
	 */
	private void launchTwitterFragment(String bearerKey) {
		TweetsFragment frag = new TweetsFragment();
		Bundle b = new Bundle();
		b.putString("bearerKey", bearerKey);
		frag.setArguments(b);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.home_screen_content_frame_layout, frag).commit();
	}

}
