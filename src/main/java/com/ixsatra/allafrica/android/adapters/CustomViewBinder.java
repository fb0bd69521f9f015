/*
 * Supplies per-view binding for a SimpleCursorAdapter, switching on the target view's id. It fills
 * the title and a date-prefixed summary from the current cursor row and sizes both from one base
 * font size. For the checkbox view it reflects and records a per-article checked state in a shared
 * map, but only in saved-articles mode. Every other mapped view is claimed without being bound.
 */
package com.ixsatra.allafrica.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.util.concurrent.ConcurrentHashMap;

public class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	private Context context;
	
	private int fontSize;
	
	private String mode;
	
	private boolean isSavedArticle;
	
	/**
	 * Keyed by the article's _id. The map is shared with the caller, who reads the selections back
	 * from it.
	 */
	private ConcurrentHashMap<Long, Boolean> articleIdToCheckedStateMap;
	
	public CustomViewBinder(Context applicationContext,int fontSize,String mode,boolean isSavedArticles, ConcurrentHashMap<Long, Boolean> articleIdToCheckedStateMap) {
		this.context = applicationContext;
		this.fontSize = fontSize;
		this.mode = mode;
		this.isSavedArticle = isSavedArticles;
		this.articleIdToCheckedStateMap = articleIdToCheckedStateMap;
	}

	@Override
	public boolean setViewValue(View v, Cursor c, int i) {
		
		if(v.getId() == R.id.titleTextViewInListRowHomeScreen) {
			TextView tv = (TextView)v;
			tv.setText(c.getString(c.getColumnIndexOrThrow("title")));
			// The title is drawn larger than the summary by an integer offset parsed from a string
			// resource. For example, a base of 14 and an offset of 2 give 16.
			tv.setTextSize(fontSize + Integer.parseInt(this.context.getResources().getString(R.string.additionalFontSizeForArticleTitle)));
			if(mode != null) {
				tv.setTextColor(Color.DKGRAY);
			}
		}
		else if(v.getId() == R.id.summaryTextViewInListRowHomeScreen) {
			TextView summaryTV = (TextView)v;
			// The date part is coloured with the colour's int value. The summary HTML is parsed
			// first and joined as plain text.
			summaryTV.setText(Html.fromHtml("<font color = '" + context.getResources().getColor(R.color.date_green) + "' >" 
													+ Utilities.getDateFromTimeStamp(c.getString(c.getColumnIndexOrThrow("updated"))) + " | </font>" 
													+ Html.fromHtml(c.getString(c.getColumnIndexOrThrow("summary")))));
			summaryTV.setTextSize(fontSize);
			String mediaUrl = c.getString(c.getColumnIndexOrThrow("media_url"));
			// Rows without an image get a third summary line to fill the space.
			if(mediaUrl == null) {
				summaryTV.setMaxLines(3);
			}
			else {
				summaryTV.setMaxLines(2);
			}
		}
		else if(v.getId() == R.id.checkBox) {
			// Outside saved-articles mode, or without a map, the checkbox is left as the layout
			// defines it.
			if(isSavedArticle && articleIdToCheckedStateMap != null) {
				final long articleId = Long.parseLong(c.getString(c.getColumnIndexOrThrow("_id")));
				CheckBox cb = (CheckBox)v;
				cb.setVisibility(View.VISIBLE);
				// The old listener is dropped before the box takes this row's state from the map, so
				// a recycled box doesn't write into the previous row's entry; the new one records
				// this row's id.
				cb.setOnCheckedChangeListener(null);
				// An id that is absent from the map reads as unchecked.
				cb.setChecked(Boolean.TRUE.equals(articleIdToCheckedStateMap.get(articleId)));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						articleIdToCheckedStateMap.put(articleId, isChecked);
					}
				});
			}
		}
		// Returning true for every view stops SimpleCursorAdapter from also applying its default
		// binding, including to mapped views that no branch above handles.
		return true;
	}

}
