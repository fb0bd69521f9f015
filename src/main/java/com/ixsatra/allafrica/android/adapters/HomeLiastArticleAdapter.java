/*
 * Binds article rows from a cursor using a ChildViewHolder stored in each row's tag. newView
 * builds the holder, applies the font sizes and attaches one checkbox listener that writes into
 * the selection map. bindView then fills the text, shows or hides the thumbnail area and, in
 * saved-articles mode, tags the checkbox with the article id and restores its state. The font
 * size, saved mode and selection map are set through setters and read during binding.
 */
package com.ixsatra.allafrica.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.util.concurrent.ConcurrentHashMap;

import pl.polidea.webimageview.WebImageView;

public class HomeLiastArticleAdapter extends SimpleCursorAdapter {

	// To dynamically change the font size
	private int mfontSize;
	/**
	 * When true and a selection map is set, rows expose a checkbox backed by mArticleSelectionMap.
	 */
	private boolean mIsSavedArticle;
	/**
	 * Maps article _id to its checked state. It is written by the checkbox listener created in
	 * newView.
	 */
	private ConcurrentHashMap<Long, Boolean> mArticleSelectionMap;

	public ConcurrentHashMap<Long, Boolean> getmArticleSelectionMap() {
		return mArticleSelectionMap;
	}

	public void setmArticleSelectionMap(ConcurrentHashMap<Long, Boolean> mArticleSelectionMap) {
		this.mArticleSelectionMap = mArticleSelectionMap;
	}

	public int getMfontSize() {
		return mfontSize;
	}

	/**
	 * The size is applied only in newView, so rows that already exist keep their earlier size; set
	 * it before the list inflates rows.
	 */
	public void setMfontSize(int mfontSize) {
		this.mfontSize = mfontSize;
	}

	public boolean ismIsSavedArticle() {
		return mIsSavedArticle;
	}

	public void setmIsSavedArticle(boolean mIsSavedArticle) {
		this.mIsSavedArticle = mIsSavedArticle;
	}

	public HomeLiastArticleAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The holder is assumed to be present, because newView sets it before any bind.
		ChildViewHolder holder = (ChildViewHolder) view.getTag();

		String imageURL = cursor.getString(cursor
				.getColumnIndex("media_url"));
		String summary = cursor.getString(cursor
				.getColumnIndex("summary"));
		String title = cursor.getString(cursor
				.getColumnIndex("title"));
		String updated = cursor.getString(cursor
				.getColumnIndexOrThrow("updated"));
		
		String date = Utilities.getDateFromTimeStamp(updated);
		
		// An empty string counts as no image. Image rows show two summary lines and text-only rows
		// show three.
		if (imageURL != null && imageURL.length() > 0) {
			holder.mSummary.setMaxLines(2);
			// The "origWidth" token is replaced with the configured thumbnail width before
			// loading.
			imageURL = imageURL.replace("origWidth", mContext.getResources().getString(R.string.thumbnailImageWidth));
			// The container that holds the spinner and the image is shown and the load is started.
			// Nothing in this class hides the container again when the load finishes.
			holder.mProgressContainer.setVisibility(View.VISIBLE);
			holder.mImageView.setImageURL(imageURL);
			

		} else {
			holder.mProgressContainer.setVisibility(View.GONE);
			holder.mSummary.setMaxLines(3);
		}
		
		if(mIsSavedArticle && mArticleSelectionMap != null){
			
			long articleId = Long.parseLong(cursor.getString(cursor
					.getColumnIndexOrThrow("_id")));
			
			// The id goes into the tag before setChecked, so if the state changes the shared
			// listener writes under this row's id. A box switched from checked to an absent id
			// stores false for it.
			holder.mCheckBox.setTag(articleId);
			holder.mCheckBox.setVisibility(View.VISIBLE);
			// An id missing from the map shows unchecked.
			holder.mCheckBox.setChecked(mArticleSelectionMap.get(articleId) != null ? mArticleSelectionMap.get(articleId)
					: false);
		}
		
		// The date prefix is coloured via the colour's int value. The summary's parsed HTML is
		// concatenated as plain text.
		holder.mSummary.setText(Html.fromHtml("<font color = '"+ mContext.getResources().getColor(R.color.date_green) + "' >" + date + " | </font>" + Html.fromHtml(summary)));
		holder.mTitle.setText(title);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View convertView = super.newView(context, cursor, parent);
		// The holder and the listener are created only when the view has no tag yet.
		if (convertView.getTag() == null) {
			final ChildViewHolder holder = new ChildViewHolder();
			holder.mImageView = (WebImageView) convertView
					.findViewById(R.id.newsImageViewInHomeScreenListRow);
			holder.mTitle = (TextView) convertView
					.findViewById(R.id.titleTextViewInListRowHomeScreen);
			holder.mSummary = (TextView) convertView
					.findViewById(R.id.summaryTextViewInListRowHomeScreen);
			holder.mProgressContainer = (RelativeLayout)convertView.findViewById(R.id.loaderImageContainer);
			holder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.progressWheelInNewsListRow);
			holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox);

			// Title size is the base size plus an integer offset parsed from a string resource.
			holder.mTitle
					.setTextSize(this.mfontSize
							+ Integer
									.parseInt(this.mContext
											.getResources()
											.getString(
													R.string.additionalFontSizeForArticleTitle)));
			holder.mSummary.setTextSize(this.mfontSize);
			
			convertView.setTag(holder);
			
			// One listener per row view. It reads the id from the checkbox tag at event time, so
			// it follows whichever article is currently bound.
			holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Long id = (Long) holder.mCheckBox.getTag();
					mArticleSelectionMap.put(id, isChecked);
				}
			});
		}
		return convertView;
	}

	class ChildViewHolder {

		WebImageView mImageView;
		TextView mTitle;
		TextView mSummary;
		View mBaseLine;
		RelativeLayout mProgressContainer;
		ProgressBar mProgressBar;
		CheckBox mCheckBox;
	}

}
