package ru.meldaria.android.app;

import android.util.Log;

/**
 * Stand-in for the outside analytics service: it only logs what would be reported.
 */
public final class AnalyticsAdapter {

    private static final String TAG = AnalyticsAdapter.class.getName();

    private AnalyticsAdapter() {
    }

    public static void trackException(String stackTrace) {
        Log.w(TAG, "exception: " + stackTrace);
    }
}
