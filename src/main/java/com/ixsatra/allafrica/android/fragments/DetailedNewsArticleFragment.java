/*
 * Shows one news article passed in through the fragment arguments, and lets the user save, delete,
 * share it or open settings, with banner ads inherited from AddFrgamentBase. onAttach requires the
 * host activity to implement OnDetailedArticleSelectedListener and notifies it on attach and
 * detach. onCreateView binds the views, reads the font size preference and the section from the
 * arguments, then fillDetailedNewsData cleans the article HTML and renders it. Each link in the
 * body becomes a span that opens a RelatedArticleFragment or a PhotoEssaysSlideShowFragment on top
 * of this one. Saving and deleting go through the content provider by setting the article's
 * starred column to 1 or 0.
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
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import pl.polidea.webimageview.WebImageView;

public class DetailedNewsArticleFragment extends AddFrgamentBase  {
	/** Interface that is implemented by our parent activity, which is to be
	 * used as a callback
	 *
	 */
	public interface OnDetailedArticleSelectedListener {
		/**
		 * Called from onAttach and onDetach so the host activity can track whether an article
		 * detail is showing.
		 */
		public void onDetailedArticleAttached();
		public void onDetailedArticleDettached();
	}

	/**
	 * Id of the menu item added in code for saved articles; onOptionsItemSelected switches on it
	 * alongside the ids inflated from detailed_news_menu, so it must not collide with them.
	 */
	private static final int DELETE_ARTICLE_MENU_ID = 1000;
	protected static int LOADER_ID = 1234;
	private TextView titleTextView, contentTextView, currentSectionNameTV;
	private WebImageView newsImageView;
	private ProgressBar progressBar;
	/**
	 * Copied from the arguments by fillDetailedNewsData and read later by the menu handlers and
	 * link clicks, e.g. articleId builds the provider URI and url builds the share link.
	 */
	private String title, content, updated, commentsCount, mediaUrl,articleId,altText, summary, url,zensadexId, author, source;
	private String fontSize,currentSectionName;
	private int currentSectionId;
	private SharedPreferences sharedPrefs;
	private Bundle fragmentBundle;
	private NewsListFragment prevFragment;
	private OnDetailedArticleSelectedListener onDetailedArticleSelectedListener;

	static final String URL_PLACE_HOLDER = "urlToMatch";
	/**
	 * The placeholder is replaced by the quoted article URL, so the pattern matches any anchor
	 * linking back to this same article; replacing a match with "" drops both the tag and its
	 * text.
	 */
	static final String SELF_REFERENTIAL_PATTERN = "<a([^>]+)href=\"urlToMatch\"([^>]*)>([^<]+)</a>";
	@Override
	public void onDetach() {
		if(onDetailedArticleSelectedListener != null)onDetailedArticleSelectedListener.onDetailedArticleDettached();
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, and the cast error is
			// rethrown with the activity's name in the message.
			onDetailedArticleSelectedListener = (OnDetailedArticleSelectedListener) activity;
			onDetailedArticleSelectedListener.onDetailedArticleAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnInFocusArticlesSelectedListener");
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			// Reflection sets the hidden sHasPermanentMenuKey flag to false so the device is
			// treated as having no hardware menu key; any failure, such as the field being absent,
			// is ignored.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null){
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception ex){}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.detailed_news_frag, null);
		// Kept so that deleting a saved article later can refresh the list this article was opened
		// from.
		prevFragment = NewsListFragment.currentFragment;// To Access this fragment from the saved article click

		titleTextView = (TextView)frag.findViewById(R.id.titleTextViewInDetailedNewsScreen);
		contentTextView = (TextView)frag.findViewById(R.id.summaryTextViewInDetailedNewsScreen);
		newsImageView = (WebImageView)frag.findViewById(R.id.newsImageViewInDetailedNewsScreen);
		progressBar = (ProgressBar)frag.findViewById(R.id.progressWheelInDetailedNewsScreen);
		currentSectionNameTV = (TextView)frag.findViewById(R.id.sectionNameTextViewInDetailedNewsScreen);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The font size is stored as a string and parsed with Integer.parseInt wherever it is
		// used, so a non-numeric value throws NumberFormatException.
		fontSize = sharedPrefs.getString("fontSize", getResources().getString(R.string.defaultFontSizeValue));
		fragmentBundle = getArguments();

		currentSectionId = fragmentBundle.getInt("sectionId");
		// sectionName must be present, because onCreateOptionsMenu calls equals on it.
		currentSectionName = fragmentBundle.getString("sectionName");

		// The section label size is the base size plus a resource offset, e.g. a base of 16 and an
		// offset of 4 give 20.
		currentSectionNameTV.setTextSize(Integer.parseInt(fontSize) + Integer.parseInt(getResources().getString(R.string.additionalFontSizeForSectionName)));
		currentSectionNameTV.setText(Html.fromHtml( currentSectionName + getResources().getString(R.string.sectionNameFollowerSymbol)));
		setHasOptionsMenu(true);

		// Must run after the views are bound and fontSize is read, since it sizes and fills those
		// views.
		this.fillDetailedNewsData(fragmentBundle);

		return frag;
	}
	@Override
	public void onResume() {
		super.onResume();
		// When the stored font size differs from the cached value, e.g. after returning from
		// SettingsActivity, all three text views are resized with the same offsets used at
		// creation.
		if (fontSize != sharedPrefs.getString("fontSize", getResources().getString(R.string.defaultFontSizeValue))){
			fontSize = sharedPrefs.getString("fontSize", getResources().getString(R.string.defaultFontSizeValue));
			currentSectionNameTV.setTextSize(Integer.parseInt(fontSize) + Integer.parseInt(getResources().getString(R.string.additionalFontSizeForSectionName)));

			contentTextView.setTextSize(Integer.parseInt(fontSize));
			titleTextView.setTextSize(Integer.parseInt(fontSize) + Integer.parseInt(getResources().getString(R.string.additionalFontSizeForArticleTitle)));
		}
	}

	/**
	 * Reads the article from b into fields and renders it: the title, then a coloured date, author
	 * and source line, then the cleaned body appended after that line, and finally the image, with
	 * the progress wheel shown until the load ends.
	 */
	private void fillDetailedNewsData(Bundle b) {

		title = b.getString("title"); 
		content = b.getString("content");
		updated = b.getString("updated");
		commentsCount = b.getString("commentsCount");
		mediaUrl = b.getString("mediaUrl"); System.err.println("MEDIA URL : "+mediaUrl);
		articleId = b.getString("articleId");
		altText = b.getString("altText");
		summary = b.getString("summary");
		url = b.getString("url");
		zensadexId = b.getString("zensadexId");
		author = b.getString("author");
		source = b.getString("source");

		// Fill Title, Date, Content and Image(If exists)
		titleTextView.setText(Html.fromHtml(title));
		titleTextView.setTextSize(Integer.parseInt(fontSize) + Integer.parseInt(getResources().getString(R.string.additionalFontSizeForArticleTitle)));
		titleTextView.setOnClickListener(null);
		// setText starts the content view with the date line, and the body is appended to it later
		// by setTextViewHTML, so this must come first.
		contentTextView.setText(Html.fromHtml("<font color = '"+ getResources().getColor(R.color.date_green) +"' >"+Utilities.getDateFromTimeStamp(updated)+" </font>" ));

		if(author != null && !author.equals("")){
			contentTextView.append(Html.fromHtml("<font color = '"+ getResources().getColor(R.color.date_green) +"' >, By " + author + "</font>"));
		}
		if(source != null && !source.equals("")){
			contentTextView.append(Html.fromHtml("<font color = '"+ getResources().getColor(R.color.date_green) +"' >, Source: " + source+ " | </font>"));
		}
		// A lone separator is added only when author and source are both empty strings; if either
		// is null, nothing is added.
		if (author != null && author.equals("") && source != null && source.equals("")) {
			contentTextView.append(Html.fromHtml("<font color = '"+ getResources().getColor(R.color.date_green) +"' > | </font>"));
		}
		// Two line breaks follow each list item end, so items stay separated in the rendered text.
		String fullArticle = content.replace("</li>", "</li><br/><br/>");
		System.err.println("fullArticle in Detailed screen : "+fullArticle);

		// Heading tags h1 to h6 are removed but their text kept, so headings render at the body
		// size.
		for(int i = 1; i <= 6; i++){
			fullArticle = fullArticle.replace("<h"+i+">","").replace("</h"+i+">", "");
		}

		// url holds a path, so prefixing the site address gives this article's absolute link;
		// Pattern.quote makes its dots and slashes match literally.
		String selfReferentialUrl = "http://m.newsportal.example" + url;

		fullArticle = fullArticle.replaceAll(SELF_REFERENTIAL_PATTERN.replace(URL_PLACE_HOLDER, Pattern.quote(selfReferentialUrl)), "");

		contentTextView.setTextSize(Integer.parseInt(fontSize));
		// When the body contains a "Read more" marker, the first anchor in the body is dropped,
		// tag and text.
		if(fullArticle.contains("Read&#160;more"))
			fullArticle = fullArticle.replaceFirst("<a[^>]*>([^<]+)</a>", "");
		setTextViewHTML(this,contentTextView, fullArticle);
		System.out.println(fullArticle);
		if (mediaUrl != null){
			try {
				// The origWidth token in the image URL becomes the device width in pixels, e.g.
				// 720 on a 720-pixel-wide screen, so the image is requested at screen width.
				mediaUrl = mediaUrl.replace("origWidth",""+Utilities.getDeviceWidthInPixels(getActivity()));
				System.err.println("mediaURL in DetailedNewsScreen : "+mediaUrl);
				newsImageView.setImageURL(mediaUrl, new WebImageView.WebImageListener() {

					@Override
					public void imageSet(String arg0) {
						// View changes are posted through the progress bar, so they run on the UI
						// thread whatever thread the listener is called on.
						progressBar.post(new Runnable() {
							
							@Override
							public void run() {
								newsImageView.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								
							}
						});
						
					}
					
					@Override
					public void imageFailed(String arg0) {
						progressBar.post(new Runnable() {
							
							@Override
							public void run() {
								newsImageView.setVisibility(View.GONE);
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				},false);
			} catch (Exception e) {
				e.printStackTrace();
				newsImageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}else{
			// With no image URL only the wheel is hidden; the image view keeps its layout
			// visibility.
			progressBar.setVisibility(View.GONE);
		}
	}

	/* If the current article is a saved article, then it makes sense to show "Delete Saved Article" option
	 * Following function displays a Delete Article menu item, when we are viewing a saved article
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared before inflating, so repeated calls do not duplicate items.
		menu.clear();
		inflater.inflate(R.menu.detailed_news_menu, menu);
		// Only articles opened from the "Saved Articles" section get the delete item, and lose the
		// save item.
		if (currentSectionName.equals("Saved Articles")){
			menu.add(
					Menu.NONE,				// groupId
					DELETE_ARTICLE_MENU_ID,	// itemId
					1,						// order
					"Delete Article")		// Menu text to be displayed.
																.setIcon(R.drawable.delete)
																.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
			menu.removeItem(R.id.saveArticle); // remove the "Save article" menu item to prevent double saving by user
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case DELETE_ARTICLE_MENU_ID:
			// Builds provider URI/mobsite_id/contents/articleId and sets starred to 0; the list
			// refresh and toast happen only if at least one row changed, and exceptions are
			// printed and ignored.
			Uri.Builder uriBuilder = AllAfricaContentProvider
			.getContentUri(getResources().getString(R.string.provider))
			.buildUpon();				
			uriBuilder.appendPath(String.valueOf(getResources()
					.getInteger(R.integer.mobsite_id)));

			uriBuilder.appendPath("contents");
			uriBuilder.appendPath(articleId);
			ContentValues values = new ContentValues();
			values.put("starred", 0);
			try {

				if (getActivity().getContentResolver().update(
						uriBuilder.build(), values, null, null) > 0) {
					if (prevFragment != null){
						NewsListFragment.refreshSavedArticles(prevFragment);
					}
					showToast("Article Deleted");
				}

			} catch (Exception e) {e.printStackTrace();}
			break;

		case R.id.saveArticle:
			// Code to make part of user saved articles
			uriBuilder = AllAfricaContentProvider
			.getContentUri(getResources().getString(R.string.provider))
			.buildUpon();				
			uriBuilder.appendPath(String.valueOf(getResources()
					.getInteger(R.integer.mobsite_id)));

			uriBuilder.appendPath("contents");
			uriBuilder.appendPath(articleId);
			// This way we make sure that we are not lettings people to save the same article repeatedly
			Cursor c = getActivity().getContentResolver().query(uriBuilder.build(), null, null, null, null);
			c.moveToFirst();
			String starred = c.getString(c.getColumnIndexOrThrow("starred"));
			if (starred == null || Integer.parseInt(starred) == 0){ // means the article is not saved yet
				values = new ContentValues();
				values.put("starred", 1);
				try {

					if (getActivity().getContentResolver().update(
							uriBuilder.build(), values, null, null) > 0) {

						showToast("Article Saved Successfully");
					}

				} catch (Exception e) {e.printStackTrace();}
			}else{
				showToast("You have already saved this article");
			}
			c.close();
			break;

		case R.id.share:
			// Shares the title with the absolute link built the same way as in
			// fillDetailedNewsData.
			Intent intent = Utilities.getShareIntent(title, "http://m.newsportal.example"+url);
			startActivity(intent);
			break;
		case R.id.settings:
			startActivity(new Intent(getActivity(),SettingsActivity.class));
			break;

		default:
			break;
		}
		// Every case, handled or not, returns the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}
	private void showToast(final String msg){
		// Posting to the UI thread lets this be called from any thread; the fragment must still be
		// attached, since getActivity() is used in both steps.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				
			}
		});
	}


	/**
	 * Converts html to spans and swaps each URLSpan for a ClickableSpan via makeLinkClickable. It
	 * then appends the result after the text already in textView. LinkMovementMethod makes those
	 * spans react to taps.
	 */
	protected void setTextViewHTML(final Fragment f,final TextView textView, String html)
	{
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);        
		for(URLSpan span : urls) {
			makeLinkClickable(f,strBuilder, span,textView);
		}
		textView.append(strBuilder);
		textView.setLinksClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());  
	}

	/**
	 * Replaces span with a ClickableSpan over the same start, end and flags, so the link keeps its
	 * place and styling but runs the handler below instead of opening the URL.
	 */
	protected void makeLinkClickable(final Fragment f,SpannableStringBuilder  strBuilder, final URLSpan span,final TextView textView)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				// The link's target comes from span.getURL(), so the clicked view itself is only used for the selected title
				try {
					String url = span.getURL();
					// The link text is cut from the text view using the tapped view's selection,
					// which LinkMovementMethod places over the touched link.
					String title = textView.getText().toString().substring(((TextView) view).getSelectionStart(),((TextView) view).getSelectionEnd());

					// A URL containing "photoessay" opens the slide show; any other URL opens a
					// related article that reuses this article's image, comment count and section.
					if (url.indexOf("photoessay") == -1){
						// Related article without a photo essay
						Bundle b = new Bundle();
						b.putString("urlOfRelatedArticle", span.getURL());
						b.putString("titleOfRelatedArticle", title);
						b.putString("mediaUrl", mediaUrl);
						b.putString("commentsCount", commentsCount);
						b.putString("zensadexId", zensadexId);
						b.putString("sectionName", currentSectionName);
						b.putBoolean(AddFrgamentBase.ADD_BOTTOM_ENABLED, true);
						b.putBoolean(AddFrgamentBase.ADD_TOP_ENABLED, true);
						RelatedArticleFragment fragment = new RelatedArticleFragment();
						fragment.setArguments(b);
						// This fragment is hidden and the new one added in the same container on
						// the back stack, so Back removes it and shows this article again.
						f.getFragmentManager().beginTransaction().addToBackStack(null).hide(f).add(R.id.home_screen_content_frame_layout, fragment).commit();

					}else{
						// Related article with a photo essay: look it up and open the slide show
						Uri.Builder uriBuilder = AllAfricaContentProvider
						.getContentUri(getResources().getString(R.string.provider))
						.buildUpon();				
						uriBuilder.appendPath(String.valueOf(getResources()
								.getInteger(R.integer.mobsite_id)));
						uriBuilder.appendPath("sections");
						uriBuilder.appendPath(String.valueOf(13242));
						uriBuilder.appendPath("contents");
						// The contents of one fixed section are searched for an article with the
						// tapped title, and the provider may answer from the database.
						uriBuilder.appendQueryParameter("forceDB", "false"); // NO Need to force this , It can be on DB 
						Cursor c = 	getActivity().getContentResolver().query(uriBuilder.build(), new String[]{"article_id"}, "title=?", new String[] { title }, null);
						Bundle args = new Bundle();
						// When a match is found its id is passed on; otherwise syncSections asks
						// the slide show to fetch the sections first.
						if (c != null && c.getCount() > 0){
							c.moveToFirst();
							args.putString("articleId", c.getString(c.getColumnIndexOrThrow("article_id")));
						}else{ // It makes sense to call the service to fill the db and then proceed to photo slide show

							args.putBoolean("syncSections", true);
						}
						args.putString("title", title);
						// The site prefix is removed so the slide show gets a path, in the same
						// form as this fragment's url argument.
						args.putString("url",url.replace("http://m.newsportal.example", ""));
						args.putString("currentSectionName",currentSectionName);
						if (c != null) {
							c.close();
						}
						PhotoEssaysSlideShowFragment fragment = new PhotoEssaysSlideShowFragment();
						fragment.setArguments(args);
						getFragmentManager().beginTransaction().addToBackStack(null).hide(f).add(R.id.home_screen_content_frame_layout, fragment).commit();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}} 
		};
		// The new span is set before the old one is removed, since start, end and flags were read
		// from the old span.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
}
