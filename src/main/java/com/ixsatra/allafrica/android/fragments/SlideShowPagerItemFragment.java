/*
 * Displays one slide: an image loaded from the "url" argument and an optional HTML description
 * from "desc", both inside a ListView whose adapter always reports one row. getView inflates that
 * row, stores its views in fragment fields, and starts the image load. The load callbacks post
 * back to the image view to hide the progress layout and show the image or remove it. onResume
 * reuses the stored description view to apply a changed fontSize preference.
 */
package com.ixsatra.allafrica.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;

import pl.polidea.webimageview.WebImageView;

public class SlideShowPagerItemFragment extends BaseFragment {

	private TextView descTextView;

	/**
	 * Progress layout, shown until the image either loads or fails.
	 */
	private LinearLayout pBar;

	/**
	 * Parsed once in onCreateView; the image callbacks read it when they run, so they use the
	 * latest value.
	 */
	private int fontSize;

	private SharedPreferences sharedPrefs;

	private WebImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView rootView = new ListView(getActivity());
		rootView.setDivider(null);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",
				getActivity().getResources().getString(R.string.defaultFontSizeValue)));
		// Wrapping the single row in a ListView lets a tall image plus description scroll.
		rootView.setAdapter(new SimpleDetailsAdapter());
		return rootView;
	}

	public void onResume() {
		super.onResume();
		// Refresh Font Size if it's been changed in prefs
		if (fontSize != Integer.parseInt(sharedPrefs.getString("fontSize",
				getResources().getString(R.string.defaultFontSizeValue)))) {
			fontSize = Integer.parseInt(sharedPrefs.getString("fontSize",
					getResources().getString(R.string.defaultFontSizeValue)));
			descTextView.setTextSize(fontSize);
			descTextView.invalidate();
		}
	}

	/**
	 * Builds the fragment with its arguments; getView expects the Bundle to carry "url" and
	 * "desc".
	 */
	public static SlideShowPagerItemFragment init(Bundle b) {
		SlideShowPagerItemFragment frag = new SlideShowPagerItemFragment();
		frag.setArguments(b);
		return frag;
	}

	public class SimpleDetailsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when given one; the view fields are re-bound either way.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.slide_show_pager_row, null);
			}
			imageView = (WebImageView) convertView.findViewById(R.id.imageInSlideShowPagerRow);
			descTextView = (TextView) convertView.findViewById(R.id.altTextViewInSlideShow);
			pBar = (LinearLayout) convertView.findViewById(R.id.progressWheelLayoutInSlideShow);

			Bundle b = getArguments();

			final String description = b.getString("desc");
			try {
				final String mediaUrl = b.getString("url");
				imageView.setImageURL(mediaUrl, new WebImageView.WebImageListener() {

					@Override
					public void imageSet(String url) {
						// Listener callbacks hand their view changes to imageView.post, so the
						// changes run on that view's UI thread.
						imageView.post(new Runnable() {
							public void run() {
								imageView.setVisibility(View.VISIBLE);
								pBar.setVisibility(View.GONE);
								// Only a description with visible text is shown: "  " trims to
								// length 0 and is skipped. Html.fromHtml renders any markup in it.
								if (description != null && description.trim().length() >= 1) {
									descTextView.setTextSize(fontSize);
									descTextView.setText(Html.fromHtml(description.trim()));
									descTextView.setVisibility(View.VISIBLE);
								}
							}
						});
					}

					@Override
					public void imageFailed(String url) {
						// On failure both the image and the progress layout are removed, leaving
						// only the description, if there is one.
						imageView.post(new Runnable() {
							public void run() {
								imageView.setVisibility(View.GONE);
								pBar.setVisibility(View.GONE);
								if (description != null && description.trim().length() >= 1) {
									descTextView.setTextSize(fontSize);
									descTextView.setText(Html.fromHtml(description.trim()));
									descTextView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				}, false);
			} catch (Exception e) {
				// Loading the image failed; hide it and show only the description
				e.printStackTrace();
				imageView.setVisibility(View.GONE);
				pBar.setVisibility(View.GONE);
				if (description != null && description.trim().length() >= 1) {
					descTextView.setTextSize(fontSize);
					descTextView.setText(Html.fromHtml(description.trim()));
					descTextView.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}
}
