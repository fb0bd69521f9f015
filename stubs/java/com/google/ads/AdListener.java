package com.google.ads;

/**
 * Plain stand-in for the ads SDK (an ad service, not rebuilt). The stand-in views load no ad, so
 * no callback is ever made.
 */
public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
