package com.google.ads;

/**
 * Plain stand-in for the ads SDK (an ad service, not rebuilt): an empty request.
 */
public class AdRequest {

	public enum ErrorCode {
	}
}
