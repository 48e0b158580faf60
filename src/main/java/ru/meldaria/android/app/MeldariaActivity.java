package ru.meldaria.android.app;

import android.app.Activity;

/**
 * Activity of the application: gives its {@link MeldariaApplication}.
 */
public class MeldariaActivity extends Activity {

    /**
     * The cast holds only when the manifest names MeldariaApplication as the application class.
     */
    public MeldariaApplication getA() {
        return (MeldariaApplication) getApplication();
    }
}
