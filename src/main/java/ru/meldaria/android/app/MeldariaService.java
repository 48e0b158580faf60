package ru.meldaria.android.app;

import android.app.Service;

/**
 * Service of the application: gives its {@link MeldariaApplication}.
 */
public abstract class MeldariaService extends Service {

    /**
     * The cast holds only when the manifest names MeldariaApplication as the application class.
     */
    public MeldariaApplication getA() {
        return (MeldariaApplication) getApplication();
    }
}
