/* Stand-in for the analytics library (com.google.android.gms.analytics), a host service: logs hits, sends nothing. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Writes each hit, with the tracking id and the current screen name, to the log under "Tracker".
 */
public final class Tracker {

    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** The screen of this and later hits. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, mTrackingId + " screen=" + mScreenName + " " + params);
    }
}
