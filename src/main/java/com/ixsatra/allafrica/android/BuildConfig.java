package com.ixsatra.allafrica.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
