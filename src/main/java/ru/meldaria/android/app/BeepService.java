/*
 * Bound service that plays the watch's beeps on the alarm stream at full volume. Clients bind, get
 * the service from its binder and call one of the three beep methods. The tone generator is made
 * on the first beep and released when the service is destroyed.
 */
package ru.meldaria.android.app;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;

/**
 * Beeps of the watch: a long tone when it goes on, a short one when it goes off, an alarm.
 */
public class BeepService extends Service {

    private final IBinder binder = new ServiceBinder();

    private ToneGenerator toneGenerator;

    public class ServiceBinder extends Binder {

        BeepService getService() {
            return BeepService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Nulling the released generator lets a later beep make a fresh one instead of using a
        // released one.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    /**
     * Synchronized so that first beeps from two threads make only one generator.
     */
    private synchronized void beep(int toneType, int durationInMillis) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(toneType, durationInMillis);
    }

    /** Watch switched on. */
    public void beepCac() {
        beep(ToneGenerator.TONE_PROP_BEEP, 1000);
    }

    /** Watch switched off. */
    public void beepCaso() {
        beep(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /** Alarm. */
    public void beepA() {
        beep(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 3000);
    }
}
