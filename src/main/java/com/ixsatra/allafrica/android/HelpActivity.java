/*
 * Help screen that shows the help layout under an action bar with only the custom logo view, and
 * with the title, home icon, logo and up navigation all turned off. Any click sent to onClick
 * finishes the activity. onStart and onStop open and close a Flurry session around the time the
 * screen is started.
 */
package com.ixsatra.allafrica.android;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

public class HelpActivity extends SherlockActivity implements View.OnClickListener {

	private ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setActionBar();
	}

	@Override
	public void onClick(View v) {
		// The clicked view is ignored, so every view wired to this listener closes the screen.
		finish();
	}
	
	private void setActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_logo_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setLogo(R.drawable.slide_out_menu_icon);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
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
}
