package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the ads SDK (an ad service, not rebuilt): a view that layouts inflate as the
 * ad slot. It loads no ad; the slot shows as the layout draws it.
 */
public class AdView extends FrameLayout implements Ad {

	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
		mAdListener = null;
	}
}
