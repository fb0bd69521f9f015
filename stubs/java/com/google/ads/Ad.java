package com.google.ads;

/**
 * Plain stand-in for the ads SDK (an ad service, not rebuilt): the ad a listener hears about.
 */
public interface Ad {
}
