/*
 * Shows a paged list of videos from a YouTube channel feed and plays a tapped video in the YouTube
 * standalone player. The first page is fetched when the view is created and each later page when
 * the list comes to rest with its last row visible; both go through GetVideoDetailsTask, which
 * downloads and parses the JSON off the UI thread and then appends the items to the shared
 * videosGalleryResponseList. startIndex moves forward one page after each successful load, and
 * isMaxResultsFound stops further loads once a load-more request finds no items. Refresh clears
 * the list and starts again from index 1. The list, paging position and end flag survive
 * recreation through the saved bundle.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.adapters.VideosListAdapter;
import com.ixsatra.allafrica.android.models.VideoGalleryModel;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is also its own scroll listener: onScroll records the visible window and
 * onScrollStateChanged uses that record to decide when to fetch the next page.
 */
public class VideoGalleryFragment extends BaseFragment implements AbsListView.OnScrollListener {

	/**
	 * Request code that onActivityResult uses to recognise the result of a player launch; the next
	 * constant is handed to the service-missing error dialog.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;
	private static final int REQ_RESOLVE_SERVICE_MISSING = 2;
	private String youTubeChannelUrl;
	private ListView listView;
	private LinearLayout progressLayout;
	private GetVideoDetailsTask getVideoDetailsTask;
	/**
	 * 1-based feed position of the next page to request; with 15 per page it goes 1, 16, 31 after
	 * each successful load.
	 */
	private int startIndex = 1;
	/**
	 * Single list owned by the fragment; every adapter created here wraps this same instance, so
	 * appends and Refresh's clear() show up after notifyDataSetChanged.
	 */
	private ArrayList<VideoGalleryModel> videosGalleryResponseList = new ArrayList<VideoGalleryModel>();
	private VideosListAdapter adapter;
	/**
	 * Snapshot of the last onScroll call, read by scrollIsCompleted.
	 */
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentScrollState;
	private LinearLayout loadMorelayout;
	private int totalItemCount;
	private OnVideosSelectedListener videosSelectedListener;
	/**
	 * First visible row, saved in the bundle and restored with setSelectionFromTop.
	 */
	private int currentItemFromTop;
	/**
	 * True from a Refresh tap until its task finishes or onStop cancels it; while true the
	 * action-bar refresh item shows a progress bar.
	 */
	private boolean isRefreshing;
	private Menu optionsMenu;
	/**
	 * Page size, used both as the max-results query value and as the step added to startIndex.
	 */
	private static final int maxResultsPerPage = 15;
	/**
	 * Once set, scrolling no longer starts fetches; only Refresh clears it.
	 */
	private boolean isMaxResultsFound;
	/**
	 * Sentinel returned by getVideoGalleryList when the feed has no "items"; the task recognises
	 * it with equals.
	 */
	private static final String NO_MORE_VIDEOS = "NO MORE VIDEOS TO FETCH";

	/**
	 * The hosting activity must implement this; it is told when the fragment attaches and when it
	 * detaches.
	 */
	public interface OnVideosSelectedListener {
		void onVideosAttached();

		void onVideosDettached();
	}

	@Override
	public void onDetach() {
		videosSelectedListener.onVideosDettached();
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, and the error is rethrown
			// with a message naming the requirement.
			videosSelectedListener = (OnVideosSelectedListener) activity;
			videosSelectedListener.onVideosAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideosSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Forces the overflow menu to be shown even on devices with a hardware menu key
			ViewConfiguration config = ViewConfiguration.get(getActivity());

			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View videosView = inflater.inflate(R.layout.videos_frag, null);

		listView = (ListView) videosView.findViewById(R.id.listViewInVideosScreen);
		listView.setOnScrollListener(this);

		progressLayout = (LinearLayout) videosView.findViewById(R.id.progressBarLayoutInVideosScreen);
		loadMorelayout = (LinearLayout) videosView.findViewById(R.id.loadingMoreVideosLayout);

		// Paging parameters are appended with "&", so the resource URL already carries a query
		// string.
		youTubeChannelUrl = getResources().getString(R.string.youTubeChannelLink);
		// On recreation, the list, paging position and end-of-list flag come from the bundle and
		// nothing is fetched again, unless the list was saved empty while its first page loaded.
		if (savedInstanceState == null || ((ArrayList<?>) savedInstanceState.getSerializable("videosResponseList")).isEmpty()) {
			if (Utilities.isConnectionAvailable(getActivity())) {
				getVideoDetailsTask = new GetVideoDetailsTask();
				// Three params (URL, spinner, list) and no footer mark a full load, so
				// onPostExecute builds a new adapter. For example, the first request ends in
				// "&start-index=1&max-results=15".
				getVideoDetailsTask.execute(youTubeChannelUrl + "&start-index=" + startIndex + "&max-results=" + maxResultsPerPage, progressLayout, listView);
			} else {
				// With no network the list stays empty; a scroll cannot trigger a load with no
				// visible rows, so Refresh is the way to retry.
				progressLayout.setVisibility(View.GONE);
				showToast(getResources().getString(R.string.noConnectionFound));
			}
		} else {

			// The restored list gets a fresh adapter; the paging state comes back so the next
			// scroll load continues from where it stopped.
			videosGalleryResponseList = (ArrayList<VideoGalleryModel>) savedInstanceState.getSerializable("videosResponseList");
			adapter = new VideosListAdapter(getActivity(), videosGalleryResponseList);
			listView.setAdapter(adapter);
			startIndex = savedInstanceState.getInt("startIndex");
			currentItemFromTop = savedInstanceState.getInt("currentItemFromTop");
			isMaxResultsFound=savedInstanceState.getBoolean("isMaxResultsFound");
			listView.setSelectionFromTop(currentItemFromTop, 0);
			listView.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
		}

		return videosView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		currentFirstVisibleItem = firstVisibleItem;
		currentVisibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Only a state change triggers the bottom check, so a load starts when scrolling settles,
		// not on every scroll frame.
		currentScrollState = scrollState;

		scrollIsCompleted(totalItemCount);
		currentItemFromTop = listView.getFirstVisiblePosition();

	}

	/**
	 * Fetches the next page when the list is idle and its last row is visible. Example: first
	 * visible 10, 5 visible, total 15 gives 10 + 5 = 15, so the request uses the current
	 * startIndex, say 16.
	 */
	private void scrollIsCompleted(int totalItemCount) {

		if ((currentVisibleItemCount > 0) && (currentScrollState == SCROLL_STATE_IDLE) && (totalItemCount == (currentFirstVisibleItem + currentVisibleItemCount))) {

			// At most one fetch runs at a time, and none after the end of the feed.
			if ((getVideoDetailsTask == null || getVideoDetailsTask.getStatus() != AsyncTask.Status.RUNNING) && !isMaxResultsFound) {
				if (Utilities.isConnectionAvailable(getActivity())) {
					if (loadMorelayout != null) {
						loadMorelayout.setVisibility(View.VISIBLE);
					}
					getVideoDetailsTask = new GetVideoDetailsTask();
					// The fourth param, the load-more footer, marks this as a page load, so
					// onPostExecute appends through the existing adapter.
					getVideoDetailsTask.execute(youTubeChannelUrl + "&start-index=" + startIndex + "&max-results=" + maxResultsPerPage, progressLayout, listView, loadMorelayout);
				} else {
					showToast(getResources().getString(R.string.noConnectionFound));
				}
			}
		}
	}

	/**
	 * Posts to the UI thread, so the background task and the token thread can call it; nothing is
	 * shown once the fragment is detached.
	 */
	private void showToast(final String toastMessage) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// onCancelled hides whichever spinner is showing so a later scroll can start a new fetch. A
		// cancelled refresh ends here, so Refresh works again.
		if (getVideoDetailsTask != null && getVideoDetailsTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(true) also interrupts the worker; onCancelled then runs instead of
			// onPostExecute.
			getVideoDetailsTask.cancel(true);
			if (isRefreshing) {
				isRefreshing = false;
				setRefreshActionMenuItemState(false);
			}
		}
	}

	/**
	 * Params are URL, spinner, list and an optional footer. The result is the parsed page, null on
	 * failure or end of feed, or "Cancelled".
	 */
	private class GetVideoDetailsTask extends AsyncTask<Object, Object, Object> {

		private String url;
		private ListView listView;
		private LinearLayout progressLayout;
		/**
		 * First visible row when the task started, used to put the list back after the data
		 * changes.
		 */
		private int currentScrollPosition;
		private LinearLayout loadMoreLayoutt;

		/**
		 * Clears the outer task reference only when it hides a visible spinner or footer, which
		 * lets scrollIsCompleted start a new fetch.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressLayout != null) {
				if (progressLayout.getVisibility() == View.VISIBLE) {
					progressLayout.setVisibility(View.GONE);
					getVideoDetailsTask = null;
				}
			}

			if (loadMoreLayoutt != null) {
				if (loadMoreLayoutt.getVisibility() == View.VISIBLE) {
					loadMoreLayoutt.setVisibility(View.GONE);
					getVideoDetailsTask = null;
				}
			}

		}

		@Override
		protected Object doInBackground(Object... params) {

			// Views are taken from params here, so they are set before onPostExecute or
			// onCancelled reads them.
			url = params[0].toString();
			listView = (ListView) params[2];
			progressLayout = (LinearLayout) params[1];
			if (params.length == 4)
				loadMoreLayoutt = (LinearLayout) params[3];

			currentScrollPosition = listView.getFirstVisiblePosition();
			ArrayList<VideoGalleryModel> videosList = null;

			try {
				// Passes the outer task reference to the download helper along with the URL.
				Object parsedResponse = getVideoGalleryList(url, getVideoDetailsTask);
				// At the end of the feed videosList stays null, so the list is unchanged. The end
				// flag is set only when the footer was showing, which is the case for a page load.
				if ((parsedResponse instanceof String) && (parsedResponse.toString().equals(NO_MORE_VIDEOS))) {
					if (loadMoreLayoutt != null) {
						if (loadMoreLayoutt.getVisibility() == View.VISIBLE) {
							// The visibility change is posted so it runs on the view's UI thread.
							loadMoreLayoutt.post(new Runnable() {

								@Override
								public void run() {
									loadMoreLayoutt.setVisibility(View.GONE);
								}
							});
							
							isMaxResultsFound = true;
						}
					}
				} else {
					videosList = (ArrayList<VideoGalleryModel>) parsedResponse;
				}
				// A cancelled task's result goes to onCancelled, not onPostExecute.
				if (isCancelled())
					return "Cancelled";
			} catch (UnknownHostException uhe) {				
				// Every failure path falls through with videosList still null, so onPostExecute
				// leaves the list and startIndex unchanged.
				showToast("Connection error.\nPlease check your internet connection");
				if (isCancelled())
					return null;
				uhe.printStackTrace();
			} catch (ConnectTimeoutException ce) {				
				showToast("Connection Timed out\nPlease try again later");
				if (isCancelled())
					return null;
				ce.printStackTrace();
			} catch (InterruptedException ie) {
				if (isCancelled())
					return null;
				ie.printStackTrace();
			} catch (Exception e) {
				if (isCancelled())
					return null;
				e.printStackTrace();
			} finally {
				// Hides the first-load spinner whether the fetch succeeded or failed.
				if (progressLayout.getVisibility() == View.VISIBLE) {
					progressLayout.post(new Runnable() {

						@Override
						public void run() {
							progressLayout.setVisibility(View.GONE);
						}
					});

				}
			}
			return videosList;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);
			// A failed page hides its load-more footer too.
			if (loadMoreLayoutt != null) {
				loadMoreLayoutt.setVisibility(View.GONE);
			}
			// Ends the refresh indicator whatever the outcome, so Refresh can be used again.
			if (isRefreshing) {
				isRefreshing = false;
				setRefreshActionMenuItemState(false);

			}

			if (result != null) {
				if (result instanceof ArrayList) {
					// Advanced only after a successful page, so a failed page is requested again
					// on the next scroll. This includes an empty items array.
					startIndex += maxResultsPerPage;
					ArrayList<VideoGalleryModel> response = (ArrayList<VideoGalleryModel>) result;
					for (int i = 0; i < response.size(); i++) {
						videosGalleryResponseList.add(response.get(i));
					}

					listView.setVisibility(View.VISIBLE);
					// A page load with an existing adapter only notifies it. A first load or a
					// refresh builds a new adapter over the same list.
					if (loadMoreLayoutt != null && adapter != null) {
						adapter.notifyDataSetChanged();
						loadMoreLayoutt.setVisibility(View.GONE);
					} else {
						adapter = new VideosListAdapter(getActivity(), videosGalleryResponseList);
						listView.setAdapter(adapter);
					}

					// Puts the list one row below where it was when the task started, for example
					// row 10 becomes 11; row 0 is left alone.
					if (currentScrollPosition != 0)
						listView.setSelectionFromTop(currentScrollPosition + 1, 0);
					// Set again after each successful load; the clicked model is read from the
					// list's own adapter.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							VideoGalleryModel selectedItemModel = (VideoGalleryModel) arg0.getAdapter().getItem(position);
							String videoId = selectedItemModel.getVideoId();
							// Start time 0 ms, autoplay off, lightbox off. A null intent does
							// nothing.
							Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getResources().getString(R.string.developerKey), videoId, 0, false, false);
							if (intent != null) {
								// If no installed activity can handle the intent, the
								// service-missing dialog is shown instead.
								if (canResolveIntent(intent)) {
									startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
								} else {
									YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(getActivity(), REQ_RESOLVE_SERVICE_MISSING).show();
								}
							}

						}
					});

				}
			}
		}
	}

	/**
	 * Reads data.items from the feed JSON into models; no "items" key returns NO_MORE_VIDEOS. A
	 * missing field throws, and the task treats that as a failed page with no partial list.
	 */
	private Object getVideoGalleryList(String url, AsyncTask<Object, Object, Object> getVideoDetailsTask) throws Exception {
		String responseString = Utilities.getDataFromWeb(url, getVideoDetailsTask);

		JSONObject feedObject = new JSONObject(responseString);

		JSONObject dataObject = feedObject.getJSONObject("data");

		if (!dataObject.has("items")) {
			return NO_MORE_VIDEOS;
		}

		JSONArray itemsJsonArray = dataObject.getJSONArray("items");

		ArrayList<VideoGalleryModel> response = new ArrayList<VideoGalleryModel>();
		for (int i = 0; i < itemsJsonArray.length(); i++) {
			VideoGalleryModel model = new VideoGalleryModel();
			JSONObject singleVideoJsonObject = itemsJsonArray.getJSONObject(i);
			model.setTitle(singleVideoJsonObject.getString("title"));
			model.setPublishedOn(singleVideoJsonObject.getString("uploaded"));
			model.setPublisher(singleVideoJsonObject.getString("uploader"));
			model.setDescription(singleVideoJsonObject.getString("description"));
			// The thumbnail URL comes from the nested thumbnail object's sqDefault field.
			model.setThumbnail(singleVideoJsonObject.getJSONObject("thumbnail").getString("sqDefault"));
			// Author and publisher are both filled from "uploader".
			model.setAuthor(singleVideoJsonObject.getString("uploader"));
			model.setVideoId(singleVideoJsonObject.getString("id"));
			response.add(model);
		}
		return response;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionMenuItemState can find the refresh item later.
		this.optionsMenu = menu;
		inflater.inflate(R.menu.news_list_screen_menu, menu);
		// The menu resource is shared, so items that do not apply to this screen are removed.
		menu.removeItem(R.id.videos);
		menu.removeItem(R.id.savedArticles);
		menu.removeItem(R.id.settings);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four keys are what onCreateView reads back on recreation.
		outState.putSerializable("videosResponseList", videosGalleryResponseList);
		outState.putInt("currentItemFromTop", currentItemFromTop);
		outState.putInt("startIndex", startIndex);
		outState.putBoolean("isMaxResultsFound", isMaxResultsFound);
	}

	/**
	 * True when at least one installed activity matches the intent.
	 */
	private boolean canResolveIntent(Intent intent) {
		List<ResolveInfo> resolveInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		return resolveInfo != null && !resolveInfo.isEmpty();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a failed player launch is handled; the reason is read from the returned data.
		if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != Activity.RESULT_OK) {
			YouTubeInitializationResult errorReason = YouTubeStandalonePlayer.getReturnedInitializationResult(data);
			// A recoverable error gets the library's dialog; any other is shown as a formatted
			// toast.
			if (errorReason.isUserRecoverableError()) {
				errorReason.getErrorDialog(getActivity(), 0).show();
			} else {
				String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
				showToast(errorMessage);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.refresh:
			// Refresh is ignored while a refresh, the first load or a page load is in progress.
			if (!isRefreshing && progressLayout.getVisibility() == View.GONE
					&& (getVideoDetailsTask == null || getVideoDetailsTask.getStatus() != AsyncTask.Status.RUNNING)) {
				if (Utilities.isConnectionAvailable(getActivity())) {
					isRefreshing = true;
					setRefreshActionMenuItemState(true);
					// Cleared in place, so any adapter already wrapping this list shows it empty
					// at once.
					videosGalleryResponseList.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Paging and end-of-feed state reset so the refresh loads the first page
					// again.
					startIndex = 1;
					currentItemFromTop = 0;
					isMaxResultsFound=false;
					getVideoDetailsTask = new GetVideoDetailsTask();
					// No footer param, so onPostExecute builds a new adapter and the refresh
					// spinner ends there.
					getVideoDetailsTask.execute(youTubeChannelUrl + "&start-index=" + startIndex + "&max-results=" + maxResultsPerPage, progressLayout, listView);
				} else {
					progressLayout.setVisibility(View.GONE);
					showToast(getResources().getString(R.string.noConnectionFound));
					isRefreshing = false;
					setRefreshActionMenuItemState(false);
				}
			}
			break;
		case R.id.tweets:
			showTweets();
			break;
		}

		return false;
	}

	/**
	 * Swaps the refresh item's action view for a progress bar while refreshing and removes it
	 * afterwards; does nothing before the menu exists.
	 */
	public void setRefreshActionMenuItemState(boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem.setActionView(R.layout.progressbar_layout_in_actionbar);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Uses the bearer token cached in "twitter_prefs" if one exists. Otherwise it fetches one on a
	 * new thread, stores it with commit and opens the tweets screen from that thread.
	 */
	private void showTweets() {
		final SharedPreferences prefs = getActivity().getSharedPreferences("twitter_prefs", Context.MODE_PRIVATE);
		String bearerKey = prefs.getString("bearerKey", null);
		if (bearerKey == null) {
			if (Utilities.isConnectionAvailable(getActivity())) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String token = Utilities.getBearerToken(getResources().getString(R.string.twitterApiUrl), getResources().getString(R.string.twitterConsumerKey),
									getResources().getString(R.string.twitterConsumerSecret));
							if (token != null) {
								prefs.edit().putString("bearerKey", token).commit();
								launchTwitterFragment(token);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure is shown as a toast holding the exception text.
							showToast("" + e);
						}
					}
				}).start();
			} else {
				showToast(getResources().getString(R.string.noConnectionFound));
			}
		} else {
			launchTwitterFragment(bearerKey);
		}
	}

	/**
	 * Hands the token to the new fragment through its arguments under "bearerKey".
	 */
	private void launchTwitterFragment(String bearerKey) {
		TweetsFragment frag = new TweetsFragment();
		Bundle b = new Bundle();
		b.putString("bearerKey", bearerKey);
		frag.setArguments(b);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Added on top of the current content, which it hides, and put on the back stack, so Back
		// returns to the videos.
		ft.addToBackStack(null);
		ft.hide(this).add(R.id.home_screen_content_frame_layout, frag).commit();
	}

}
