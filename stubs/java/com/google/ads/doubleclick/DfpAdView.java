package com.google.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.AdView;

/**
 * Plain stand-in for the ads SDK's DoubleClick view (an ad service, not rebuilt); see AdView.
 */
public class DfpAdView extends AdView {

	public DfpAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
