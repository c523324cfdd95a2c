/*
 * One static listener stores each fix pushed by the enabled providers. getCurrentLocation compares
 * that fix with the GPS and network providers' last known locations and returns the newest by
 * timestamp, or null when there is none. Pushed fixes arrive only between requestLocationUpdates
 * and removeLocationUpdates. All state is static, so every caller shares one stored fix and one
 * registration.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Current location: the freshest one received since requestLocationUpdates, else the last known
 * location of the GPS or network provider.
 */
public class GPS {

    private static final String TAG = "GL.GPS";

    /**
     * Written by the listener on each new fix and read as the starting candidate in
     * getCurrentLocation; it is kept after updates are removed.
     */
    private static Location lastLocation;
    /**
     * Non-null only while updates are registered; removeLocationUpdates relies on it to know what
     * to unregister.
     */
    private static LocationManager locationManager;

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static Location getCurrentLocation(Context context) {
        Location best = lastLocation;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                // A strictly newer time wins: a pushed fix at time 5000 ms beats a GPS fix at 4000
                // ms, and on equal times the earlier pick is kept.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission");
        }
        return best;
    }

    public static void requestLocationUpdates(Context context) {
        // Unregisters any earlier registration first, so the listener is never attached twice.
        removeLocationUpdates();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission");
        }
    }

    public static void removeLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // Cleared so that a later call does nothing.
            locationManager = null;
        }
    }
}
