// Stand-in for the analytics tracker (not served by any registry reached here): it logs what it gets.
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d("GoogleAnalyticsTracker", category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String page) {
        Log.d("GoogleAnalyticsTracker", page);
    }
}
