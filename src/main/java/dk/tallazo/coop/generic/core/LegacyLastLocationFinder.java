package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * ILastLocationFinder over the last known fixes of all LocationManager providers. When the best
 * fix is older than minTime or less accurate than minDistance and a changed location listener is
 * set, one fresh fix is requested and handed to that listener.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    private final Context mContext;
    private final LocationManager mLocationManager;
    private LocationListener mChangedLocationListener;

    /**
     * Passes the first fresh fix on and stops listening.
     */
    private final LocationListener mSingleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationListener listener = mChangedLocationListener;
            cancel();
            if (listener != null) {
                listener.onLocationChanged(location);
            }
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

    public LegacyLastLocationFinder(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the most accurate fix taken within the last minTime milliseconds or, when there is
     * none, the most recent fix; null when no provider has a fix.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        final long minFixTime = System.currentTimeMillis() - minTime;
        Location best = null;
        boolean bestIsRecent = false;
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            boolean recent = location.getTime() >= minFixTime;
            if (best == null || (recent && (!bestIsRecent || location.getAccuracy() < best.getAccuracy()))
                    || (!recent && !bestIsRecent && location.getTime() > best.getTime())) {
                best = location;
                bestIsRecent = recent;
            }
        }

        if (mChangedLocationListener != null
                && (best == null || !bestIsRecent || best.getAccuracy() > minDistance)) {
            String provider = mLocationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mSingleUpdateListener,
                        mContext.getMainLooper());
            }
        }
        return best;
    }

    @Override
    public void setChangedLocationListener(LocationListener changedLocationListener) {
        mChangedLocationListener = changedLocationListener;
    }

    @Override
    public void cancel() {
        mChangedLocationListener = null;
        mLocationManager.removeUpdates(mSingleUpdateListener);
    }
}
