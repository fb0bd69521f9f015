/*
 * Holds one tweet's display values as four strings, filled through the setters by whatever parses
 * the feed and read back by the list; the date is kept as text, not parsed.
 */
package com.ixsatra.allafrica.android.models;

import java.io.Serializable;

/**
 * One tweet as the tweets list shows it. Serializable, so the list survives in saved state.
 */
public class TweetsModel implements Serializable {

	/**
	 * With the value fixed, a saved list still deserializes after changes that Java serialization
	 * treats as compatible, such as adding a field.
	 */
	private static final long serialVersionUID = 1L;

	private String createdDate;
	private String tweet;
	private String screenName;
	private String profileImageUrl;

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getTweet() {
		return tweet;
	}

	public void setTweet(String tweet) {
		this.tweet = tweet;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
}
