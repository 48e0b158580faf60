/*
 * Reads and writes the phone's airplane mode through the global settings, and after each write
 * broadcasts the change so that listeners learn the new mode.
 */
package ru.meldaria.android.app;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * The phone's airplane mode.
 */
public class AirplaneMode {

    private static final String TAG = AirplaneMode.class.getName();

    private final MeldariaApplication a;

    public AirplaneMode(MeldariaApplication a) {
        this.a = a;
    }

    public boolean isEnabled() {
        // Any nonzero stored value counts as on, and a missing setting falls back to 0, which
        // means off.
        return Settings.Global.getInt(a.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public void switchOn() {
        set(true);
    }

    public void switchOff() {
        set(false);
    }

    /**
     * Any failure of the write or the broadcast is only logged, so callers of switchOn and
     * switchOff get no sign that the mode did not change.
     */
    private void set(boolean enabled) {
        try {
            Settings.Global.putInt(a.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The "state" extra carries the new mode with the broadcast.
            intent.putExtra("state", enabled);
            a.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.wtf(TAG, t);
        }
    }
}
