/*
 * Lists video entries from an in-memory list of VideoGalleryModel objects. Rows keep their views
 * in a tag-held ViewHolder. Each bind writes the description and title, three labelled fields and
 * a thumbnail URL.
 */
package com.ixsatra.allafrica.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.models.VideoGalleryModel;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.util.ArrayList;

import pl.polidea.webimageview.WebImageView;

public class VideosListAdapter extends BaseAdapter {
	
	/**
	 * Read by position on each getView call, so changing the list requires notifying the adapter.
	 */
	private ArrayList<VideoGalleryModel> modelsList;
	private LayoutInflater inflater;
	
	public VideosListAdapter(Activity act,ArrayList<VideoGalleryModel> modelsList) {
		this.modelsList = modelsList;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return modelsList.size();
	}

	@Override
	public Object getItem(int position) {
		return modelsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All items share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View rowView = convertView;
		// Only a recycled view tagged with this ViewHolder is reused; anything else triggers a
		// fresh inflation with no parent.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			rowView = inflater.inflate(R.layout.videos_list_row, null);
			vh = new ViewHolder();
			vh.thumbnailImageView = (WebImageView) rowView.findViewById(R.id.videoThumbnailImageView);
			vh.authorTextView = (TextView) rowView.findViewById(R.id.authorTextViewInVideosListRow);
			vh.titleTextView = (TextView) rowView.findViewById(R.id.titleTextViewInListRowVideoScreen);
			vh.publisherTextView = (TextView) rowView.findViewById(R.id.publisherTextViewInVideosListRow);
			vh.publishedOnTextView = (TextView) rowView.findViewById(R.id.publishedOnTextViewInVideosListRow);
			vh.descTextView = (TextView) rowView.findViewById(R.id.descTextViewInVideosListRow);
			rowView.setTag(vh);
		}
		else {
			vh = (ViewHolder)rowView.getTag();
		}
		VideoGalleryModel model = modelsList.get(position);
		vh.descTextView.setText(model.getDescription());
		// Each label is rendered bold and black by an HTML fragment, and the raw model value is
		// appended after it. That value is also parsed as HTML.
		vh.authorTextView.setText(Html.fromHtml("<font color = 'BLACK'><b>Author: </font></b>" + model.getAuthor()));
		// The publish date goes through Utilities.parseDate before display.
		vh.publishedOnTextView.setText(Html.fromHtml("<font color = 'BLACK'><b>Published on: </font></b>" + Utilities.parseDate(model.getPublishedOn())));
		vh.publisherTextView.setText(Html.fromHtml("<font color = 'BLACK'><b>Publisher: </font></b>" + model.getPublisher()));
		vh.titleTextView.setText(model.getTitle());
		// The thumbnail URL is loaded as given, without the width-token replacement used for
		// article images.
		vh.thumbnailImageView.setImageURL(model.getThumbnail());
		return rowView;
	}
	
	static class ViewHolder {
		TextView descTextView;
		TextView authorTextView;
		TextView publishedOnTextView;
		TextView publisherTextView;
		TextView titleTextView;
		WebImageView thumbnailImageView;
	}

}
