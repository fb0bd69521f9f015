/*
 * Shows a list of tweets from an in-memory list of TweetsModel objects. Rows reuse a ViewHolder
 * kept in the view tag. Each bind sets the screen name, date and text and starts loading the
 * profile image.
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
import com.ixsatra.allafrica.android.models.TweetsModel;

import java.util.ArrayList;

import pl.polidea.webimageview.WebImageView;

public class TweetsListAdapter extends BaseAdapter {
	
	private Activity act;
	private ArrayList<TweetsModel> tweetsModelsList;
	private LayoutInflater inflater;
	
	public TweetsListAdapter(Activity act,ArrayList<TweetsModel> tweetsModelsList) {
		this.act = act;
		this.tweetsModelsList = tweetsModelsList;
		inflater = (LayoutInflater) this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return tweetsModelsList.size();
	}

	@Override
	public Object getItem(int position) {
		return tweetsModelsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so the id can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View rowView = convertView;
		// A recycled view is reused only if its tag is this adapter's ViewHolder; otherwise a new
		// row is inflated.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			rowView = inflater.inflate(R.layout.tweets_list_row, null);
			vh = new ViewHolder();
			vh.screenNameTextView = (TextView) rowView.findViewById(R.id.screenNameTextViewInTweetsListRow);
			vh.createdDateTextView = (TextView) rowView.findViewById(R.id.createdDateTextViewInTweetsListRow);
			vh.tweetTextView = (TextView) rowView.findViewById(R.id.tweetTextViewInTweetsListRow);
			vh.logoImageView = (WebImageView) rowView.findViewById(R.id.twitterProfileLogoImageView);
			rowView.setTag(vh);
		}
		else {
			vh = (ViewHolder)rowView.getTag();
		}
		TweetsModel tweetsModel = tweetsModelsList.get(position);
		vh.screenNameTextView.setText(tweetsModel.getScreenName());
		vh.createdDateTextView.setText(tweetsModel.getCreatedDate());
		// The tweet is parsed as HTML and then converted back to a String, which decodes entities
		// but drops any styling or links.
		vh.tweetTextView.setText(Html.fromHtml(tweetsModel.getTweet()).toString());
		// The profile image load restarts on every bind, including for recycled rows.
		vh.logoImageView.setImageURL(tweetsModel.getProfileImageUrl());
		return rowView;
	}
	
	static class ViewHolder {
		TextView screenNameTextView;
		TextView createdDateTextView;
		TextView tweetTextView;
		WebImageView logoImageView;
	}

}
