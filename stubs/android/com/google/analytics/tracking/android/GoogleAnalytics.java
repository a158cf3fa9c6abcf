// Stand-in for Google Analytics v3 (an outside service that can't be had here): it only hands out trackers.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    /** The context may be null: some screens build their tracker before they are attached. */
    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignores the id, which in the SDK picks the property the hits go to.
     */
    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }
}
