/* Stand-in for the Flurry analytics library (com.flurry.android), a host service: logs, sends nothing. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Writes sessions, events and errors to the log under "FlurryAgent".
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "error " + errorId + ": " + message + " " + errorClass);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.i(TAG, "error " + errorId + ": " + message + " " + exception);
    }

    /** Sets the agent up; the stand-in has nothing to set. */
    public static class Builder {

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "agent built");
        }
    }
}
