/*
 * Binds news rows from a cursor into a custom layout. The base adapter's column mapping runs
 * first, then bindView overwrites the title and summary, sizes the summary text and starts a
 * thumbnail load into a web image view. Each row view keeps a ViewHolder in its tag, holding its
 * child views and the cursor's column indexes, which are found only on the first bind of that
 * view. The summary font size is read from shared preferences once, when the adapter is built.
 */
package com.ixsatra.allafrica.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.utils.Utilities;

import pl.polidea.webimageview.WebImageView;

public class CustomSimpleCursorAdapter extends SimpleCursorAdapter {
	
	private Context context;
	
	private int layout;
	
	/**
	 * Only the null check matters here: any non-null value turns titles dark grey.
	 */
	private String mode;
	
	private SharedPreferences sharedPrefs;
	
	private int fontSize;
	
	private boolean[] mChecked;

	public CustomSimpleCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to, int flags,String mode) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.mode = mode;
		sharedPrefs= PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		// The preference is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException from the constructor, and later changes to the preference don't
		// reach this adapter.
		fontSize =  Integer.parseInt(sharedPrefs.getString("fontSize", this.context.getResources().getString(R.string.defaultFontSizeValue)));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		// attachToRoot is false because the list attaches the returned row itself.
		return li.inflate(layout, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Running the base binding first lets the explicit setText calls below override whatever
		// the column mapping wrote into the same views.
		super.bindView(view, context, cursor);
		ViewHolder vh = (ViewHolder)view.getTag();
		if(vh == null){
			vh = new ViewHolder();
			vh.imageView = (WebImageView) view.findViewById(R.id.newsImageViewInHomeScreenListRow);
			vh.loader = (ProgressBar) view.findViewById(R.id.progressWheelInNewsListRow);
			vh.titleTV = (TextView) view.findViewById(R.id.titleTextViewInListRowHomeScreen);
			vh.summaryTV = (TextView) view.findViewById(R.id.summaryTextViewInListRowHomeScreen);
			vh.chkBox = (CheckBox) view.findViewById(R.id.checkBox);
			// The indexes are cached per view, so every cursor bound to a recycled row is assumed
			// to have the same column layout; a missing column throws at once instead of binding
			// the wrong data.
			vh.columnIndexOfMediaUrl = cursor.getColumnIndexOrThrow("media_url");
			vh.columnIndexOfTitle = cursor.getColumnIndexOrThrow("title");
			vh.columnIndexOfSummary = cursor.getColumnIndexOrThrow("summary");
			vh.columnIndexOfUpdated = cursor.getColumnIndexOrThrow("updated");
			view.setTag(vh);
		}
		vh.titleTV.setText(cursor.getString(vh.columnIndexOfTitle));
		if(mode != null) {
			vh.titleTV.setTextColor(Color.DKGRAY);
		}
		// The date prefix gets a font tag built from the colour's int value. The summary's own
		// HTML is parsed separately and concatenated as a string, so its styling is dropped before
		// the outer parse.
		vh.summaryTV.setText(Html.fromHtml("<font color = '" + this.context.getResources().getColor(R.color.date_green) + "' >" 
													+ Utilities.getDateFromTimeStamp(cursor.getString(vh.columnIndexOfUpdated)) + " | </font>" + Html.fromHtml(cursor.getString(vh.columnIndexOfSummary))));
		vh.summaryTV.setTextSize(this.fontSize);
		String mediaUrl = cursor.getString(vh.columnIndexOfMediaUrl);
		if(mediaUrl != null) {
			try {
				// The "origWidth" token in the URL is replaced with the configured thumbnail width
				// string.
				mediaUrl = mediaUrl.replace("origWidth", this.context.getResources().getString(R.string.thumbnailImageWidth));
				// A final copy lets the anonymous listener reach this row's views.
				final ViewHolder vh1 = vh;
				vh.imageView.setImageURL(mediaUrl, new WebImageView.WebImageListener() {
					
					@Override
					public void imageSet(String url) {
						// Visibility changes are posted to the image view so they run on the UI
						// thread. On success the image shows and the spinner hides.
						vh1.imageView.post(new Runnable() {
							
							@Override
							public void run() {
								vh1.imageView.setVisibility(View.VISIBLE);
								vh1.loader.setVisibility(View.GONE);
							}
						});
					}
					
					@Override
					public void imageFailed(String url) {
						vh1.imageView.post(new Runnable() {
							
							@Override
							public void run() {
								// On failure the image and the spinner are both hidden, leaving a
								// text-only row.
								vh1.imageView.setVisibility(View.GONE);
								vh1.loader.setVisibility(View.GONE);
							}
						});
					}
				}, false);
			}
			catch(Exception e) {
				e.printStackTrace();
				// Any exception while starting the load is treated like a failed image.
				vh.imageView.setVisibility(View.GONE);
				vh.loader.setVisibility(View.GONE);
			}
		}
		else {
			// With no media URL the row drops the image area entirely.
			vh.imageView.setVisibility(View.GONE);
			vh.loader.setVisibility(View.GONE);
		}
	}
	
	static class ViewHolder {
		int columnIndexOfMediaUrl;
		int columnIndexOfTitle;
		int columnIndexOfSummary;
		int columnIndexOfUpdated;
		WebImageView imageView;
		TextView titleTV,summaryTV;
		ProgressBar loader;
		CheckBox chkBox;
	}
	
	
	CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean state) {
			mChecked[(Integer)buttonView.getTag()] = state;
		}
	};

}
