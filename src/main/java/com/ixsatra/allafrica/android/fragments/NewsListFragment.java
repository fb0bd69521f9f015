/*
 * Shows a list of articles for one section, or the starred "Saved Articles" list, fed by a
 * CursorLoader over the app's content provider. onCreateView reads the section id and name from
 * the arguments and calls fillHomeScreenNewsData, which builds a new adapter and starts or
 * restarts the loader. onLoadFinished lifts the first news row that has a media URL into a header
 * view and hands the remaining rows to the adapter. Tapping the header or a row packs that
 * article's columns into a Bundle and adds a detail or photo-essay fragment on top. Saved-article
 * deletes clear the starred flag through the provider and reload the list, while the static
 * isSavedArticleAttached flag ties saved-list instances to the host activity's callbacks.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.adapters.HomeLiastArticleAdapter;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.polidea.webimageview.WebImageView;

/**
 * Serves as its own item click, item long-click and loader callback, so every list event and every
 * load result arrives in the methods below.
 */
public class NewsListFragment extends AddFrgamentBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Id of the Delete menu item, which is added only on the saved list; it is kept apart from the
	 * two loader ids.
	 */
	private static final int DELETE_ARTICLES_MENU_ID = 3333;
	/**
	 * Callbacks that the host activity must implement when a saved-articles list is attached;
	 * onAttach casts the activity to this type only while isSavedArticleAttached is true.
	 */
	public static interface OnSavedArticlesSelected {

		public void onSavedArticlesAttached();

		public void onSavedArticlesDettached();
		
	}
	/**
	 * Shared by all instances. showSavedArticles sets it before committing the new fragment,
	 * onAttach reads it to notify the activity, and onDetach clears it.
	 */
	public static boolean isSavedArticleAttached ;
	/**
	 * Points to the most recent instance whose view was created; it is set in onCreateView.
	 */
	public static NewsListFragment currentFragment;
	private ListView listView;
	private HomeLiastArticleAdapter adapter;
	private TextView currentSectionNameTV;
	private int currentSectionId;
	private String currentSectionName;
	private int fontSize;
	private LinearLayout leadingArticleContainer; //holds the leading article row
	private boolean isSavedArticles;
	private SharedPreferences sharedPrefs;
	/**
	 * Decides whether an empty saved list shows a toast. refreshSavedArticles sets it false so a
	 * reload after a delete stays quiet, and onLoadFinished sets it back to true after one quiet
	 * empty load.
	 */
	private boolean toastIfNoSavedArticles;
	private LinearLayout progressWheel;
	private Bundle fragmentBundle;
	private OnSavedArticlesSelected savedArticlesSelectedListener;
	private Menu optionsMenu;
	/**
	 * True from a refresh menu tap until the next onLoadFinished. It blocks a second refresh, and
	 * it tells onLoadFinished to drop the old header row before getUpdatedCursor adds a new one.
	 */
	private boolean isLoaderRefreshing;
	private static final int NEWS_LOADER_ID = 1111;
	private static final int SAVED_ARTICLES_LOADER_ID = 2222;
	/**
	 * Holds one of the two loader ids, chosen in fillHomeScreenNewsData and reused by the refresh
	 * menu item so the same loader is restarted.
	 */
	private int loaderId = 0;

	/**
	 * Maps article id to checked state and is handed by reference to each new adapter. A
	 * ConcurrentHashMap lets deleteMultipleSavedArticles remove entries while iterating entrySet
	 * without a ConcurrentModificationException.
	 */
	private ConcurrentHashMap<Long, Boolean> articleIdToCheckedStateMap = new ConcurrentHashMap<Long,Boolean> ();
	


	@Override
	public void onDetach() {
		if(isSavedArticleAttached && savedArticlesSelectedListener != null){
			savedArticlesSelectedListener.onSavedArticlesDettached();
		}
		isSavedArticleAttached = false;
		super.onDetach();
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			if(isSavedArticleAttached)
			{
				savedArticlesSelectedListener = (OnSavedArticlesSelected)activity;
				savedArticlesSelectedListener.onSavedArticlesAttached();
			}
		}catch (ClassCastException e) {
			 throw new ClassCastException(activity.toString()
		               + " must implement OnSavedArticlesSelected");
		}
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex) {}

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true); 

	}



	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.home_frag, null);
		listView = (ListView)frag.findViewById(R.id.listViewInHomeNewsScreen);
		// The header must be in place before fillHomeScreenNewsData calls setAdapter, because on
		// older platforms addHeaderView after setAdapter throws. It also sets currentSectionNameTV
		// and leadingArticleContainer, which the lines below use.
		addListHeader();
		progressWheel = (LinearLayout)frag.findViewById(R.id.progressWheelLayoutInHomeScreen);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The font size is stored as a string preference, so a non-numeric value throws
		// NumberFormatException here.
		fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",getActivity().getResources().getString(R.string.defaultFontSizeValue)));
		// The arguments must carry selectedSectionId and selectedSectionName. A missing name is
		// null, and the later equals calls on it would then throw.
		fragmentBundle = getArguments();
		currentSectionId = fragmentBundle.getInt("selectedSectionId");
		currentSectionName = fragmentBundle.getString("selectedSectionName");
		// Html.fromHtml lets the name and its suffix resource contain markup or entities.
		currentSectionNameTV.setText(Html.fromHtml(currentSectionName + getResources().getString(R.string.sectionNameFollowerSymbol)));
		currentFragment = NewsListFragment.this;
		// The first load of an empty saved list shows its toast.
		toastIfNoSavedArticles = true;
		fillHomeScreenNewsData();
		return frag;
	}

	private void addListHeader() {

		LinearLayout containerLayout = (LinearLayout)View.inflate(getActivity(), R.layout.leading_article_layout, null);
		currentSectionNameTV = (TextView)containerLayout.findViewById(R.id.sectionNameTextViewInNewsListScreen);
		leadingArticleContainer = (LinearLayout)containerLayout.findViewById(R.id.firstRowContainer);
		listView.addHeaderView(containerLayout, null, false);
	}


	/**
	 * Starts the adapter with a null cursor, so rows appear only once onLoadFinished swaps data
	 * in. It is called from onCreateView and refreshSavedArticles, and it rereads the font size so
	 * a rebuild picks up a changed preference.
	 */
	private void fillHomeScreenNewsData() {
		// The same map object goes to the new adapter, so clearing it drops selections made in the
		// previous list.
		articleIdToCheckedStateMap.clear();
		fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",getActivity().getResources().getString(R.string.defaultFontSizeValue)));
		// The section title is drawn larger by a resource offset; for example, a fontSize of 14
		// with an offset of 4 gives 18.
		currentSectionNameTV.setTextSize(fontSize + Integer.parseInt(getResources().getString(R.string.additionalFontSizeForSectionName)));
		
		// This flag is only ever switched on here. Letting items take focus allows controls inside
		// a saved row to receive input.
		if(currentSectionName.equals("Saved Articles")){

			isSavedArticles = true;
			listView.setItemsCanFocus(true);
		}
		// The column names pair by position with the four view ids in the next line.
		String[] from = new String[]{"media_url","title","summary","updated"};
		adapter = new HomeLiastArticleAdapter(getActivity(), R.layout.news_list_row, null, from, new int[]{R.id.loaderImageContainer,R.id.titleTextViewInListRowHomeScreen,R.id.summaryTextViewInListRowHomeScreen,R.id.checkBox} , 0);
		adapter.setMfontSize(fontSize);
		adapter.setmIsSavedArticle(isSavedArticles);
		adapter.setmArticleSelectionMap(articleIdToCheckedStateMap);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		Bundle bundle = new Bundle();
		bundle.putInt("sectionId", currentSectionId);

		// Uses the same test as onCreateLoader. For example, section 5 with the name "Business"
		// gets NEWS_LOADER_ID, while section 1 or the name "Saved Articles" gets
		// SAVED_ARTICLES_LOADER_ID.
		loaderId = (currentSectionName.equals("Saved Articles")||bundle.getInt("sectionId") == 1 ? SAVED_ARTICLES_LOADER_ID : NEWS_LOADER_ID);
		// initLoader on an existing id would reuse the old loader and ignore the new bundle, so an
		// existing loader is restarted to force a fresh query.
		if( getLoaderManager().<Cursor>getLoader(loaderId) == null)
			getLoaderManager().initLoader(loaderId, bundle, this);
		else
			getLoaderManager().restartLoader(loaderId, bundle, this);


	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		CursorLoader loader;
		if(currentSectionName.equals("Saved Articles") || bundle.getInt("sectionId") == 1){
			uriBuilder.appendPath("contents");
			loader = new CursorLoader(getActivity(), uriBuilder.build(), null, "starred=?", new String[]{"1"}, null);
		}
		else {
			uriBuilder.appendPath("sections");
			uriBuilder.appendPath(String.valueOf(bundle.getInt("sectionId")));
			uriBuilder.appendPath("contents");
			uriBuilder.appendQueryParameter("limit", "20");
			loader = new CursorLoader(getActivity(), uriBuilder.build(), null, null, null, null);
		}
		return loader;
	}



	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(adapter != null && cursor != null && (loader.getId() == SAVED_ARTICLES_LOADER_ID || loader.getId() == NEWS_LOADER_ID))
		{
			// getUpdatedCursor adds a new header row on every load, so a refresh removes the old
			// one first to avoid two stacked lead articles.
			if(isLoaderRefreshing)
			{
				leadingArticleContainer.removeAllViews();
			}
			
			// Only news lists split off the first row. The saved list is shown as loaded and is
			// the only one that gets long-click delete.
			if(!currentSectionName.equals("Saved Articles")) {
				Cursor modifiedCursor = getUpdatedCursor(cursor);
				adapter.swapCursor(modifiedCursor);
			}
			else {
				adapter.swapCursor(cursor);
				listView.setOnItemLongClickListener(NewsListFragment.this);
			}
		}
		else{
			System.err.println("OnLoadFinished: Main screen list adapter is null");
		}

		// Puts the normal refresh icon back once the reloaded data has arrived.
		if(isLoaderRefreshing){
			setRefreshActionMenuItemState(false);
			isLoaderRefreshing = false;
		}
		// Hiding the wheel here also unlocks the refresh menu item, which checks the wheel's
		// visibility.
		progressWheel.setVisibility(View.GONE);
		leadingArticleContainer.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		currentSectionNameTV.setVisibility(View.VISIBLE);


		// An empty news result only gets a toast when there is no connection. An empty saved list
		// toasts only while toastIfNoSavedArticles is true.
		if(loader.getId() == NEWS_LOADER_ID && (cursor == null || cursor.getCount() == 0)) {
			if (!Utilities.isConnectionAvailable(getActivity())) {
				showToast(getResources().getString(R.string.noConnectionFound));
			}
		} else if(loader.getId() == SAVED_ARTICLES_LOADER_ID && (cursor == null || cursor.getCount() == 0) && toastIfNoSavedArticles){
			showToast("There are no saved articles");
		} else if(loader.getId() == SAVED_ARTICLES_LOADER_ID && (cursor == null || cursor.getCount() == 0) && !toastIfNoSavedArticles) {
			// After one quiet empty load, later empty saved loads show the toast again.
			toastIfNoSavedArticles = true;
		}
	}



	/**
	 * If the cursor has rows and row 0 has a media_url, row 0 becomes the header view and rows 1
	 * onward are copied as strings into a MatrixCursor, which is returned. Otherwise the original
	 * cursor comes back unchanged. For example, 20 rows with an image on the first give one header
	 * and a 19-row MatrixCursor with the same column names.
	 */
	private Cursor getUpdatedCursor(Cursor cursor) {
		if(cursor.getCount() >= 1 ){

			MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());

			matrixCursor.moveToFirst();	
			cursor.moveToFirst();
			final HashMap<String, Object> leadingRowMap = new HashMap<String, Object>();
			// The index j is reused later to copy each remaining row's columns.
			int j = 0;
			while(j < cursor.getColumnCount()){
				leadingRowMap.put(cursor.getColumnName(j),cursor.getString(j));
				j++;
			}
			// With no media_url there is no header, and the first article stays in the list
			// because the original cursor is returned.
			if(leadingRowMap.get("media_url") == null){
				System.err.println("media_url is null");
			}
			else
			{
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View leadingRowView = vi.inflate(R.layout.news_list_first_row_with_image, null);
				final TextView summaryTV = (TextView)leadingRowView.findViewById(R.id.summaryTextViewInFirstRow);
				TextView titleTV = (TextView)leadingRowView.findViewById(R.id.titleTextViewInListRowHomeScreen);
				final ProgressBar pBar = (ProgressBar)leadingRowView.findViewById(R.id.progressWheelInFirstRow);
				final WebImageView leadImage = (WebImageView)leadingRowView.findViewById(R.id.biggerNewsImageViewInFirstRow);
				
				// The updated and summary columns must be non-null here, because toString on a
				// null map value throws. The date is prefixed in the date_green colour before the
				// summary's own HTML.
				summaryTV.setText(Html.fromHtml("<font color = '"+getResources().getColor(R.color.date_green)+"' >"+Utilities.getDateFromTimeStamp(leadingRowMap.get("updated").toString())+" | </font>"+Html.fromHtml(leadingRowMap.get("summary").toString())));
				titleTV.setText(leadingRowMap.get("title").toString());
				String mediaUrl = leadingRowMap.get("media_url").toString();
				// Replaces the placeholder text origWidth in the URL with the screen width in
				// pixels; for example, .../origWidth/... becomes .../720/... on a 720-pixel-wide
				// screen.
				mediaUrl = mediaUrl.replace("origWidth", "" + Utilities.getDeviceWidthInPixels(getActivity()));
				if (mediaUrl != null) {
					try {
						leadImage.setImageURL(mediaUrl,new WebImageView.WebImageListener() {

							@Override
							public void imageSet(String url) {
								
								// The listener can run after the fragment has detached, when
								// getActivity is null, and the visibility change is then skipped.
								if(getActivity()!=null){
									
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											leadImage.setVisibility(View.VISIBLE);
											pBar.setVisibility(View.GONE);
										}
									});
								}
							}

							@Override
							public void imageFailed(String url) {
								// Posting through the view needs no activity, so this path works
								// even after the fragment has detached.
								leadImage.post(new Runnable() {

									@Override
									public void run() {
										leadImage.setVisibility(View.GONE);
										pBar.setVisibility(View.GONE);

									}
								});

							}
						}, false);
					} catch (Exception e) {
						// If setImageURL itself throws, the image and spinner are hidden and only
						// the text remains.
						e.printStackTrace();
						leadImage.setVisibility(View.GONE);
						pBar.setVisibility(View.GONE);
					}
				} else {
					leadImage.setVisibility(View.GONE);
					pBar.setVisibility(View.GONE);
				}
				// Adds one header view per build. The refresh path and refreshSavedArticles remove
				// the previous one.
				leadingArticleContainer.addView(leadingRowView);
				Utilities.applyFontForWholeView(leadingArticleContainer, fontSize, getActivity().getApplicationContext());
				// The click handler reads from the map captured at load time, not from the live
				// cursor; a null column is passed on as null, as a row's click does.
				leadingArticleContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String title = (String) leadingRowMap.get("title");
						String content = (String) leadingRowMap.get("content");
						String updated = (String) leadingRowMap.get("updated");
						String commentsCount = (String) leadingRowMap.get("comment_count");
						String mediaUrl = (String) leadingRowMap.get("media_url");
						String articleIdToSave = (String) leadingRowMap.get("_id");
						String width = (String) leadingRowMap.get("width");
						String height = (String) leadingRowMap.get("height");
						String altText = (String) leadingRowMap.get("altText");
						String summary = (String) leadingRowMap.get("summary");
						String url = (String) leadingRowMap.get("url");
						String author = (String) leadingRowMap.get("author");
						String source = (String) leadingRowMap.get("source");
						String zensadexId = (String) leadingRowMap.get("zensadex_id");
						launchDetailedNewsFragment(title,content,updated,commentsCount,mediaUrl,articleIdToSave,width,height,altText,summary,url,author,source,zensadexId);
					}
				});

				// Steps past row 0, so the loop copies the remaining count minus one rows.
				cursor.moveToNext();
				int i = 1;

				while(i < cursor.getCount()){
					ArrayList<Object> rowDetails = new ArrayList<Object>();
					for(j=0;j<cursor.getColumnCount();j++)
					{
						rowDetails.add(cursor.getString(j));
					}
					matrixCursor.addRow(rowDetails);
					i++;
					cursor.moveToNext();
				}
				// The MatrixCursor is what the adapter receives, and the header row is no longer
				// in it.
				cursor = matrixCursor;
			}
		}    
		return cursor;
	}



	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(adapter != null){
			adapter.swapCursor(null);
		}
		else
		{
			System.err.println("OnLoadFinished: Main screen list adapter is null");
		}

	}



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cursor is captured now but positioned only when Yes is tapped.
		final Cursor cursor = adapter.getCursor();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Confirm");
		
		// set dialog message
		alertDialogBuilder.setMessage("Are you sure you want to delete?")
		.setCancelable(true)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

                    Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(getResources().getString(R.string.provider)).buildUpon();
                    uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
                    uriBuilder.appendPath("contents");
                    // Header views are counted in list positions; with one header, list position 1
                    // is cursor row 0.
                    cursor.moveToPosition(position - listView.getHeaderViewsCount());
                    uriBuilder.appendPath(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                    
                    ContentValues values = new ContentValues();
                    // Clearing starred drops the article from the starred=1 query rather than
                    // deleting its row.
                    values.put("starred", 0);
                    try {
                    	int cnt = getActivity().getContentResolver().update(uriBuilder.build(), values, null, null);
                    	if(cnt > 0){
                    		showToast("Article Deleted");
                    		// Reloads through refreshSavedArticles, which keeps an empty result
                    		// from showing a toast.
                    		refreshSavedArticles(NewsListFragment.this); //call if an saved article is deleted.
                    	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
		
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View viewToAnimate, final int position,
			long arg3) {


		FragmentManager fragmentManager = getFragmentManager();
		if(isVisible())
		{
			Cursor cursor = adapter.getCursor();
			// Uses the same header offset as the long-click path.
			cursor.moveToPosition(position - listView.getHeaderViewsCount());
			// getColumnIndexOrThrow throws if the provider's cursor lacks any of these columns.
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
			String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			String updated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
			String commentsCount = cursor.getString(cursor.getColumnIndexOrThrow("comment_count"));
			String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
			String articleIdToSave = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
			String height = cursor.getString(cursor.getColumnIndexOrThrow("height"));
			String altText = cursor.getString(cursor.getColumnIndexOrThrow("altText"));
			String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
			String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
			String zensadexId = cursor.getString(cursor.getColumnIndexOrThrow("zensadex_id"));
			launchDetailedNewsFragment(title,content,updated,commentsCount,mediaUrl,articleIdToSave,width,height,altText,summary,url,author,source,zensadexId);
		}
	}

	/**
	 * Bundles the article fields for the next screen. Photo essays go to launchPhotoEssays and
	 * every other article goes to DetailedNewsArticleFragment.
	 */
	private void launchDetailedNewsFragment(String title, String content,
			String updated, String commentsCount, String mediaUrl, String articleIdToSave, String width, String height,
			String altText, String summary, String url, String author,
			String source, String zensadexId) {

		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("content", content);
		b.putString("summary", summary);
		b.putString("updated",updated);
		b.putString("commentsCount",commentsCount);
		b.putString("mediaUrl", mediaUrl);
		b.putString("articleId",articleIdToSave);
		b.putInt("sectionId", currentSectionId);
		b.putString("width", width);
		b.putString("height", height);
		b.putString("altText", altText);
		b.putString("sectionName", currentSectionName);
		b.putString("url", url);
		b.putString("author", author);
		b.putString("source",source);
		b.putString("zensadexId",zensadexId);
		// For the saved list, isPhotoEssay runs a provider query on the calling thread to check
		// whether the title belongs to a photo essay.
		if(currentSectionName.equals("Photo Essays") || (currentSectionName.equals("Saved Articles") && isPhotoEssay(title))) {
			launchPhotoEssays(articleIdToSave,title,url,currentSectionName);
		} else {
			DetailedNewsArticleFragment fragment = new DetailedNewsArticleFragment();
			b.putBoolean("ADD_BOTTOM_ENABLED", true);
			b.putBoolean("ADD_TOP_ENABLED", true);
			fragment.setArguments(b);
			// Added on top, not replaced, with a back stack entry, so Back returns to this list as
			// it was. Hidden meanwhile, so its menu leaves taps to the screen on top.
			FragmentTransaction ft = getFragmentManager().beginTransaction().addToBackStack(null);
			ft.hide(this).add(R.id.home_screen_content_frame_layout, fragment);

			ft.commit();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// A changed font size needs a full rebuild. toastIfNoSavedArticles is set back to true right
		// after, so an empty saved list still shows its toast.
		if(fontSize != Integer.parseInt(sharedPrefs.getString("fontSize",getActivity().getResources().getString(R.string.defaultFontSizeValue)))){
			refreshSavedArticles(NewsListFragment.this);// call here if font size has changed
			toastIfNoSavedArticles = true;
		}
	}



	/**
	 * Although static, it acts on the given instance and is used for news lists too, for example
	 * on a font change. It clears the header, silences the empty-saved toast for one load, and
	 * rebuilds through fillHomeScreenNewsData.
	 */
	public static void refreshSavedArticles(NewsListFragment f) {
		// The container is null until onCreateView has run.
		if(f.leadingArticleContainer != null){
			f.leadingArticleContainer.removeAllViews(); //clear first row in saved articles
		}
		f.toastIfNoSavedArticles = false;
		f.fillHomeScreenNewsData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's items in the menu.
		menu.clear();
		// Kept so setRefreshActionMenuItemState can find the refresh item later.
		optionsMenu = menu;
		inflater.inflate(R.menu.news_list_screen_menu, menu);
		if(currentSectionName.equals("Saved Articles"))
		{
			menu.add(Menu.NONE, DELETE_ARTICLES_MENU_ID, 1, "Delete").setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	
	
	
	/**
	 * Restarts the loader only when it already exists and isRestart is true; otherwise it calls
	 * initLoader, which reuses any existing loader. The menu refresh always passes true.
	 */
	public void refresh(LoaderManager loadermanager , int id , Bundle bundle , LoaderManager.LoaderCallbacks<Cursor> callbacks , boolean isRestart)
	{
			
	     Loader<Cursor> loader = loadermanager.getLoader(id);
             if(loader==null)
             {
                System.err.println("Loader is null..");
             }
            if((loader!=null) && (isRestart))
            {
               loadermanager.restartLoader(id, bundle, callbacks);
               System.err.println("Restarting loader "+ id);
            }
            else
            {
                 System.err.println("init loader "+ id);
                 loadermanager.initLoader(id, bundle, callbacks);
            }
	}
	  

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ARTICLES_MENU_ID:
			if(currentSectionName != null && currentSectionName.equals("Saved Articles")){
				deleteMultipleSavedArticles(articleIdToCheckedStateMap);
			}
			break;
		case R.id.settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case R.id.refresh:
			
			 // When offline, it shows a notification and leaves the refresh state untouched.
			 if(!isNetworkAvailable()) {
	                showNotification("You Are Running Offline");
	                return super.onOptionsItemSelected(item);
	            }
			// A refresh is allowed only when none is in flight and the first load has finished,
			// which is when the wheel is GONE.
			if(!isLoaderRefreshing && progressWheel.getVisibility()==View.GONE)
			{
				isLoaderRefreshing = true;
				setRefreshActionMenuItemState(true);
				Bundle bundle = new Bundle();
				bundle.putInt("sectionId", currentSectionId);
                refresh(getLoaderManager(), loaderId, bundle, this, true);
			}
			else
			{
				showToast(getResources().getString(R.string.appIsRefreshingMessage));
			}
			break;
		case R.id.tweets:
			showTweets();
			break;
		case R.id.videos:
			showVideos();
			break;
		case R.id.savedArticles:
			showSavedArticles();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The bearer token is cached in the twitter_prefs preferences. On first use it is fetched on a
	 * new thread, stored, and then passed on; later taps launch the tweets screen directly.
	 */
	private void showTweets() {
		final SharedPreferences prefs = getActivity().getSharedPreferences("twitter_prefs", Context.MODE_PRIVATE);
		String bearerKey = prefs.getString("bearerKey", null);
		if (bearerKey == null) {
			if (Utilities.isConnectionAvailable(getActivity()))
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String bearerToken = Utilities.getBearerToken(getResources().getString(R.string.twitterApiUrl), getResources().getString(R.string.twitterConsumerKey), getResources().getString(R.string.twitterConsumerSecret));
							if (bearerToken != null) {
								prefs.edit().putString("bearerKey", bearerToken).commit();							
								launchTwitterFragment(bearerToken);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Called from the worker thread; showToast posts to the UI thread.
							showToast("" + e);
						}						
					}
				}).start();
			else
				showToast(getResources().getString(R.string.noConnectionFound));
		} else {
			launchTwitterFragment(bearerKey);
		}
	}



	private void launchPhotoEssays(String articleId, String title,
			String url, String sectionName){
		Bundle b = new Bundle();
		b.putString("articleId", articleId);
		b.putString("title", title);
		b.putString("url", url);
		b.putString("currentSectionName", sectionName);
		PhotoEssaysSlideShowFragment fragment = new PhotoEssaysSlideShowFragment();
		fragment.setArguments(b);
		getFragmentManager().beginTransaction().addToBackStack(null).hide(this).add(R.id.home_screen_content_frame_layout, fragment).commit();
	}



	/**
	 * Replaces the refresh icon with a progress layout while loading. It does nothing before the
	 * menu has been created.
	 */
	private void setRefreshActionMenuItemState(boolean isLoading) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.refresh);
			if (refreshItem != null) {
				if (isLoading) {
					refreshItem.setActionView(R.layout.progressbar_layout_in_actionbar);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
	/**
	 * Counts rows with exactly this title in the contents of section 13242, passing forceDB=false
	 * to the provider. A null cursor returns false, and the cursor is closed after counting.
	 */
	private boolean isPhotoEssay(String title){
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		uriBuilder.appendPath("sections");
		uriBuilder.appendPath(String.valueOf(13242));
		uriBuilder.appendPath("contents");
		uriBuilder.appendQueryParameter("forceDB", "false");
		
		Cursor c = getActivity().getContentResolver().query(uriBuilder.build(), null,"title=?",new String[] {title}, null);
		if (c == null)
			return false;
		boolean isPhotoEssay = c.getCount() > 0;
		c.close();
		return isPhotoEssay;
	}
	
	/**
	 * Posts to the UI thread so worker threads can call it; it needs an attached activity.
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
    * With nothing checked it only shows a toast. Otherwise, after confirmation, it sets starred to
    * 0 for each checked id, removes each successful id from the map, counts the successes and
    * reloads the list.
    */
   protected void deleteMultipleSavedArticles(final ConcurrentHashMap<Long, Boolean> idToCheckedStateMap) {
	   
	   if(isAtleastOneArticleSelected(idToCheckedStateMap)){
		   
		   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle("Confirm");
			
			// set dialog message
			alertDialogBuilder.setMessage("Are you sure you want to delete?")
			.setCancelable(true)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					int counter= 0;
					// Removing entries inside this loop is allowed by ConcurrentHashMap's
					// iterator.
					for (Map.Entry<Long, Boolean> entry: idToCheckedStateMap.entrySet()){
						if(entry.getValue()){
		                    Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(getResources().getString(R.string.provider)).buildUpon();
		                    uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		                    uriBuilder.appendPath("contents");
		                    uriBuilder.appendPath(String.valueOf(entry.getKey()));
		                    
		                    ContentValues values = new ContentValues();
		                    values.put("starred", 0);
		                    try {
		                    	int cnt = getActivity().getContentResolver().update(uriBuilder.build(), values, null, null);
		                    	if(cnt > 0){
		                    	  	idToCheckedStateMap.remove(entry.getKey());
		                    		counter++;
		                    	}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}					
					// A count of 1 reads "Article deleted", and a count of 3 reads "Articles
					// deleted".
					showToast("Article" + (counter>1?"s":"") + " deleted");
					// The reload also clears the selection map through fillHomeScreenNewsData.
					refreshSavedArticles(NewsListFragment.this); //call if an saved article is deleted.
				}
			  })
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();
		   
	   	}else{
	   	// Tells an unselected list apart from an empty one.
	   	if(adapter != null && adapter.getCount() > 0)	   		
	   		showToast("Please select articles to delete");
	   	else
	   		showToast("No article present");
	   	}
		   
	   
   }

/**
 * Returns true at the first entry whose value is true; an empty map returns false.
 */
private boolean isAtleastOneArticleSelected(
		ConcurrentHashMap<Long, Boolean> idToCheckedStateMap) {
	boolean isSelected = false;
	for (Map.Entry<Long, Boolean> entry : idToCheckedStateMap.entrySet()){
		if(entry.getValue()){
			isSelected = true;
			break;
		}
	}
	return isSelected;
}

/**
 * Unlike the detail screens, this replaces the list instead of adding on top, and it keeps a back
 * stack entry.
 */
private void launchTwitterFragment(String bearerToken) {
	
	TweetsFragment frag = new TweetsFragment();
	Bundle b = new Bundle();
	b.putString("bearerKey", bearerToken);
	frag.setArguments(b);
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.addToBackStack(null);
	ft.replace(R.id.home_screen_content_frame_layout, frag).commit();

}



private void showVideos() {
	
	// When a saved list is attached, the top back stack entry is popped before the videos screen
	// replaces the content.
	if(isSavedArticleAttached){
		getActivity().getSupportFragmentManager().popBackStack();
	}
	VideoGalleryFragment frag = new VideoGalleryFragment();
	Bundle b = new Bundle();
	b.putInt("selectedSectionId", currentSectionId);
	frag.setArguments(b);
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.addToBackStack(null);
	ft.replace(R.id.home_screen_content_frame_layout, frag).commit();

}

private void showSavedArticles() {

	// The flag stops a second saved list from being stacked. It is set before the commit so the
	// new instance's onAttach sees it and notifies the activity.
	if(!isSavedArticleAttached){
		isSavedArticleAttached = true;
		NewsListFragment frag = new NewsListFragment();
		Bundle b = new Bundle();
		b.putString("selectedSectionName", "Saved Articles");
		b.putInt("selectedSectionId", currentSectionId);
		frag.setArguments(b);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.home_screen_content_frame_layout, frag).commit();
	}
}


}
