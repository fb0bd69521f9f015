/*
 * Fragment base that shows up to two DoubleClick banner ads, one at the bottom and one at the top
 * of its layout, each switched on by a boolean in the fragment arguments. onViewCreated reads the
 * two flags and calls createAddViews for each enabled side. That method finds the DfpAdView in the
 * inflated view, makes it visible, attaches a listener and requests an ad. The two ad view fields
 * are shared with onDestroy, which releases whichever views were created.
 */
package com.ixsatra.allafrica.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;
import com.ixsatra.allafrica.android.R;

public class AddFrgamentBase extends BaseFragment{
	
	private DfpAdView mBottomAddView,mTopAddView;
	/**
	 * Argument keys for the two banners; a key that is absent reads as false, so that banner is
	 * not loaded.
	 */
	public static final String ADD_BOTTOM_ENABLED = "ADD_BOTTOM_ENABLED";
	public static final String ADD_TOP_ENABLED = "ADD_TOP_ENABLED";
	private static final int FILL_BOTTOM = 0;
	private static final int FILL_TOP = 1;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every subclass instance needs arguments set, since getArguments() is used without a null
		// check.
		if(getArguments().getBoolean(ADD_BOTTOM_ENABLED)){
			createAddViews(FILL_BOTTOM);
		}if(getArguments().getBoolean(ADD_TOP_ENABLED)){
			createAddViews(FILL_TOP);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		if (mTopAddView != null) 
			mTopAddView.destroy();
		if (mBottomAddView != null)
			mBottomAddView.destroy();
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void createAddViews(int side){ 
		// The ad view of an earlier view of this fragment is released before it is replaced.
		if(side == FILL_BOTTOM){
			if (mBottomAddView != null)
				mBottomAddView.destroy();
			mBottomAddView = (DfpAdView)getView().findViewById(R.id.add_bottom_container);
		}else{
			if (mTopAddView != null)
				mTopAddView.destroy();
			mTopAddView = (DfpAdView)getView().findViewById(R.id.add_top_container);
		}
		
		AdView adView = (side == FILL_BOTTOM?mBottomAddView:mTopAddView);
	// A layout without the matching DfpAdView makes findViewById return null, and that becomes an
	// Error here instead of a later NullPointerException.
	if(adView == null) throw new Error("Plaese check your xml if DfpAdView is set or not");	
		adView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest();
		adView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad arg0) {
				
				
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {
				
				
			}
			
			@Override
			public void onLeaveApplication(Ad arg0) {
				
				
			}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				// A failed load hides the banner so it takes no space, and shows the error code as
				// a toast.
				adView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), arg1.toString(), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {
				
				
			}
		});
		adView.loadAd(adRequest);
	}

}
