package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain stand-in for the YouTube player library (a player app's client, not rebuilt). It builds
 * the intent that the player app would answer; where no such app is installed, nothing resolves
 * it. A player that fails returns the reason in its result intent.
 */
public final class YouTubeStandalonePlayer {

	public static final String ACTION_PLAY = "com.google.android.youtube.player.action.PLAY";
	public static final String EXTRA_INITIALIZATION_RESULT = "initialization_result";

	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
			int timeMillis, boolean autoplay, boolean lightboxMode) {
		return new Intent(ACTION_PLAY)
				.putExtra("developer_key", developerKey)
				.putExtra("video_id", videoId)
				.putExtra("start_time_millis", timeMillis)
				.putExtra("autoplay", autoplay)
				.putExtra("lightbox_mode", lightboxMode);
	}

	public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
		String name = data == null ? null : data.getStringExtra(EXTRA_INITIALIZATION_RESULT);
		return name == null ? YouTubeInitializationResult.UNKNOWN_ERROR
				: YouTubeInitializationResult.valueOf(name);
	}
}
