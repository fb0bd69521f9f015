/*
 * Shows a Twitter user timeline as a paged ListView, fetching one page at a time over HTTP with a
 * bearer key. onCreateView either restores the saved list or starts a GetTweetsTask for page 1.
 * Scrolling to the end of the list while idle starts the next page, and the Refresh menu item
 * clears everything and starts again from page 1. Each task fetches a page through getTweets and
 * doHttpGetRequest, then appends the result on the UI thread to the shared tweetsResponseList that
 * the adapter shows. currentPageNo goes up before each request and back down when a page fails or
 * comes back empty. The host activity must implement OnTweetsSelectedListener.
 */
package com.ixsatra.allafrica.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.adapters.TweetsListAdapter;
import com.ixsatra.allafrica.android.models.TweetsModel;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class TweetsFragment extends BaseFragment implements OnScrollListener {

	private static final String TWITTER_SCREEN_NAME = "SampleNewsDesk";

	/**
	 * Marker that getTweets returns for an empty JSON array; doInBackground compares against it to
	 * stop paging.
	 */
	private static final String NO_MORE_TWEETS = "NO MORE TWEETS TO FETCH";

	/**
	 * Base URL ending in "&page=", with the page number appended for each request, so page 3 ends
	 * in "&page=3".
	 */
	private String tweetsUrl;

	/**
	 * Shared list: the adapter displays it, tasks append to it, refresh clears it and
	 * onSaveInstanceState stores it.
	 */
	private ArrayList<TweetsModel> tweetsResponseList = new ArrayList<TweetsModel>();
	
	private ListView listView;

	private TweetsListAdapter adapter;
	
	private LinearLayout progressLayout,loadMorelayout;
	
	/**
	 * currentPageNo is the last page requested, 0 before any request; the other fields keep the
	 * latest scroll values for scrollIsCompleted.
	 */
	private int currentFirstVisibleItem,currentVisibleItemCount,currentScrollState,currentPageNo,totalItemCount,currentItemFromTop;

	private GetTweetsTask getTweetsTask;
	
	private String bearerKey;
	
	/**
	 * isMaxResultsFound stops further load-more requests after an empty page; isRefreshing blocks
	 * a second refresh until the task finishes.
	 */
	private boolean isMaxResultsFound,isRefreshing;
	
	private OnTweetsSelectedListener tweetsSelectedListener;
	
	private Menu optionsMenu;

	/**
	 * Contract for the host activity; onAttach rethrows ClassCastException if the activity does
	 * not implement it.
	 */
	public interface OnTweetsSelectedListener{
		
		public void onTweetsAttached();
		
		public void onTweetsDettached();
		
	}
	
	@Override
	public void onDetach() {
		
		tweetsSelectedListener.onTweetsDettached();
		
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The cast fails for hosts that do not implement the interface, and the rethrown
			// exception names that activity.
			tweetsSelectedListener = (OnTweetsSelectedListener)activity;
			tweetsSelectedListener.onTweetsAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnTweetsSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Forces the overflow menu to be shown even on devices with a hardware menu key
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			// getDeclaredField throws NoSuchFieldException rather than returning null, so the
			// empty catch below is what handles a missing field.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
		
		// Without this, onCreateOptionsMenu is never called and optionsMenu stays null, which
		// makes setRefreshActionMenuItemState do nothing.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.tweets_frag, null);
		
		listView = (ListView)view.findViewById(R.id.listViewInTweetsScreen);
		listView.setOnScrollListener(this);
		
		// The arguments bundle must carry "bearerKey"; doHttpGetRequest sends it as the Bearer
		// token.
		bearerKey = getArguments().getString("bearerKey");
		tweetsUrl = getResources().getString(R.string.twitterApiUrl) + "1.1/statuses/user_timeline.json?screen_name=" + TWITTER_SCREEN_NAME + "&page=";
		
		setActionBar();
		
		loadMorelayout = (LinearLayout)view.findViewById(R.id.loadingMoreTweetsLayout);
		progressLayout = (LinearLayout)view.findViewById(R.id.progressBarLayoutInTweetsScreen);
		
		// A list saved while its first page was still loading comes back empty and is fetched anew.
		if(savedInstanceState == null || ((ArrayList<?>)savedInstanceState.getSerializable("tweetsResponseList")).isEmpty()){
			if(Utilities.isConnectionAvailable(getActivity())){
				getTweetsTask = new GetTweetsTask();
				// The pre-increment makes the first request page 1. Only three parameters are
				// passed, so the task gets no load-more row.
				getTweetsTask.execute(tweetsUrl+(++currentPageNo),progressLayout,listView);
			}else{
				progressLayout.setVisibility(View.GONE);
				showToast(getResources().getString(R.string.noConnectionFound));
			}
		}else{
			
			tweetsResponseList = (ArrayList<TweetsModel>)savedInstanceState.getSerializable("tweetsResponseList");
			adapter = new TweetsListAdapter(getActivity(), tweetsResponseList);
			listView.setAdapter(adapter);
			// Restoring the page number and the end flag lets the next scroll continue from the
			// saved page.
			currentPageNo = savedInstanceState.getInt("currentPageNo");
			currentItemFromTop = savedInstanceState.getInt("currentItemFromTop");
			isMaxResultsFound = savedInstanceState.getBoolean("isMaxResultsFound");

			listView.setSelectionFromTop(currentItemFromTop, 0);
			
			listView.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
		}
		
		return view;
	}
	

	private void setActionBar(){
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_logo_layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Kept so setRefreshActionMenuItemState can find the refresh item later.
		optionsMenu = menu;
		
		inflater.inflate(R.menu.twitter_screen_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.refresh:
			// A refresh is ignored while another refresh runs, the initial progress layout is
			// still showing or a page is loading.
			if(!isRefreshing && progressLayout.getVisibility() == View.GONE
					&& (getTweetsTask == null || getTweetsTask.getStatus() != AsyncTask.Status.RUNNING)){
				
				if(Utilities.isConnectionAvailable(getActivity())){
					
					isRefreshing = true;
					
					setRefreshActionMenuItemState(true);
					
					// Notifying the adapter removes the old rows from the screen before the new
					// first page arrives.
					tweetsResponseList.clear();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
					// Reset to 0 so the pre-increment below requests page 1 again.
					currentPageNo = currentItemFromTop = 0;
					isMaxResultsFound =false;
					
					getTweetsTask = new GetTweetsTask();
					getTweetsTask.execute(tweetsUrl+(++currentPageNo),progressLayout,listView);
					
				}else{
					progressLayout.setVisibility(View.GONE);
					showToast(getResources().getString(R.string.noConnectionFound));
					
					isRefreshing = false;
			
					setRefreshActionMenuItemState(false);
					
				}
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * While refreshing, a progress layout replaces the refresh item; it does nothing before the
	 * menu exists.
	 */
	public void setRefreshActionMenuItemState(boolean refreshing) {
		if (optionsMenu == null) {
			return;
		}
		final MenuItem refreshItem = optionsMenu
				.findItem(R.id.refresh);
		if (refreshItem != null) {
			if (refreshing) {
				refreshItem.setActionView(R.layout.progressbar_layout_in_actionbar);
				
			} else {
				refreshItem.setActionView(null);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only stores the values; the end-of-list check runs in onScrollStateChanged, when the
		// scroll state changes.
		currentFirstVisibleItem = firstVisibleItem;
		currentVisibleItemCount = visibleItemCount;
		
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
		
		// Uses the totalItemCount from the latest onScroll call.
		scrollIsCompleted(totalItemCount);
		
		// Saved in onSaveInstanceState and used to restore the scroll position.
		currentItemFromTop = listView.getFirstVisiblePosition();
	}

	private void scrollIsCompleted(int totalItemCount){
		// Runs only when the list is idle with visible rows. Example: 20 items, first visible 15
		// and 5 visible gives 15 + 5 = 20, so the last row is showing and the next page is
		// requested.
		if(currentVisibleItemCount > 0 && currentScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			
			if ((totalItemCount == currentFirstVisibleItem + currentVisibleItemCount)){
				
				// No new page is asked for while one is loading.
				if(getTweetsTask == null || getTweetsTask.getStatus() != AsyncTask.Status.RUNNING){
					if(!isMaxResultsFound){
						if(Utilities.isConnectionAvailable(getActivity())){
							if(loadMorelayout != null){
								loadMorelayout.setVisibility(View.VISIBLE);
							}
							getTweetsTask = new GetTweetsTask();
							// The fourth parameter hands the load-more row to the task, which
							// hides it when the task finishes or is cancelled.
							getTweetsTask.execute(tweetsUrl+(++currentPageNo),progressLayout,listView,loadMorelayout);
						}else{
							showToast(getResources().getString(R.string.noConnectionFound));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts to the UI thread, so doInBackground can call it too.
	 */
	private void showToast(final String toastMessage){
		// A load can end after the user left the screen, with no activity to show the toast.
		if(getActivity() == null){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels a running load, and onCancelled then hides whichever indicator it
		// showed. A cancelled refresh ends here, so Refresh works again.
		if(getTweetsTask != null && getTweetsTask.getStatus() == AsyncTask.Status.RUNNING){
			getTweetsTask.cancel(true);
			if(isRefreshing){
				isRefreshing = false;
				setRefreshActionMenuItemState(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys match those read back in onCreateView.
		outState.putSerializable("tweetsResponseList", tweetsResponseList);
		outState.putInt("currentItemFromTop", currentItemFromTop);
		outState.putInt("currentPageNo", currentPageNo);
		outState.putBoolean("isMaxResultsFound", isMaxResultsFound);
	}


	/**
	 * Params are the URL, the progress layout, the list and an optional load-more layout. The
	 * result is a list of TweetsModel on success, "Cancelled" for a cancelled task, or null after
	 * a failure or an empty page.
	 */
	private class GetTweetsTask extends AsyncTask<Object, Object, Object>{

		private String url;
		private ListView list;
		private int currentScrollPosition;
		private LinearLayout progress,loadMoreLayoutt;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// Hides whichever indicator is visible and clears getTweetsTask, so the next scroll or
			// refresh sees no running task.
			if(progress != null){
				if(progress.getVisibility() == View.VISIBLE){
					progress.setVisibility(View.GONE);
					getTweetsTask = null;
				}
			}
			
			if(loadMoreLayoutt != null){
				if(loadMoreLayoutt.getVisibility() == View.VISIBLE){
					loadMoreLayoutt.setVisibility(View.GONE);
					getTweetsTask = null;
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			
			// Stored in fields because onPostExecute and onCancelled read them later.
			url = params[0].toString();
			list = (ListView)params[2];
			progress = (LinearLayout)params[1];
			if(params.length == 4){
				loadMoreLayoutt = (LinearLayout)params[3];
			}

			// Recorded before loading so onPostExecute can bring the list back near this position
			// after appending.
			currentScrollPosition = list.getFirstVisiblePosition();

			ArrayList<TweetsModel> responseArrayList = null;

			try {
				
				Object parsedResponse = getTweets(url,getTweetsTask);				
				// On an empty page the increment is undone so currentPageNo stays at the last page
				// that had tweets. isMaxResultsFound is set only when the load-more row is
				// showing, meaning a scroll load rather than a first load or a refresh.
				if(parsedResponse instanceof String && parsedResponse.toString().equals(NO_MORE_TWEETS)){
					currentPageNo--;
					if(loadMoreLayoutt != null && loadMoreLayoutt.getVisibility() == View.VISIBLE){
						loadMoreLayoutt.post(new Runnable() {
							
							@Override
							public void run() {
								loadMoreLayoutt.setVisibility(View.GONE);
							}
						});
						isMaxResultsFound = true;
					}
				}else{
					responseArrayList = (ArrayList<TweetsModel>) parsedResponse;
				}
				
				if(!isCancelled()){
					return responseArrayList;
				}else{
					return "Cancelled";
				}
			} catch (UnknownHostException uhe) {
				// Each connection failure shows a toast and, unless the task was cancelled, undoes
				// the page increment so the next attempt asks for the same page.
				showToast("Connection error.\nPlease check your internet connection");
				if(isCancelled()){
					return null;
				}else{
					uhe.printStackTrace();
					
					currentPageNo --;
				}
			} catch (ConnectTimeoutException ce) {
				showToast("Connection Timed out\nPlease try again later");
				if(isCancelled()){
					return null;
				}else{
					ce.printStackTrace();
					
					currentPageNo --;
				}
			} catch (InterruptedException ie){
				if(isCancelled()){
					return null;
				}else{
					ie.printStackTrace();
					
					currentPageNo --;
				}
			} catch (Exception e) {
				// Any other failure, JSON parse errors included, clears the stored bearer key in
				// "twitter_prefs" before the cancellation check. The list's context is there even
				// after the user left the screen.
				SharedPreferences prefs = list.getContext().getSharedPreferences("twitter_prefs", Context.MODE_PRIVATE);
				prefs.edit().putString("bearerKey", null).commit();
				
				if(isCancelled()){
					return null;
				}else{
					e.printStackTrace();
					
					currentPageNo --;
				}
			}finally{
				
				// The hide is posted because views are changed only on the UI thread.
				if(progress.getVisibility() == View.VISIBLE){
					progress.post(new Runnable() {
						
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
						}
					});
				}
			}

			return responseArrayList;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread after a task that was not cancelled, including failed ones
			// whose result is null.
			progress.setVisibility(View.GONE);
			// A failed page hides its load-more row too.
			if(loadMoreLayoutt != null){
				loadMoreLayoutt.setVisibility(View.GONE);
			}

			if(isRefreshing){
				isRefreshing = false;
		
				setRefreshActionMenuItemState(false);
			}
			
			if(result != null){
				
				// The null result of a failure or an empty page skips appending.
				if(result instanceof ArrayList<?>){
					
					ArrayList<TweetsModel> response = (ArrayList<TweetsModel>)result;
					for (int i = 0; i < response.size(); i++) {
						tweetsResponseList.add(response.get(i));
					}
					list.setVisibility(View.VISIBLE);
	
					// Scroll loads that already have an adapter just notify it. First loads and
					// refreshes have no load-more row, so they build a new adapter over the shared
					// list.
					if(loadMoreLayoutt != null && adapter != null){
						adapter.notifyDataSetChanged();
						loadMoreLayoutt.setVisibility(View.GONE);
					}else{
						adapter = new TweetsListAdapter(getActivity(), tweetsResponseList);
						list.setAdapter(adapter);
					}
					// Example: a load started with row 15 first visible reselects row 16; a list
					// at the top keeps its position.
					if(currentScrollPosition != 0){
						list.setSelectionFromTop(currentScrollPosition+1, 0);
					}
				}
			}
		}
	}

	/**
	 * Returns NO_MORE_TWEETS for "[]" or "[ ]"; otherwise it parses the array into TweetsModel
	 * objects, passing created_at through Html.fromHtml and then Utilities.calculateDiff. A JSON
	 * error throws and reaches the general catch in doInBackground, which clears the stored bearer
	 * key.
	 */
	public Object getTweets(String url,AsyncTask<Object, Object, Object> task) throws Exception{
		
		String responseString = doHttpGetRequest(url,task);
		
		Object response;
		// Both empty forms are at most 3 characters, and the limit of 5 leaves room for
		// surrounding whitespace before trim; longer bodies are parsed as JSON.
		if(responseString.length() <= 5 && (responseString.trim().equals("[]") || responseString.trim().equals("[ ]"))){
			response = NO_MORE_TWEETS;
		}else{
			JSONArray responseJsonArray = new JSONArray(responseString);
			ArrayList<TweetsModel> listOfTweetsObjects = new ArrayList<TweetsModel>();
			response = listOfTweetsObjects;
			
			for (int i = 0; i < responseJsonArray.length(); i++) {
				TweetsModel model = new TweetsModel();
				JSONObject singleTweetJsonObject = responseJsonArray.getJSONObject(i);
				model.setCreatedDate(Utilities.calculateDiff(Html.fromHtml(singleTweetJsonObject.getString("created_at")).toString()));
				model.setTweet(singleTweetJsonObject.getString("text"));
				JSONObject userJsonObject = singleTweetJsonObject.getJSONObject("user");
				model.setScreenName(Html.fromHtml(userJsonObject.getString("name")).toString());
				model.setProfileImageUrl(Html.fromHtml(userJsonObject.getString("profile_image_url")).toString());
				listOfTweetsObjects.add(model);
			}
		}
		
		return response;
	}

	/**
	 * Sends a GET with the bearer key and returns the body read by
	 * Utilities.convertInputStreamToString, which is given the calling task.
	 */
	public String doHttpGetRequest(String url, AsyncTask<Object,Object,Object> task) throws Exception{

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpGet request = new HttpGet(url);

		// Set timeout parameters
		HttpParams httpParameters = new BasicHttpParams();
		// Timeouts are in milliseconds: 10000 is 10 s to connect and 12000 is 12 s of socket
		// silence. A connect timeout surfaces in doInBackground as ConnectTimeoutException.
		HttpConnectionParams
		.setConnectionTimeout(httpParameters,
				10000);
		HttpConnectionParams.setSoTimeout(httpParameters,
				12000);
		httpClient.setParams(httpParameters);

		request.setHeader("Authorization", "Bearer " + bearerKey);
		request.setHeader("Content-type", "application/json");

		HttpResponse response = httpClient.execute(request);
		HttpEntity httpEntity = response.getEntity();

		InputStream responseInputStream = httpEntity.getContent();
		String responseString = Utilities.convertInputStreamToString(responseInputStream,task);
		return responseString;
	}
}
