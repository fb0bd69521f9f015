/*
 * Static helpers for an Android news client that measure the screen, format dates and relative
 * ages, resize text across a view tree, check connectivity, build share intents and fetch text
 * over HTTP. The methods keep no shared state. Two call paths link them: calculateDiff parses a
 * date string and passes it to getTimeDiff, and both getDataFromWeb and getBearerToken read their
 * response bodies through convertInputStreamToString, which can stop early when the passed
 * AsyncTask is cancelled.
 */
package com.ixsatra.allafrica.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Utilities {

// Falls back to 500 if the display metrics cannot be read.
public static int getDeviceWidthInPixels(Activity act){
	// Dividing widthPixels by density gives a width in dp, which is then scaled by xdpi/160; for
	// example 1080 px at density 3.0 gives 360, and with xdpi 480 the ratio is 3.0, so the result
	// is 1080.
	int widthInDP = 0;
	try{
	Display display = act.getWindowManager().getDefaultDisplay();
	DisplayMetrics displaymetrics = new DisplayMetrics();
	display.getMetrics(displaymetrics);
	
	final float scale = act.getResources().getDisplayMetrics().density;
	float widthInPixelsSinceDefaultDensityTakenInByGetMetrics = displaymetrics.widthPixels / scale;
	float ratio = displaymetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
	widthInDP = Math.round(widthInPixelsSinceDefaultDensityTakenInByGetMetrics*ratio); 
	
	}catch(Exception e){
		e.printStackTrace();
		widthInDP = 500;
	}
	
	return widthInDP;

}

	
	@SuppressLint("SimpleDateFormat")
	public static String getDateFromTimeStamp(String timeDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		sdf.setTimeZone(gmt);
		// The input must be epoch milliseconds as a decimal string; a non-numeric value throws an
		// uncaught NumberFormatException. For example "0" formats as "01 January 1970" in GMT,
		// with month names in the default locale.
		Timestamp ts = new Timestamp(Long.parseLong(timeDate));
		String finalString = sdf.format(ts);
		return finalString;
	}
	
	public static void applyFontForWholeView(View view, int fontSize, Context context) {

		try {
			// Walks the tree depth-first. Each recursive call has its own try/catch, so a failure
			// on one child does not stop its siblings from being resized.
			if (view instanceof ViewGroup) {
				ViewGroup viewgroup = (ViewGroup) view;
				for (int i = 0; i < viewgroup.getChildCount(); i++) {
					View child = viewgroup.getChildAt(i);
					applyFontForWholeView(child, fontSize, context);
				}

			} else if (view instanceof TextView) {
				TextView textview = (TextView) view;
				// Two specific ids get the base size plus an offset read from a string resource,
				// which must parse as an integer. setTextSize takes the value in sp.
				if(textview.getId() == R.id.titleTextViewInListRowHomeScreen)
					textview.setTextSize(fontSize
							+ Integer
									.parseInt(context
											.getResources()
											.getString(
													R.string.additionalFontSizeForArticleTitle)));
				else if(textview.getId() == R.id.sectionTitleInListRow)
					textview.setTextSize(fontSize
					+ Integer
							.parseInt(context
									.getResources()
									.getString(
											R.string.additionalFontSizeForSectionName)));
				else 
					textview.setTextSize((fontSize));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isConnectionAvailable(Activity act){
		// No active network gives false.
		ConnectivityManager connectivitymanager = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        if(networkinfo != null && networkinfo.isConnected())
            return true;
        else
            return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String parseDate(String dateString){
		System.err.println(dateString);
		// On any parse failure, including null input, the input is returned unchanged. For example
		// "2014-03-05" becomes "05 Mar 2014".
		String finalString = dateString;
		try{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = formatter.parse(dateString);
			formatter = new SimpleDateFormat("dd MMM yyyy");
			finalString = formatter.format(date.getTime());
		}catch(Exception e){
			e.printStackTrace();
		}
		return finalString;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String calculateDiff(String dateString) throws ParseException {
		String difference="";
		
		// Expects the Date.toString layout, for example "Wed Mar 05 10:00:00 +0000 2014". A
		// mismatch throws ParseException to the caller.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		formatter.setTimeZone(gmt);
		Date date = formatter.parse(dateString);
		// Reuses the formatter's own Calendar. getTimeDiff only compares instants in milliseconds,
		// so the time zones set here do not change which bucket is chosen.
		Calendar requestDate = formatter.getCalendar();
		requestDate.setTime(date);

		Calendar currentDate = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT");
		currentDate.setTimeZone(tz);
		difference = getTimeDiff(currentDate,requestDate);

		return difference;
}

	public static Intent getShareIntent(String title,String content){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		return shareIntent;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getTimeDiff(Calendar currentDate, Calendar requestDate) {
		String diff = "";
		// Buckets by elapsed time: under 60 s gives "Ns", under 60 min gives "Nm", and under 24 h
		// gives "Nh". Beyond that the date itself is shown, with a two-digit year added only from
		// 360 days (12 × 30) onward. For example 5400000 ms becomes 5400 s, then 90 min, then 1 h,
		// giving "1h". A request date in the future yields negative seconds.
		long diffInMillis = currentDate.getTimeInMillis() - requestDate.getTimeInMillis();
		long diffInSeconds = diffInMillis / (1000);
		long diffInMins = diffInSeconds / 60;
		long diffInHours;
		long diffInDays;
		if (diffInSeconds >= 60) {
			if (diffInMins >= 60) {
				diffInHours = diffInMins / 60;
				if (diffInHours >= 24) {
					diffInDays = diffInHours / 24;
					if (diffInDays >= 30) {	
						if (diffInDays / 30 >= 12) {
							// The date formatters here use the default time zone and locale.
							diff = new SimpleDateFormat("dd MMM yy").format(requestDate.getTime());
						} else {
							diff = new SimpleDateFormat("dd MMM").format(requestDate.getTime());
						}	
					} else {
						diff = new SimpleDateFormat("dd MMM").format(requestDate.getTime());	
					}
				} else {
					diff = diffInHours + "h";
				}
			} else {
				diff = diffInMins + "m";
			}

		} else {
			diff = diffInSeconds + "s";
		}
		return diff;
	}
	
	
	public static String convertInputStreamToString(InputStream inputStream, AsyncTask<Object, Object, Object> taskRef)
			throws Exception {
		StringBuilder sb = new StringBuilder();
		String line = null;
		String result = null;
		if (inputStream != null) {

			// readLine strips line terminators, so the lines are concatenated with no separators.
			// A null stream returns null. The stream is not closed here.
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream), 8192);

			if (taskRef != null){
				while ((line = bufferedreader.readLine()) != null) {
					// Cancellation is checked before each line is appended, so reading stops at
					// the next line once the task is cancelled.
					if (!taskRef.isCancelled()) {
						sb.append(line);
					} else {
						break;
					}
				}

			} else {
				while ((line = bufferedreader.readLine()) != null){
					sb.append(line);
				}
			}

			if(taskRef!=null){
				// A cancelled task discards the partial text and throws InterruptedException
				// instead of returning it.
				if (taskRef.isCancelled()) {
					System.err.println("xxxxxxxxxx  ALERT ALERT ALERT : DOWNLOADING DATA FROM WEB/SERVER OPERATION CANCELLED  xxxxxxxxxxxxx");
					throw new InterruptedException();
				} else {
					result = sb.toString();
				}
			} else{
				result = sb.toString();
			}

		}
		return result;
	}

	public static String getBearerToken( String apiUrl, String consumer_key, String consumer_secret ) throws Exception
	{

		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		// apiUrl must end with a slash, because "oauth2/token" is appended directly.
		HttpPost httppost = new HttpPost( apiUrl + "oauth2/token" );
		String for_encoding = consumer_key+":"+consumer_secret;

		// Builds HTTP Basic credentials from "key:secret". NO_WRAP keeps the header on one line.
		// getBytes uses the platform default charset.
		String encoded_str ="Basic "+Base64.encodeToString(for_encoding.getBytes(), Base64.NO_WRAP);

		httppost.setHeader("Authorization",encoded_str);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// This is a client-credentials grant. The response must be JSON containing access_token,
		// otherwise the JSONObject calls throw.
		httppost.setEntity(new StringEntity("grant_type=client_credentials") );

		HttpResponse response = httpclient.execute(httppost);

		String json = Utilities.convertInputStreamToString(response.getEntity().getContent(),null);
		JSONObject obj = new JSONObject(json);
		return obj.getString("access_token");

	}

	public static String getDataFromWeb(String url, AsyncTask<Object, Object, Object> taskRef) throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String responseString = null;
		HttpResponse httpResponse = null;
		InputStream responseInputStream = null;
		HttpEntity httpEntity = null;
		HttpGet request = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 10 s to connect and 12 s of socket inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 12000);
		httpClient.setParams(httpParameters);
		request.setHeader("Content-type","application/json");
		// The status code is not inspected, so any response body, including an error page, is read
		// and returned as text.
		httpResponse = httpClient.execute(request);
		httpEntity = httpResponse.getEntity();
		responseInputStream = httpEntity.getContent();
		// Passing taskRef lets a cancelled AsyncTask abort the read partway through with an
		// InterruptedException.
		responseString = convertInputStreamToString(responseInputStream,taskRef);

		return responseString;

	}
	
}
