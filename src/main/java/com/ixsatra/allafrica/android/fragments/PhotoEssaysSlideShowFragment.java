/*
 * Shows a paged image slideshow for one article, loading its media rows from the app's content
 * provider through the support LoaderManager. When the arguments carry an articleId, the media
 * loader starts at once. Otherwise a section loader lists up to 20 contents, and the row whose
 * title equals the argument title supplies the id before the media loader is started.
 * onLoadFinished reduces the media rows to one wide-enough URL per csiid, hands them to a
 * SlideShowPagerAdapter, and wires the arrows and page listener to a shared "n of N" counter. The
 * options menu saves, shares or un-saves the article by setting its starred column through the
 * same provider.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.adapters.SlideShowPagerAdapter;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoEssaysSlideShowFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * The host activity must implement this; onAttach casts to it and calls the attached method,
	 * and onDetach calls the detached method before the fragment leaves.
	 */
	public static interface OnPhotoEssaysSlideShowSelectedListener{
		public void onPhotoEssaysSlideShowAttached();
		public void onPhotoEssaysSlideShowDettached();
	}
	
	private OnPhotoEssaysSlideShowSelectedListener slideshowSelectedListener;
	private ViewPager viewPager;
	private SlideShowPagerAdapter viewPagerAdapter;
	private ImageView prevArrow;
	private ImageView nextArrow;
	/**
	 * Comes from the arguments or from the section search; onCreateLoader and both menu actions
	 * read this field, so it must be set before the media loader or a save or delete runs.
	 */
	private String articleId;
	private static final int MEDIA_LOADER_ID = 11;
	private static final int SYNC_SECTION_LOADER_ID = 12;
	private String title;
	private TextView titleTextView;
	private TextView slideShowCounterTextView;
	/**
	 * Maps each csiid to the first qualifying media URL seen; it is cleared at the start of every
	 * media load so a reload does not drop every image as a duplicate.
	 */
	private HashMap<String, String> csiidToUrlMap = new HashMap<String, String>();
	private SharedPreferences sharedPrefs;
	private String fontSize;
	private String url;
	/**
	 * The list fragment that was current when this view was created, kept so a delete can refresh
	 * its saved-articles list.
	 */
	private NewsListFragment prevFragment;
	private String currentSectionName;
	/**
	 * Passed as loader args, but onCreateLoader builds its URI from fields rather than from this
	 * bundle.
	 */
	private Bundle fragmentBundle;
	private final static int DELETE_ARTICLE_MENU_ID = 1111;
	
	@Override
	public void onDetach() {
		if(this.slideshowSelectedListener != null)
			this.slideshowSelectedListener.onPhotoEssaysSlideShowDettached();
		super.onDetach();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.slideshowSelectedListener = (OnPhotoEssaysSlideShowSelectedListener) activity;
			this.slideshowSelectedListener.onPhotoEssaysSlideShowAttached();
        } catch (ClassCastException e) {
            // Rethrows with the activity's name, so a host without the interface fails at attach
            // with a readable message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnPhotoEssaysSlideShowSelectedListener");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.photo_essays_slide_show_frag, null);
		prevFragment = NewsListFragment.currentFragment;
		this.viewPager = (ViewPager)frag.findViewById(R.id.viewPager);
		this.prevArrow = (ImageView)frag.findViewById(R.id.prevArrow);
		this.nextArrow = (ImageView)frag.findViewById(R.id.nextArrow);
		this.titleTextView = (TextView)frag.findViewById(R.id.photoEssaysSlideShowTitleTextView);
		this.slideShowCounterTextView = (TextView) frag.findViewById(R.id.slideShowCounter);
		this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The preference is a string parsed with Integer.parseInt, so a non-numeric value throws;
		// if fontSize is "16" and the title offset is "4", the title gets 20 and the counter 16.
		this.fontSize = this.sharedPrefs.getString("fontSize", this.getActivity().getResources().getString(R.string.defaultFontSizeValue));
		// getArguments must not be null here, since every key is read from it directly.
		this.fragmentBundle = this.getArguments();
		this.articleId = this.fragmentBundle.getString("articleId");
		this.title = this.fragmentBundle.getString("title");
		this.currentSectionName = this.fragmentBundle.getString("currentSectionName");
		this.url = this.fragmentBundle.getString("url");
		this.titleTextView.setTextSize(Integer.parseInt(this.fontSize)+Integer.parseInt(this.getResources().getString(R.string.additionalFontSizeForArticleTitle)));
		this.titleTextView.setText(this.title);
		this.titleTextView.setOnClickListener(null);
		this.slideShowCounterTextView.setTextSize(Integer.parseInt(this.fontSize));
		setHasOptionsMenu(true);
		// With no articleId, the article is found by title in a section listing first.
		if(this.articleId != null){
			// An existing loader with this id is restarted so it queries again instead of
			// redelivering its old cursor.
			Loader<Cursor> mediaLoader = getLoaderManager().getLoader(MEDIA_LOADER_ID);
			if (mediaLoader == null) {
				getLoaderManager().initLoader(MEDIA_LOADER_ID, this.fragmentBundle, this);
			} else {
				getLoaderManager().restartLoader(MEDIA_LOADER_ID, this.fragmentBundle, this);
			}
		}else{
			Loader<Cursor> sectionLoader = getLoaderManager().getLoader(SYNC_SECTION_LOADER_ID);
			if (sectionLoader == null) {
				getLoaderManager().initLoader(SYNC_SECTION_LOADER_ID, this.fragmentBundle, this);
			} else {
				getLoaderManager().restartLoader(SYNC_SECTION_LOADER_ID, this.fragmentBundle, this);
			}
		}
		// The pager stays hidden until media rows arrive in onLoadFinished.
		this.viewPager.setVisibility(View.GONE);
		return frag;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies both text sizes from the stored preference, using the same title offset as
		// onCreateView.
		if(fontSize != this.sharedPrefs.getString("fontSize", this.getResources().getString(R.string.defaultFontSizeValue))){
			fontSize = this.sharedPrefs.getString("fontSize", this.getResources().getString(R.string.defaultFontSizeValue));
			titleTextView.setTextSize(Integer.parseInt(fontSize)+Integer.parseInt(this.getResources().getString(R.string.additionalFontSizeForArticleTitle)));
			slideShowCounterTextView.setTextSize(Integer.parseInt(fontSize));
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Uri.Builder builder = AllAfricaContentProvider.getContentUri(this.getResources().getString(R.string.provider)).buildUpon();
		// Every URI starts with the provider's content URI followed by the mobsite id path
		// segment.
		builder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		if(loaderId == MEDIA_LOADER_ID){
			builder.appendPath("contents");
			builder.appendPath(articleId);
			builder.appendPath("media");
		}else{
			builder.appendPath("sections");
			builder.appendPath("13242");
			builder.appendPath("contents");
			builder.appendQueryParameter("limit", "20");
		}
		// Null projection, selection and sort order ask the provider for all columns in its
		// default order.
		return  new CursorLoader(getActivity(),builder.build(),null, null, null,null);
		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == MEDIA_LOADER_ID){
			// No media rows: the spinner stops and the error text shows, while the pager stays
			// hidden.
			if(cursor == null || cursor.getCount() < 1){
				this.getView().findViewById(R.id.progress_indicator).setVisibility(View.GONE);
				this.getView().findViewById(R.id.error_text).setVisibility(View.VISIBLE);
				return;
			}
			this.getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
	    	viewPager.setVisibility(View.VISIBLE);
			cursor.moveToFirst();
			this.csiidToUrlMap.clear();
			final ArrayList<String> mediaUrlsList = new ArrayList<String>();
			ArrayList<String> altTextList = new ArrayList<String>();
			for(int i =0;i< cursor.getCount();i++){
				String altText = cursor.getString(cursor.getColumnIndexOrThrow("altText"));
				String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
				String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
				// The csiid identifies an image independent of its size variant; keep one entry per csiid
				String[] splitValues = mediaUrl.split("csiid");
				// Requires media_url to contain "csiid", otherwise index 1 is out of range; this
				// takes the text after its first occurrence.
				String csiid = splitValues[1];
				try{
					// Keeps the text before the second encoded colon: "ABC%3A12%3A300.jpg" gives
					// "ABC%3A12". With fewer than two, indexOfSecond returns -1, substring throws,
					// and the text before the first dot is used: "ABC.jpg" gives "ABC".
					csiid = csiid.substring(0, indexOfSecond(csiid, URLEncoder.encode(":")));
				}catch(StringIndexOutOfBoundsException e){
					csiid = csiid.substring(0, csiid.indexOf("."));
				}			
				// Rows narrower than 200 are skipped, and only the first wide row per csiid is
				// kept; widths 150, 300, 300 for one csiid keep the first 300.
				if(csiid != null && !this.csiidToUrlMap.containsKey(csiid)  && Integer.parseInt(width) >= 200){
					this.csiidToUrlMap.put(csiid, mediaUrl);
					mediaUrlsList.add(mediaUrl);
					System.err.println("slideshow mediaUrl : "+mediaUrl);
					altTextList.add(altText);
				}
				cursor.moveToNext();
			}
			// The counter is 1-based while pager positions are 0-based.
			this.slideShowCounterTextView.setText(1+" of "+mediaUrlsList.size());
			this.prevArrow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ViewPager clamps an out-of-range item, so pressing prev on the first page
					// leaves it there.
					viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
					slideShowCounterTextView.setText((viewPager.getCurrentItem()+1)+" of "+mediaUrlsList.size());
				}
			});
			this.nextArrow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
					slideShowCounterTextView.setText((viewPager.getCurrentItem()+1)+" of "+mediaUrlsList.size());
				}
			});
			// Both lists were appended together, so index i in each describes the same image.
			viewPagerAdapter = new SlideShowPagerAdapter(getChildFragmentManager(), mediaUrlsList, altTextList);
			viewPager.setAdapter(viewPagerAdapter);
			this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					slideShowCounterTextView.setText((position+1)+" of "+mediaUrlsList.size());
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		}else{
			// No section rows means the article can't be found, so the error text shows.
			if(cursor == null || cursor.getCount() <= 0){
				this.getView().findViewById(R.id.progress_indicator).setVisibility(View.GONE);
				this.getView().findViewById(R.id.error_text).setVisibility(View.VISIBLE);
				return;
			}
			cursor.moveToFirst();
			do{
				String title = cursor.getString(cursor.getColumnIndex("title"));
				// Exact title match; the first match wins. If none matches, the error text shows.
				if(title.equals(this.title)){
					// The field is set before the media loader starts because onCreateLoader reads
					// articleId from the field, not from the bundle.
					this.articleId = cursor.getString(cursor.getColumnIndex("_id"));
					Loader<Cursor> mediaLoader = getLoaderManager().getLoader(MEDIA_LOADER_ID);
					if (mediaLoader == null) {
						getLoaderManager().initLoader(MEDIA_LOADER_ID, this.fragmentBundle, this);
					} else {
						getLoaderManager().restartLoader(MEDIA_LOADER_ID, this.fragmentBundle, this);
					}
					return;
				}
			}while(cursor.moveToNext());
			// Reached only when no row's title matched.
			this.getView().findViewById(R.id.progress_indicator).setVisibility(View.GONE);
			this.getView().findViewById(R.id.error_text).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so only this fragment's actions appear.
		menu.clear();
		inflater.inflate(R.menu.photoessays_slideshow_menu, menu);
		// Requires currentSectionName to be non-null; in the saved section the save action is
		// swapped for a delete action.
		if(this.currentSectionName.equals("Saved Articles")){
            MenuItem deleteArticle = menu.add(Menu.NONE, DELETE_ARTICLE_MENU_ID, 1, "Delete Article");
    		deleteArticle.setIcon(R.drawable.delete);
    		deleteArticle.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		menu.removeItem(R.id.saveArticle_slideshow);
       }
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.saveArticle_slideshow:
			Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
					this.getResources().getString(R.string.provider))
					.buildUpon();
			uriBuilder.appendPath(String.valueOf(getResources().getInteger(
					R.integer.mobsite_id)));
			uriBuilder.appendPath("contents");
			uriBuilder.appendPath(this.articleId);
			// The article row must exist, since moveToFirst's result is not checked before reading
			// starred.
			Cursor c = this
					.getActivity()
					.getContentResolver()
					.query(uriBuilder.build(), null, null, null,
							null);
			c.moveToFirst();
			String isSaved = c.getString(c
					.getColumnIndexOrThrow("starred"));
			// A null or 0 starred value means unsaved; any other number counts as already saved.
			if (isSaved == null || Integer.parseInt(isSaved) == 0) {
				ContentValues cValues = new ContentValues();
				cValues.put("starred", 1);
				try {
					int updatedRows = getActivity()
							.getContentResolver()
							.update(uriBuilder.build(), cValues, null,
									null);
					// The toast shows only when the provider reports an updated row; exceptions
					// are printed and swallowed, with no message to the user.
					if (updatedRows > 0) {
						showToast("Article Saved Successfully");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showToast("You have already saved this article");
			}
			c.close();
			break;
		case R.id.share_slideshow:
			// The shared link is the site prefix followed by the url argument.
			Intent intent = Utilities
					.getShareIntent(title,
							"http://m.newsportal.example"
									+ url);
			startActivity(intent);
			break;
		case R.id.settings_slideshow:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case DELETE_ARTICLE_MENU_ID:
			uriBuilder = AllAfricaContentProvider.getContentUri(
					this.getResources().getString(R.string.provider))
					.buildUpon();
			uriBuilder.appendPath(String.valueOf(getResources().getInteger(
					R.integer.mobsite_id)));
			uriBuilder.appendPath("contents");
			uriBuilder.appendPath(this.articleId);
			ContentValues cValues = new ContentValues();
			// Un-saving only resets starred to 0; the row itself stays in the provider.
			cValues.put("starred", 0);
			try {
				int updatedRows = getActivity()
						.getContentResolver()
						.update(uriBuilder.build(), cValues, null,
								null);
				if (updatedRows > 0) {
					// Refreshes the list that opened this slideshow so the removed article
					// disappears from it.
					if(prevFragment != null){
						NewsListFragment.refreshSavedArticles(prevFragment);
					}
					showToast("Article Deleted");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// Handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the index of the second occurrence of toFind, or -1 if there are fewer than two;
	 * "a%3Ab%3Ac" with "%3A" gives first 1 and second 5.
	 */
	int indexOfSecond(String theString, String toFind) {
		int first = theString.indexOf(toFind);
		return first != -1 ? theString.indexOf(toFind, first + 1) : -1;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing is released here because the URLs and alt texts were copied into lists and no
		// cursor is kept.
		System.err.println("onLoaderReset: PhotoEssaysSlideShowFragment");
	}

	private void showToast(final String msg) {
		// Posting through runOnUiThread lets this be called off the main thread; on the main
		// thread it runs at once.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
