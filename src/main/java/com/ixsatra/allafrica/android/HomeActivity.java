/*
 * Main screen. While it is created, a loader stays up as content syncs on a background thread.
 * Then, on the UI thread, the action bar is set and the home section opens in the content frame.
 * Section picks replace the content with a SubsectionFragment or a NewsListFragment after the back
 * stack is cleared. Child fragments report attach and detach through callbacks that set flags or
 * the sliding-menu touch mode. A Flurry session spans onStart to onStop.
 */
package com.ixsatra.allafrica.android;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zensadex.api.SyncDownloader;
import com.ixsatra.allafrica.android.fragments.DetailedNewsArticleFragment;
import com.ixsatra.allafrica.android.fragments.NewsListFragment;
import com.ixsatra.allafrica.android.fragments.PhotoEssaysSlideShowFragment;
import com.ixsatra.allafrica.android.fragments.RelatedArticleFragment;
import com.ixsatra.allafrica.android.fragments.SectionsFragment;
import com.ixsatra.allafrica.android.fragments.TweetsFragment;
import com.ixsatra.allafrica.android.fragments.VideoGalleryFragment;
import com.ixsatra.allafrica.android.subsectionlist.SubsectionFragment;

public class HomeActivity extends BaseActivity implements SectionsFragment.OnSectionSelectedListener,
		TweetsFragment.OnTweetsSelectedListener, VideoGalleryFragment.OnVideosSelectedListener,
        NewsListFragment.OnSavedArticlesSelected, DetailedNewsArticleFragment.OnDetailedArticleSelectedListener,
		PhotoEssaysSlideShowFragment.OnPhotoEssaysSlideShowSelectedListener,
		RelatedArticleFragment.OnRelatedArticleSelectedListener {

	private boolean videosAttached;
	private boolean savedArticlesAttached;
	/**
	 * True while the tweets fragment is attached, and in that time the home button does not toggle
	 * the sliding menu.
	 */
	private boolean tweetsAttached;
	private FrameLayout contentFrameLayout;
	private Fragment fragment;
	private LinearLayout loader;
	/**
	 * Both flags go into each section fragment's arguments as ADD_TOP_ENABLED and
	 * ADD_BOTTOM_ENABLED.
	 */
	public static final boolean ADD_ENABLED_TOP = true;
	public static final boolean ADD_ENABLED_BOTTOM = true;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Enabling Crittercism
		Crittercism.init(getApplicationContext(),
				getString(R.string.crittercismAppId));
		
		// Setting content view
		setContentView(R.layout.home_screen);

		// Getting loader layout
		loader = (LinearLayout) findViewById(R.id.loaderLayoutInHomeScreen);

		// Getting main dash board layout
		contentFrameLayout = (FrameLayout) findViewById(R.id.home_screen_content_frame_layout);

		// The loader is hidden, and the content frame made visible, only when this sync has
		// finished.
		doSyncMobsite();
	}

	private void doSyncMobsite() {
		// Runs off the UI thread so the network sync does not block it. Every view change is
		// posted back through runOnUiThread, since Android views may only be touched on the UI
		// thread.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				SyncDownloader downloader = new SyncDownloader(
						getApplicationContext(), null);
				// The mobsite sync and then the home page sync run in order on this thread, the
				// second through a client for the authority in R.string.provider, before the UI
				// step is posted.
				downloader.syncMobsite();
				ContentProviderClient client = HomeActivity.this
						.getContentResolver().acquireContentProviderClient(
								getResources().getString(R.string.provider));
				downloader.syncHomePage(client);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setActionBar();
						// Passing true marks the first launch, so no back-stack entry is added and
						// an empty back stack is not popped.
						launchInitialSection(true);
						// Setting loader / progressbar visibility to gone
						loader.setVisibility(View.GONE);
						// Setting content frame layout visibility to visible
						contentFrameLayout.setVisibility(View.VISIBLE);
					}

				});
			}
		});
		th.start();
	}

	/**
	 * Reads the home section id and name from resources. It opens a SubsectionFragment when
	 * SectionsFragment reports subsections for that id, and a NewsListFragment otherwise.
	 */
	private void launchInitialSection(boolean isItFirstFragmentToBeAttached) {
		int homeSectionId = getResources().getInteger(R.integer.homeSectionId);
		String homeSectionName = getResources().getString(
				R.string.homeSectionName);
		if (SectionsFragment.hasSubSections(this, homeSectionId)) {
			onSectionSelected(homeSectionName, homeSectionId, true, isItFirstFragmentToBeAttached);
		} else {
			onSectionSelected(homeSectionName, homeSectionId, false, isItFirstFragmentToBeAttached);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The app icon toggles the sliding menu except while tweets are attached; the event still
		// goes on to super in every case.
		case android.R.id.home:
			if (!tweetsAttached) {
				toggle();
			}
			break;
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onVideosAttached() {
		videosAttached = true;
	}

	@Override
	public void onVideosDettached() {
		videosAttached = false;
		// Puts the action bar back into the home setup from setActionBar.
		setActionBar();
		if (savedArticlesAttached) {

		}
	}

	@Override
	public void onTweetsAttached() {
		tweetsAttached = true;
	}

	/**
	 * Shows the bar with the custom logo view and the menu icon as its logo. The home button is
	 * enabled so taps reach onOptionsItemSelected as android.R.id.home.
	 */
	private void setActionBar() {
		actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_logo_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setLogo(R.drawable.slide_out_menu_icon);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void onTweetsDettached() {
		tweetsAttached = false;
		setActionBar();
		if (savedArticlesAttached) {

		} else if (videosAttached) {

		}
	}

	@Override
	public void onPhotoEssaysSlideShowAttached() {
		// Turns off swipe-opening of the menu above the content so the slide show keeps its
		// swipes; the detach callback restores fullscreen touch.
		HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	@Override
	public void onPhotoEssaysSlideShowDettached() {
		HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void onSavedArticlesAttached() {
		savedArticlesAttached = true;
	}

	@Override
	public void onSavedArticlesDettached() {
		savedArticlesAttached = false;
	}

	@Override
	public void onSectionSelected(String selectedSectionName, int selectedSectionId, boolean hasSubSections, boolean isItFirstLaunch) {
		// The arguments carry the section id and name plus the two ADD flags, and the name is also
		// used as the fragment tag.
		Bundle b = new Bundle();
		b.putInt("selectedSectionId", selectedSectionId);
		b.putString("selectedSectionName", selectedSectionName);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Pops the entire back stack first, so each selection starts from the root. A non-first
		// selection then adds exactly one entry. The first launch can come after the activity saved
		// its state, when a pop throws, so it pops only a stack that holds something.
		if (!isItFirstLaunch || fm.getBackStackEntryCount() > 0)
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (hasSubSections) {
			fragment = new SubsectionFragment();
			if (!isItFirstLaunch) {
				ft.addToBackStack(null);
			}
		} else {
			fragment = new NewsListFragment();
			if (!isItFirstLaunch) {
				ft.addToBackStack(null);
			}
		}

		b.putBoolean("ADD_BOTTOM_ENABLED", ADD_ENABLED_BOTTOM);
		b.putBoolean("ADD_TOP_ENABLED", ADD_ENABLED_TOP);
		fragment.setArguments(b);
		// The sync can end after the activity saved its state; the section is committed all the
		// same, so it shows when the activity comes back. Any exception is only printed, and the
		// sliding menu is left as it was.
		try {
			ft.replace(R.id.home_screen_content_frame_layout, fragment, selectedSectionName).commitAllowingStateLoss();
			// Shows the content above the menu so the new section is visible after a pick made
			// from the open menu.
			getSlidingMenu().showContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetailedArticleAttached() {
	}

	@Override
	public void onDetailedArticleDettached() {

	}

	@Override
	public void onRelatedArticleAttached() {
	}

	@Override
	public void onRelatedArticleDettached() {
		// Restores fullscreen menu swipes when the related article detaches;
		// onRelatedArticleAttached changes nothing.
		HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurryAppKey));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Handy method to show some messages in application
	 * @param msg String custom text that you want to print in toast
	 */
	@SuppressWarnings("unused")
	private void showToast(final String msg) {
		// Posts to the UI thread, so it may be called from the sync thread as well.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(HomeActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
