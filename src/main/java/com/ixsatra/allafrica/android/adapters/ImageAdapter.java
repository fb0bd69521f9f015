/*
 * Feeds a horizontal list of images from a list of URLs. Each row holds one web image view that is
 * reused through a ViewHolder in its tag, and every bind rewrites the URL's width token before
 * loading.
 */
package com.ixsatra.allafrica.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixsatra.allafrica.android.R;

import java.util.ArrayList;

import pl.polidea.webimageview.WebImageView;

public class ImageAdapter extends BaseAdapter {
	
	private Activity act;
	
	private ArrayList<String> imageUrls;
	
	private LayoutInflater inflater;
	
	public ImageAdapter(Activity act,ArrayList<String> imageUrls) {
		this.act = act;
		this.imageUrls = imageUrls;
		inflater = (LayoutInflater) this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids change if the URL list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View rowView = convertView;
		// A recycled view whose tag isn't this ViewHolder is replaced with a fresh inflation, not
		// reused.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			// Inflated with a null parent, so the item layout's root layout parameters are not
			// resolved against the list.
			rowView = inflater.inflate(R.layout.photo_essays_slide_show_horizontal_list_item, null);
			vh = new ViewHolder();
			vh.imageView = (WebImageView) rowView.findViewById(R.id.image);
			rowView.setTag(vh);
		}
		else {
			vh = (ViewHolder) rowView.getTag();
		}
		// The "origWidth" token becomes the configured thumbnail width on every bind.
		vh.imageView.setImageURL(imageUrls.get(position).replace("origWidth", act.getResources().getString(R.string.thumbnailImageWidth)));
		return rowView;
	}
	
	static class ViewHolder {
		WebImageView imageView;
	}  
	

}
