package com.zensadex.api.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Tracks the best fix seen through the listener callbacks, judged by age first and accuracy
 * second.
 */
public class GPSLocation implements LocationListener {
    LocationManager mLocationManager;
    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000. Location.getTime() is also in
     * milliseconds.
     */
    static final int TWO_MINUTES = 1000 * 60 * 2;
    private Location currentBestLocation = null;
    public GPSLocation(LocationManager locationManager) {
        this.mLocationManager = locationManager;
    }
    /**
     * Reads only the passive provider's cached fix and ignores currentBestLocation. The result is
     * null when no fix has been recorded yet.
     */
    public Location getLastBestLocation() {
        return mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        makeUseOfNewLocation(location);
        if (currentBestLocation == null) {
            currentBestLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** Replaces the current Location fix when the new Location reading is better
      * @param location  The new Location that you want to evaluate
      */
    void makeUseOfNewLocation(Location location) {

        if (isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        boolean isLocationGood;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            isLocationGood = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // A gap of exactly 120000 ms in either direction is neither significantly newer nor
            // older, so it falls through to the accuracy checks.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isLocationGood = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isLocationGood = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isLocationGood = true;
                } else if (isNewer && !isLessAccurate) {
                    isLocationGood = true;
                } else {
                    // A newer fix that is 1 to 200 m worse is kept only when it comes from the
                    // same provider. An older fix that is not more accurate is rejected.
                    isLocationGood = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                }
            }
        }
        return isLocationGood;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider. A null provider never matches a named
        // one.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
