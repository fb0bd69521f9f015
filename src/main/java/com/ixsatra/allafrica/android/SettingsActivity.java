/*
 * Preference screen built from R.xml.settings. Its list gets the app background colour and a
 * transparent cache colour hint so that background stays visible while the list scrolls. Like
 * HelpActivity, the action bar shows only the custom logo view with home, logo and up turned off.
 * A Flurry session is open from onStart to onStop.
 */
package com.ixsatra.allafrica.android;

import android.graphics.Color;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends SherlockPreferenceActivity {
	
	private ActionBar actionBar;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the deprecated activity-level preference call, hence the suppression on onCreate.
		addPreferencesFromResource(R.xml.settings);
		getListView().setBackgroundColor(getResources().getColor(R.color.app_bg_color));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		setActionBar();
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
