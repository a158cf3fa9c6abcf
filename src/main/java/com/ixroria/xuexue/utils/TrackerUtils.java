/*
 * Sends screen-view hits to Google Analytics through a tracker that is created once per instance
 * from a fixed tracking ID.
 */
package com.ixroria.xuexue.utils;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.ixroria.xuexue.SEApplication;

public class TrackerUtils {

    private final String ID = "UA-XXXXXXXX-X";
    private Tracker tracker;

    public TrackerUtils(Context context){
        tracker = GoogleAnalytics.getInstance(context).getTracker(ID);
    }
    /**
     *  Measure a visit to each screen of your app
     */
    public void send(String screenName) {

        String lan = SEApplication.getValues("local_lan");
        // "zh".equals also copes with a null setting. When the stored language is "zh", a suffix
        // is added, so views in that language are reported under a distinct screen name.
        if ("zh".equals(lan)) {
            screenName += "(中国語)";
        }
        tracker.send(MapBuilder.createAppView()
                .set("&cd", screenName)
                .build());
    }

}
