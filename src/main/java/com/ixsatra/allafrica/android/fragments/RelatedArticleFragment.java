/*
 * Shows a related article chosen from a news list and lets the user share or save it. When the
 * view is created, the fragment starts a CursorLoader that asks the app's content provider for the
 * article by its URL path and title. If a row comes back, the fragment cleans up its HTML and
 * shows it natively. Links in the article open further instances of this fragment, or a photo
 * essay slideshow, on the back stack. If no row comes back, the fragment hides the action bar and
 * loads the full URL in a WebView instead. The hosting activity must implement the listener
 * interface, which is told when the fragment attaches and detaches.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.BaseActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.utils.Utilities;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import pl.polidea.webimageview.WebImageView;

/**
 * The Class RelatedArticleFragment.
 */
public class RelatedArticleFragment extends AddFrgamentBase implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/** The title of related article. */
	private String titleOfRelatedArticle;	
	
	/** The url of related article. */
	private String urlOfRelatedArticle;
	
	/** The modified url of related article. */
	private String modifiedUrlOfRelatedArticle;
	
	/** The content. */
	private String content;
	
	/** The font size. */
	private String fontSize;
	
	/** The shared prefs. */
	private SharedPreferences sharedPrefs;
	
	/** The updated. */
	private String updated;
	
	/** The media url. */
	protected String mediaUrl;
	
	/** The title. */
	private String title;
	
	/** The new image view. */
	private WebImageView newsImageView;
	
	/** The on related article selected listener. */
	private OnRelatedArticleSelectedListener onRelatedArticleSelectedListener;
	
	/** The progress bar. */
	private ProgressBar progressBar;
	
	/** The rel article container. */
	private LinearLayout relArticleContainer;
	
	/** The loader id. */
	private static final int LOADER_ID = 1234;
	
	/** The article id. */
	private String articleId = null;
	
	/** The article title text view. */
	private TextView articleTitleTextView;
	
	/** The full article. */
	private String fullArticle;
	
	/** The summary. */
	private String summary;
	
	/** The comments count. */
	private String commentsCount;
	
	/** The source. */
	private String source;
	
	/** The current section name. */
	private String currentSectionName;
	
	/** The author. */
	private String author;
	
	/** The action bar. */
	private ActionBar actionBar;
	
	/** The url. */
	private String url;
	
	/** The loader layout. */
	private LinearLayout loaderLayout;
	
	/** The web view. */
	private WebView webView;
	
	/** The zensadex id. */
	private String zensadexId;
	
	/** The article summary text view. */
	private TextView articleSummaryTextView;
	
	/**
	 * Taken from NewsListFragment.currentFragment when the view is created; after a successful
	 * save it is passed to NewsListFragment.refreshSavedArticles.
	 */
	private NewsListFragment prevFragment;
	


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		// The listener is set in onAttach, so it can be null only if that cast never happened.
		if (onRelatedArticleSelectedListener != null) {
			onRelatedArticleSelectedListener.onRelatedArticleDettached();
		}
		// Shows the action bar again, since the WebView path in onLoadFinished hides it.
		actionBar.show();
		super.onDetach();

	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; any other activity gets a
			// ClassCastException whose message names the activity.
			onRelatedArticleSelectedListener = (OnRelatedArticleSelectedListener) activity;
			onRelatedArticleSelectedListener.onRelatedArticleAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRelatedArticleSelectedListener");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Uses reflection to make this activity's ViewConfiguration report no permanent menu
			// key; if the field is missing or inaccessible, the exception is swallowed and nothing
			// changes.
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// ignored
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View frag = inflater.inflate(R.layout.related_articles_news_frag, null);

		prevFragment = NewsListFragment.currentFragment;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this
				.getActivity().getApplicationContext());
		// The size is stored as a string and later parsed with Integer.parseInt, so the preference
		// must hold a whole number.
		fontSize = sharedPrefs.getString(
				"fontSize",
				getResources()
						.getString(R.string.defaultFontSizeValue));

		// Arguments must be set before the fragment is shown, and "urlOfRelatedArticle" must be
		// present, because replace is called on it.
		Bundle args = getArguments();

		titleOfRelatedArticle = args.getString("titleOfRelatedArticle");
		urlOfRelatedArticle = args.getString("urlOfRelatedArticle");
		
		modifiedUrlOfRelatedArticle = urlOfRelatedArticle.replace("http://m.newsportal.example", "");
		
		mediaUrl = args.getString("mediaUrl");
		commentsCount = args.getString("commentsCount");
		zensadexId = args.getString("zensadexId");
		currentSectionName = args.getString("sectionName");

		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.show();

		loaderLayout = (LinearLayout) frag
				.findViewById(R.id.progressWheelLayoutInRelatedArticleScreen);
		webView = (WebView) frag.findViewById(R.id.webViewInRelatedArticleScreen);
		
		articleSummaryTextView = (TextView) frag
				.findViewById(R.id.summaryTextViewInRelatedArticleScreen);
		articleTitleTextView = (TextView) frag
				.findViewById(R.id.titleTextViewInRelatedArticleScreen);
		relArticleContainer = (LinearLayout) frag
				.findViewById(R.id.relatedArticleContainer);
		newsImageView = (WebImageView) frag
				.findViewById(R.id.newsImageViewInRelatedArticlesScreen);
		progressBar = (ProgressBar) frag
				.findViewById(R.id.progressWheelInRelatedArticles);
		
		// These WebView settings only matter in the fallback path, where the page is loaded
		// directly.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true); 
		webView.getSettings().setBuiltInZoomControls(true);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		// On the first creation the loader is initialised. If a loader with this id already
		// exists, it is restarted so the query runs again with the current arguments instead of
		// returning the old cursor.
		if (getLoaderManager().getLoader(LOADER_ID) == null) {			
			getLoaderManager().initLoader(LOADER_ID, args, this);
		} else {			
			getLoaderManager().restartLoader(LOADER_ID, args, this);
		}
		return frag;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// Builds a URI of the form provider/<mobsite_id>/contents/url?url=<relative
		// path>&title=<title>.
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				getResources().getString(R.string.provider)).buildUpon();
		uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
		uriBuilder.appendPath("contents");
		uriBuilder.appendPath("url");
		uriBuilder.appendQueryParameter("url", modifiedUrlOfRelatedArticle);
		uriBuilder.appendQueryParameter("title", titleOfRelatedArticle);
		Uri data = uriBuilder.build();		

		// Passes no projection, selection or sort order, so the provider decides the columns;
		// onLoadFinished expects at least content, title, _id, updated, author, source, url and
		// summary.
		return new CursorLoader(getActivity().getBaseContext(), data, null,
				null, null, null);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A native display happens only for a non-empty cursor from this loader. A null or empty
		// result falls through to the WebView branch below.
		if (cursor != null && loader.getId() == LOADER_ID && cursor.getCount() > 0) {

			System.out.println("Cursor is NOT null and number of rows is non-zero");
			
			// Only the first row is used, even if the provider returns several.
			cursor.moveToFirst();
			loaderLayout.setVisibility(View.GONE);

			content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
			fullArticle = content;
			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			articleId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			updated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
			author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
			source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
			url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

			// Integer.parseInt throws NumberFormatException if the stored font size is not a whole
			// number.
			articleSummaryTextView.setTextSize(Integer.parseInt(fontSize));

			// Removes the tags of headings h1 to h6 but keeps their text; it only matches bare
			// tags like "<h2>", not tags that carry attributes.
			for (int i = 1; i <= 6; i++) {
				fullArticle = fullArticle.replace("<h" + i + ">", "").replace(
						"</h" + i + ">", "");
			}

			// This local variable hides the field of the same name, so the field keeps the value
			// from the arguments and that value is what link clicks pass on.
			String mediaUrl;

			// Accepts the image URL under either the "mediaUrl" or the "media_url" column name.
			if (cursor.getColumnIndex("mediaUrl") > -1) {
				mediaUrl = cursor.getString(cursor.getColumnIndex("mediaUrl"));
			} else {
				mediaUrl = cursor
						.getString(cursor.getColumnIndex("media_url"));
			}

			// The image view is shown only for a non-empty URL; the progress bar is hidden in both
			// cases.
			if (mediaUrl != null && mediaUrl.length() > 0) {
				newsImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				newsImageView.setImageURL(mediaUrl);
			} else {
				newsImageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			
			// Adds two line breaks after every closing list item tag, so list entries are spaced
			// apart in the text view.
			fullArticle = fullArticle.replace("</li>", "</li><br/><br/>");
			
			System.err.println("******Before removing: " + this.fullArticle);
			
			// Builds a pattern that removes links pointing back to this same article. The URL is
			// quoted into the pattern, so any '.', '?' or '+' in it matches itself.
			String hRef = "<a([^>]+)href=\"urlToMatch\"([^>]*)>([^<]+)</a>".replace("urlToMatch", Pattern.quote(this.urlOfRelatedArticle));
			
			// Deletes each whole anchor, link text included, that points back to this article. For
			// example, '<a class="x" href="URL">Story</a>' disappears entirely; an anchor whose
			// text contains nested tags does not match.
			fullArticle = fullArticle.replaceAll(hRef, "");			
			// Removes only the first "Photo: " credit link, with its text.
			fullArticle = fullArticle.replaceFirst("(Photo: <a[^>]*>([^<]+)</a>)","");						

			// Drops empty parentheses that can remain once a link inside them has been removed.
			fullArticle = fullArticle.replace("()","");
			fullArticle = fullArticle.replace("<br><span></span>","");	
			fullArticle = fullArticle.replace("<em>", "");
			fullArticle = fullArticle.replace("</em>", "");
			fullArticle = fullArticle.replace("<strong>", "");
			fullArticle = fullArticle.replace("</strong>", "");
			
			// Removes this literal entity-encoded link label wherever it appears.
			if (fullArticle.contains("Go&#160;to&#160;resource&#160;&#187;")) {
				fullArticle = fullArticle.replace("Go&#160;to&#160;resource&#160;&#187;", "");
			}
			
			System.err.println("******After removing unnecessaries from fullArticle : " + fullArticle);

			// setText clears the view first, so the date leads. The author, source and body are
			// then appended to this same view in order.
			articleSummaryTextView.setText(Html.fromHtml("<font color = '"
					+ getResources().getColor(R.color.date_green) + "' >"
					+ Utilities.getDateFromTimeStamp(updated) + "</font>"));

			if (author != null && !author.equals("")) {
				articleSummaryTextView.append(Html.fromHtml("<font color = '"
						+ getResources().getColor(R.color.date_green)
						+ "' >" + ", By " + author + "</font>"));
			}

			if (source != null && !source.equals("")) {
				articleSummaryTextView.append(Html.fromHtml("<font color = '"
						+ getResources().getColor(R.color.date_green)
						+ "' >" + ", Source: " + source + " | " + "</font>"));
			}

			// The lone separator is added only when author and source are both empty strings. For
			// example, author="" and source="" give "<date> | ", while a null author adds nothing
			// here.
			if (author != null && author.equals("")) {
				if (source != null && source.equals("")) {
					articleSummaryTextView.append(Html.fromHtml("<font color = '"
							+ getResources().getColor(R.color.date_green)
							+ "' >" + " | " + "</font>"));
				}
			}
			
			// Appends the cleaned article body after the metadata line, with its links made
			// clickable.
			setTextViewHTML(this, articleSummaryTextView, fullArticle);

			articleTitleTextView.setText(title);
			// The title is larger than the body text by a fixed amount, e.g. a font size of "16"
			// plus an extra "4" gives 20.
			articleTitleTextView.setTextSize(Integer.parseInt(fontSize)
					+ Integer.parseInt(getResources().getString(
							R.string.additionalFontSizeForArticleTitle)));

			// The container is revealed only after every view has been filled.
			relArticleContainer.setVisibility(View.VISIBLE);

		} else {
			
			System.err.println("Cursor is  null");
			
			// Fallback path: no cached article, so the page is shown in the WebView and the
			// sliding menu stops reacting to touches over the content.
			actionBar.hide();	
			
			// touch mode: none
			BaseActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
			        // Loads every followed link inside this same WebView; returning true marks the
			        // URL as handled here.
			        view.loadUrl(url);
			        return true;
			    }
				@Override
			    public void onPageStarted (WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
			    }
				@Override
				public void onReceivedSslError(WebView view,
			            SslErrorHandler handler, SslError error) {
					// After the default handling, the spinner is removed at once so the WebView is
					// not left hidden behind it.
					super.onReceivedSslError(view, handler, error);
					if (loaderLayout != null && loaderLayout.isShown()) {
						loaderLayout.post(new Runnable() {
							@Override
							public void run() {
								loaderLayout.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);
							}
						});	
					}				
				}
				@Override
		        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {

					// On a load error, the spinner is likewise replaced by the WebView straight
					// away.
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (loaderLayout != null && loaderLayout.isShown()) {
						loaderLayout.post(new Runnable() {
							@Override
							public void run() {
								loaderLayout.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);
							}
						});	
					}
		        }			
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					if (loaderLayout != null && loaderLayout.isShown()) {
						
						// After a page finishes, the spinner stays for another 5000 ms before the
						// WebView is shown.
						loaderLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								loaderLayout.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);
							}
						}, 5000);
					}
				}
			});
			
			// Loads the original full URL, not the relative path used for the provider query.
			webView.loadUrl(urlOfRelatedArticle);		
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Show toast.
	 *
	 * @param msg the msg
	 */
	private void showToast(final String msg) {
		// Posting to the UI thread lets the toast be requested from any thread, as long as the
		// fragment is still attached to an activity.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
	
		super.onResume();
		if (fontSize != sharedPrefs.getString(
				"fontSize",
				getResources()
						.getString(R.string.defaultFontSizeValue))) {

			// Reads the preference again and resizes both text views using the same rule as
			// onLoadFinished.
			fontSize = sharedPrefs.getString(
					"fontSize",
					getResources().getString(
							R.string.defaultFontSizeValue));

			articleSummaryTextView.setTextSize(Integer.parseInt(fontSize));
			articleTitleTextView.setTextSize(Integer
					.parseInt(fontSize)
					+ Integer.parseInt(getResources()
							.getString(
									R.string.additionalFontSizeForArticleTitle)));
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so that only this fragment's items are shown.
		menu.clear();
		inflater.inflate(R.menu.related_news_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// While the spinner is visible, or before the view exists, menu actions are ignored and
		// passed straight to the superclass.
		if (loaderLayout == null || loaderLayout.isShown()) {
			return super.onOptionsItemSelected(item);
		} else {

			switch (item.getItemId()) {

			case R.id.share2:
				// Sharing uses the title and URL from the arguments, so it works in both the
				// native and the WebView path.
				Intent intent = Utilities.getShareIntent(titleOfRelatedArticle, urlOfRelatedArticle);
				startActivity(intent);
				break;

			case R.id.saveArticle2:
				// articleId is set only from a loaded cursor row, so Save does nothing in the
				// WebView path.
				if (articleId != null) {

					Uri.Builder uriBuilder = AllAfricaContentProvider
							.getContentUri(
									getResources().getString(
											R.string.provider)).buildUpon();


					// The same provider/<mobsite_id>/contents/<id>/savearticle URI serves both the
					// update and the insert below.
					uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
					uriBuilder.appendPath("contents");
					uriBuilder.appendPath(articleId);
					uriBuilder.appendPath("savearticle");

					// If the article is already stored, it is only flagged as starred. Zero
					// updated rows are reported to the user as already saved.
					if (isArticleExist(articleId)) {
						ContentValues values = new ContentValues();
						values.put("starred", 1);

						try {
							int affectedRows = this.getActivity().getContentResolver()
									.update(uriBuilder.build(), values, null,
											null);

							if (affectedRows > 0) {
								showToast("Article Saved Successfully");
								// After an update the list is refreshed whatever the section;
								// after an insert it is refreshed only in the "Saved Articles"
								// section.
								if(prevFragment != null) {
									NewsListFragment.refreshSavedArticles(prevFragment);
								}
							} else {
								showToast("You have already saved this article");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {

						// If the article is not stored yet, a full row is built from the cursor
						// fields plus the comment count and id from the arguments. The cleaned
						// fullArticle is stored, not the raw content.
						ContentValues values = new ContentValues();
						values.put("_id", articleId);
						values.put("title", title);
						values.put("url", url);
						values.put("summary", summary);
						values.put("updated", updated);
						values.put("content", fullArticle);
						values.put("author", author);
						values.put("source", source);
						values.put("comment_count", commentsCount);
						values.put("starred", 1);
						values.put("zensadex_id", zensadexId);

						try {
							Uri uri = getActivity().getBaseContext().getContentResolver()
									.insert(uriBuilder.build(), values);

							// A null returned URI means the insert produced no row, so no toast is
							// shown.
							if (uri != null) {
								showToast("Article Saved Successfully");
								if (prevFragment != null && currentSectionName != null && currentSectionName.equals("Saved Articles")) {
									NewsListFragment.refreshSavedArticles(prevFragment);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
				
			case R.id.settings2:
				startActivity(new Intent(this.getActivity(), SettingsActivity.class));
				break;
			}
			// Even after handling an item, the superclass result is returned.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checks if is article exist.
	 *
	 * @param articleId the article id
	 * @return true, if is article exist
	 */
	private boolean isArticleExist(String articleId) {
		// Queries provider/<mobsite_id>/contents/<id>. Any row means the article exists; a null
		// cursor counts as not existing; the cursor is closed either way.
		Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(
				getResources().getString(R.string.provider)).buildUpon();

		uriBuilder.appendPath(String.valueOf(getResources().getInteger(
				R.integer.mobsite_id)));
		uriBuilder.appendPath("contents");
		uriBuilder.appendPath(articleId);

		Cursor cursor = this.getActivity().getBaseContext().getContentResolver()
				.query(uriBuilder.build(), null, null, null, null);

		boolean isExist = false;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isExist = true;
			}
			cursor.close();
		}
		return isExist;
	}

	/**
	 * Interface OnRelatedArticleSelectedListener
	 *
	 */
	public interface OnRelatedArticleSelectedListener {
		
		/**
		 * On related article attached.
		 */
		public void onRelatedArticleAttached();
		
		/**
		 * On related article dettached.
		 */
		public void onRelatedArticleDettached();
	}

	/**
	 * Sets the text view html.
	 *
	 * @param host the host
	 * @param textView the text view
	 * @param html the html string
	 */
	protected void setTextViewHTML(Fragment host, TextView textView, String html) {
		// Parses the HTML and swaps each URLSpan for a custom clickable span. The result is
		// appended, not set, so the metadata already in the view is kept.
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(host, strBuilder, span, textView);
		}
		textView.append(strBuilder);
		textView.setLinksClickable(true);
		// LinkMovementMethod is what routes taps to the clickable spans; without it the links do
		// nothing.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Make link clickable.
	 *
	 * @param host the host
	 * @param strBuilder the str builder
	 * @param span the span
	 * @param textView the text view
	 */
	protected void makeLinkClickable(final Fragment host, SpannableStringBuilder strBuilder,
			final URLSpan span, final TextView textView) {
		// The replacement span takes over the same range and flags as the original. The original
		// URLSpan is then removed so that only the custom click handler runs.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);

		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				try {
					
					Bundle args = new Bundle();
					args.putString("urlOfRelatedArticle", span.getURL());
					// The link title is the clicked view's current selection, cut out of the text
					// view's full text.
					args.putString(
							"titleOfRelatedArticle",
							textView
									.getText()
									.toString()
									.substring(
											((TextView) view)
													.getSelectionStart(),
											((TextView) view)
													.getSelectionEnd()));
					// Passes on the image URL this fragment received in its arguments.
					args.putString("mediaUrl", mediaUrl);
					args.putString("sectionName", currentSectionName);
					
					String relatedArticleTitle = args.getString("titleOfRelatedArticle");					
					// The title is quoted, so split() takes it literally. Element 0 is the article
					// HTML before the first occurrence of the link title.
					String cutArticle = fullArticle.split(Pattern.quote(relatedArticleTitle))[0];
					
					// Strips opening anchor tags and closing div and span tags so the text just
					// before the link can be tested. For example, "...Photo Essay: <a href=...>"
					// becomes "...Photo Essay: ", which trims and upper-cases to end with "PHOTO
					// ESSAY:".
					cutArticle = cutArticle.replaceAll("<a[^>]*>","").replace("</div>", "").replace("</span>", "");
					System.err.println(cutArticle);				
					
					if (cutArticle.trim().toUpperCase().endsWith("PHOTO ESSAY:")) {

						Uri.Builder uriBuilder = AllAfricaContentProvider.getContentUri(getResources().getString(R.string.provider)).buildUpon();
						uriBuilder.appendPath(String.valueOf(getResources().getInteger(R.integer.mobsite_id)));
						uriBuilder.appendPath("sections");
						uriBuilder.appendPath(String.valueOf(13242));
						uriBuilder.appendPath("contents");						

						// Looks up an article_id in that section whose title equals the clicked
						// link text.
						Cursor c = getActivity().getContentResolver().query(uriBuilder.build(), new String[] {"article_id"}, "title=?", new String[] {relatedArticleTitle}, null);
						
						// If no row matches, nothing opens and the cursor is closed.
						if (c != null && c.getCount() > 0) {
							
							c.moveToFirst();
							Bundle bundle = new Bundle();
							bundle.putString("articleId", c.getString(c.getColumnIndexOrThrow("article_id")));
							bundle.putString("title", relatedArticleTitle);
							bundle.putString("url", span.getURL().replace("http://m.newsportal.example", ""));
							bundle.putString("currentSectionName", currentSectionName);
							c.close();
							PhotoEssaysSlideShowFragment photoEssaysSlideShowFragment = new PhotoEssaysSlideShowFragment();
							photoEssaysSlideShowFragment.setArguments(bundle);							
							
							// Both transactions add the new fragment on top, hiding this one, and
							// push it to the back stack, so Back returns to this article.
							getFragmentManager().beginTransaction().addToBackStack(null).hide(host).add(R.id.home_screen_content_frame_layout, photoEssaysSlideShowFragment).commit();
						} else if (c != null) {
							c.close();
						}
					} else {							
						// Any other link opens a new instance of this fragment on the back stack,
						// with the link URL and text as its arguments.
						RelatedArticleFragment nextFrag = new RelatedArticleFragment();
						nextFrag.setArguments(args);
						host.getFragmentManager().beginTransaction().addToBackStack(null).hide(host).add(R.id.home_screen_content_frame_layout, nextFrag).commit();
					}
				} catch (Exception e) {
					// Any failure in the click handler, such as a bad selection range, is printed
					// and otherwise ignored.
					e.printStackTrace();
				}
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
}
