/*
 * Base sliding-menu activity that puts a SectionsFragment in the behind view, sets up the static
 * slidingMenu for subclasses, and runs a repeating offline check. onCreate posts mNetworkRunnable
 * to mNetworkListener, the runnable reposts itself each time it runs, and onDestroy removes it.
 * onResume and onPause flip mIsPaused, and showNotification reads that flag to decide whether a
 * toast may appear.
 */
package com.ixsatra.allafrica.android;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixsatra.allafrica.android.fragments.SectionsFragment;

public class BaseActivity extends SlidingFragmentActivity {

	protected Fragment fragment;
    /**
     * Static, so it holds the menu of whichever activity ran onCreate last; subclasses reach it as
     * HomeActivity.slidingMenu.
     */
    public static SlidingMenu slidingMenu;
    
    private Handler mNetworkListener = new Handler();
    private boolean mIsPaused;
    /**
     * Reposts itself every 60000 ms, so after onCreate the offline check repeats until onDestroy. A
     * toast appears only while the activity is not paused.
     */
    private Runnable mNetworkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isNetworkAvailable()) {
                showNotification("You are running offline");
            }
            mNetworkListener.postDelayed(mNetworkRunnable,
                    60 * 1000);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start checking the network every minute
        mNetworkListener.postDelayed(mNetworkRunnable,
                60 * 1000);

		// set the Behind View
		setBehindContentView(R.layout.sections_screen_frame);
		// On a fresh start the menu fragment is created. After a recreation the fragment manager
		// has already restored it, so it is only looked up, which avoids stacking a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			fragment = new SectionsFragment();
			t.replace(R.id.slide_out_screen_menu_frame, fragment);
			t.commit();
		} else {
			fragment = this.getSupportFragmentManager()
					.findFragmentById(R.id.slide_out_screen_menu_frame);
		}

		// configure the SlidingMenu
		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(.75F);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

    @Override
    protected void onDestroy() {
        // Drops the pending repost so the check loop stops and the handler no longer keeps the
        // runnable queued after the activity is destroyed.
        mNetworkListener.removeCallbacks(mNetworkRunnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }
    
    private void showNotification(String msg) {
    	if (!mIsPaused) {
    	    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	}
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // With no active network the call gives null; a network that exists but is not connected
        // also counts as offline.
        return ((info != null) && info.isConnected());
    }
}
