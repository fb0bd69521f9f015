/*
 * Screen showing a section's subsections as an always-expanded list, each subsection heading
 * followed by its articles. loadContent builds one query for "sections/<SECTION_ID>/" selecting
 * _id, name and article_count, filtered to one name when this fragment was opened for a single
 * subsection. onLoad either shows the error text for an empty result or builds a fresh
 * SubSectionedAdapter over the result cursor, which then loads each group's articles. Tapping a
 * subsection heading at the top level pushes another SubsectionFragment for that subsection, and
 * tapping an article pushes a DetailedNewsArticleFragment; both are added on the back stack over
 * this hidden fragment. The query is kept across refreshes and destroyed in onDestroy.
 */
package com.ixsatra.allafrica.android.subsectionlist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.fragments.AddFrgamentBase;
import com.ixsatra.allafrica.android.fragments.DetailedNewsArticleFragment;

import java.lang.reflect.Field;

public class SubsectionFragment extends AddFrgamentBase implements
		ZensaDexQuery.QueryCallback, ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {
	/**
	 * SUB_SECTION_NAME and SUB_SECTION_ID are set only in fragments pushed from onGroupClick;
	 * top-level fragments carry only the section keys.
	 */
	public static final String SUB_SECTION_NAME = "sub_section_name";
	public static final String SUB_SECTION_ID = "sub_section_id";
	public static final String SECTION_NAME = "selectedSectionName";
	public static final String SECTION_ID = "selectedSectionId";
	private ZensaDexQuery mQuery;
	/**
	 * Negative, so it cannot clash with the adapter's child loaders, whose ids are group positions
	 * of 0 and up on the same LoaderManager.
	 */
	private static final int SUB_SECTIONS_LOADER_ID = -10;
	private ProgressBar mProgressBar;
	private LinearLayout mProgressContainer;
	private TextView mErrorText;
	private ExpandableListView mSubSectionList;
	private SubSectionedAdapter mAdapter;

	@Override
	public void onLoad() {
		// An empty result leaves the list hidden and shows the error text inside the progress
		// container.
		if (mQuery.getCount() == 0) {
			mProgressBar.setVisibility(View.GONE);
			mErrorText.setVisibility(View.VISIBLE);
		} else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext());
            // The preference is stored as a string and falls back to the defaultFontSizeValue
            // resource; either must parse as an integer.
            int fontSize = Integer.parseInt(sharedPreferences.getString("fontSize",getActivity().getResources().getString(R.string.defaultFontSizeValue)));
			mProgressContainer.setVisibility(View.GONE);
			mSubSectionList.setVisibility(View.VISIBLE);
			mSubSectionList.setOnGroupClickListener(this);
			mSubSectionList.setOnChildClickListener(this);
			// A new adapter is built on every successful load; loadContent has already freed the
			// previous one.
			mAdapter = new SubSectionedAdapter(getActivity(), null, -1, -1,
                    null, null, null, -1, null, null);
            mAdapter.setmFontSize(fontSize);
			mSubSectionList.setAdapter(mAdapter);
			// The flag is true only in a pushed single-subsection fragment, so there each group
			// requests 20 articles rather than its article_count.
			mAdapter.initLoad(getLoaderManager(), mQuery.getmCachedResult(),
					getArguments().getString(SUB_SECTION_NAME) != null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection; if
		// the field is absent, getDeclaredField throws, the exception is only printed, and
		// setHasOptionsMenu still runs.
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;

		// Refresh goes through the same path as the first load, including the busy check.
		case R.id.refresh:
			loadContent();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sub_section_fragment_layout, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		mProgressContainer = (LinearLayout) v
				.findViewById(R.id.progress_container);
		mErrorText = (TextView) v.findViewById(R.id.error_text);
		mSubSectionList = (ExpandableListView) v
				.findViewById(R.id.subsection_list);
		// The base class still gets its onCreateView call, but its return value is ignored and
		// this fragment's own layout is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading waits until the views exist, because loadContent changes their visibility.
		loadContent();
	}

	private void loadContent() {
		// The query is built once per fragment. Bundle.getInt returns 0 for an absent key, so only
		// pushed fragments with a positive SUB_SECTION_ID add the name filter.
		if (mQuery == null) {
			mQuery = new ZensaDexQuery(SUB_SECTIONS_LOADER_ID,
					getLoaderManager(), getActivity());
			mQuery.setmEncodedPaths(new String[] { "sections/"
					+ getArguments().getInt(SECTION_ID) + "/" });
			mQuery.setmSelect(new String[] { "_id",
					"name", "article_count" });
			int sub_section_id = getArguments().getInt(SubsectionFragment.SUB_SECTION_ID);
			String sub_section_name = getArguments().getString(SUB_SECTION_NAME);
			if (sub_section_id > 0) {
				mQuery.whereEquals("name", sub_section_name);
			}
		}
		// A load already in flight is not restarted; the user gets a notice instead.
		if (mQuery.ismIsLoading()) {
			showNotification("Content getting refreshed please wait");
		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mErrorText.setVisibility(View.GONE);
			mSubSectionList.setVisibility(View.GONE);
			// The old adapter's child queries are destroyed before the groups reload, so no stale
			// adapter gets their callbacks.
			if (mAdapter != null) {
				mAdapter.free();
			}
			mQuery.load(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			// Reloads on resume only when no cursor is held and none is loading, for example after
			// the loader was reset and onLoaderReset cleared the result.
			if (mQuery != null && mQuery.getmCachedResult() == null
					&& !mQuery.ismIsLoading()) {
				mProgressContainer.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mErrorText.setVisibility(View.GONE);
				mQuery.load(this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		// The shared list menu is inflated fresh, then the tweets, videos and saved-articles items
		// are removed.
		menu.clear();
		inflater.inflate(R.menu.news_list_screen_menu, menu);
		menu.removeItem(R.id.tweets);
		menu.removeItem(R.id.videos);
		menu.removeItem(R.id.savedArticles);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Only a top-level fragment opens subsections; in a pushed fragment the tap does nothing.
		// Returning true in every case also stops the list from collapsing the group.
		if (getArguments().getString(SUB_SECTION_NAME) == null) {
			// history back has been implemented by adding each subsection
			// new fragment after click.
			Cursor cursor = mQuery.getmCachedResult();
			if (cursor != null) {
				cursor.moveToPosition(groupPosition);
				Bundle b = new Bundle();
				b.putInt(SECTION_ID, getArguments().getInt(SECTION_ID));
				b.putString(SECTION_NAME,
						getArguments().getString(SECTION_NAME));
				b.putInt(SUB_SECTION_ID, cursor.getInt(cursor
						.getColumnIndex("_id")));
				b.putString(SUB_SECTION_NAME, cursor.getString(cursor
						.getColumnIndex("name")));
				b.putBoolean("ADD_BOTTOM_ENABLED", true);
				b.putBoolean("ADD_TOP_ENABLED", true);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// The new fragment is added on the back stack, so Back returns to this list, hidden
				// meanwhile.
				ft.addToBackStack(null);
				Fragment fragment = new SubsectionFragment();
				fragment.setArguments(b);
				// Hiding rather than replacing keeps this fragment and its loaded list alive for
				// when Back pops the transaction.
				ft.hide(this).add(R.id.home_screen_content_frame_layout, fragment);
				ft.commit();
			}
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The adapter returns the group's whole cursor, or null before any child query exists.
		Object obj = mAdapter.getChild(groupPosition, childPosition);
		if (obj != null) {
			Cursor cursor = (Cursor) obj;
			// An empty cursor has no row to move to, so a tap on the placeholder row does nothing.
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(childPosition);
				Bundle b = new Bundle();
				b.putString("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
				b.putString("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));
				b.putString("summary", cursor.getString(cursor.getColumnIndexOrThrow("summary")));
				b.putString("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
				b.putString("commentsCount", cursor.getString(cursor.getColumnIndexOrThrow("comment_count")));
				b.putString("mediaUrl", cursor.getString(cursor.getColumnIndexOrThrow("media_url")));
				b.putString("articleId", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				// Section id and name come from this fragment's arguments rather than from the
				// article row.
				b.putInt("sectionId", getArguments().getInt(SECTION_ID));
				b.putString("width", cursor.getString(cursor.getColumnIndexOrThrow("width")));
				b.putString("height", cursor.getString(cursor.getColumnIndexOrThrow("height")));
				b.putString("altText", cursor.getString(cursor.getColumnIndexOrThrow("altText")));
				b.putString("sectionName", getArguments().getString(SECTION_NAME));
				b.putString("url", cursor.getString(cursor.getColumnIndexOrThrow("url")));
				b.putString("author", cursor.getString(cursor.getColumnIndexOrThrow("author")));
				b.putString("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
				b.putString("zensadexId", cursor.getString(cursor.getColumnIndexOrThrow("zensadex_id")));
				DetailedNewsArticleFragment fragment = new DetailedNewsArticleFragment();
				b.putBoolean("ADD_BOTTOM_ENABLED", true);
				b.putBoolean("ADD_TOP_ENABLED", true);
				fragment.setArguments(b);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.addToBackStack(null);
				ft.hide(this).add(R.id.home_screen_content_frame_layout, fragment);
				ft.commit();
			}
		}
		// Returning false leaves the click unconsumed.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mQuery != null) {
			// Drops the query's references; mQuery is set to null so any later loadContent would
			// build a new query.
			mQuery.destroy();
			mQuery = null;
		}
	}

}
