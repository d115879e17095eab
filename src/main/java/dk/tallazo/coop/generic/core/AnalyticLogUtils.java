/*
 * Fans out analytics calls to a list of appenders. A lazily created singleton holds the list, and
 * registerAppender initializes each appender with a context before adding it. logEvent and
 * trackScreen then forward to every registered appender in registration order. The Flurry appender
 * forwards only events. The Google Analytics appender builds a tracker from a string resource and
 * does nothing if that resource is empty.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.tallazo.coop.generic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticLogUtils {

    private static AnalyticLogUtils _instance = null;

    private List<CustomAnalyticAppender> appenders = new ArrayList<AnalyticLogUtils.CustomAnalyticAppender>();

    private AnalyticLogUtils() {
    }

    public static AnalyticLogUtils getInstance() {
        return _instance == null ? _instance = new AnalyticLogUtils() : _instance;
    }

    public void registerAppender(Context context, CustomAnalyticAppender appender) {
        // init runs before the appender joins the list, so a GAAppender has its tracker set, or
        // left null, before any event reaches it. Registering the same appender twice adds it
        // twice and doubles its calls.
        appender.init(context);
        appenders.add(appender);
    }

    public void logEvent(final String event) {
        for (CustomAnalyticAppender appender : appenders) {
            appender.log(event);
        }
    }

    public void trackScreen(final String screenName) {
        for (CustomAnalyticAppender appender : appenders) {
            appender.trackScreen(screenName);
        }
    }

    public static interface CustomAnalyticAppender {

        public void init(Context context);

        public void log(String event);

        public void trackScreen(String screenName);
    }

    /**
     * init does nothing because the Flurry agent is built elsewhere with its key. trackScreen is
     * also empty, so only events reach Flurry through this appender.
     */
    public static class FlurryAppender implements CustomAnalyticAppender {

        @Override
        public void init(Context context) {
        }

        @Override
        public void log(String event) {
            FlurryAgent.logEvent(event);
        }

        @Override
        public void trackScreen(String screenName) {
        }
    }

    public static class GAAppender implements CustomAnalyticAppender {

        /**
         * Stays null when the tracking id resource is empty, which turns log and trackScreen into
         * no-ops.
         */
        private Tracker tracker = null;

        @Override
        public void init(Context context) {
            String trackingId = context.getString(R.string.ga_trackingId);
            if (TextUtils.isEmpty(trackingId)) {
                Log.w(getClass().getSimpleName(), "Google analytics not registered");
            } else {
                tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
                Log.i(getClass().getSimpleName(), "Google analytics registered new tracker = " + trackingId);
            }
        }

        @Override
        public void log(String event) {
            if (tracker != null) {
                // Sends a raw hit map with a single "event" key rather than a hit built with
                // HitBuilders.
                Map<String, String> params = new HashMap<String, String>();
                params.put("event", event);
                tracker.send(params);
                Log.i(getClass().getSimpleName(), "Google analytics tracked event = " + event);
            }
        }

        @Override
        public void trackScreen(String screenName) {
            if (tracker != null) {
                // The screen name is stored on the tracker and stays set for later hits; the
                // AppViewBuilder hit then records the view under that name.
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.AppViewBuilder().build());
                Log.i(getClass().getSimpleName(), "Google analytics tracked screen = " + screenName);
            }
        }
    }

}
