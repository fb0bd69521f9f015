/*
 * Holds one gallery video as seven string fields, set one by one by whatever parses the feed and
 * read back by the gallery; nothing is validated, and any field stays null until its setter runs.
 */
package com.ixsatra.allafrica.android.models;

import java.io.Serializable;

/**
 * One video as the video gallery shows it. Serializable, so the list survives in saved state.
 */
public class VideoGalleryModel implements Serializable {

	/**
	 * With the value fixed, saved instances still deserialize after compatible changes to the
	 * class, such as adding a field.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null, so a getter returns null for any value whose setter was never
	 * called.
	 */
	private String title;
	private String publishedOn;
	private String publisher;
	private String description;
	private String thumbnail;
	private String author;
	private String videoId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishedOn() {
		return publishedOn;
	}

	public void setPublishedOn(String publishedOn) {
		this.publishedOn = publishedOn;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
}
