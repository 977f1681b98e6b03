/*
 * Stand-in for the Google Analytics service, of which no SDK is served here: each call is only
 * logged.
 */
package com.cyvelio.microscope.googleanalytisc;

import android.app.Activity;
import android.util.Log;

public class GoogleAnalyticsUtil {
    private static final String TAG = "GoogleAnalyticsUtil";

    public static void init(Activity activity, String screenName) {
        Log.d(TAG, "init " + screenName);
    }

    public static void start(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void stop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void trackEvent(Activity activity, String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }
}
