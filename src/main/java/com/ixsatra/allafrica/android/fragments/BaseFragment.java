/*
 * Gives the app's fragments a toast helper that stays silent unless the fragment is resumed, and a
 * connectivity check that delegates to Utilities with the hosting activity as the context.
 */
package com.ixsatra.allafrica.android.fragments;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixsatra.allafrica.android.utils.Utilities;

/**
 * Base of the app's fragments, with the network check and notification that BaseActivity has.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * No toast is shown while the fragment is not resumed.
	 */
	protected void showNotification(String msg) {
		// A resumed fragment is attached, so getActivity() is not null when the toast is built
		// here.
		if (isResumed()) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected boolean isNetworkAvailable() {
		return Utilities.isConnectionAvailable(getActivity());
	}
}
