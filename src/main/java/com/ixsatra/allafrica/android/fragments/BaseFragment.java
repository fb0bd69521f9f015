package com.ixsatra.allafrica.android.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's fragments, with the network check and notification that BaseActivity has.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * No toast is shown while the fragment is not resumed.
	 */
	protected void showNotification(String msg) {
		if (isResumed()) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return ((info != null) && info.isConnected());
	}
}
