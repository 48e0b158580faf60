/*
 * Timer task that holds off its work while the application is paused, polling every 100 ms, then
 * runs the subclass hook once.
 */
package ru.meldaria.android.app;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SingleRunMeldariaTimerTask extends TimerTask {

    private static final String TAG = SingleRunMeldariaTimerTask.class.getName();
    private final MeldariaApplication applicationContext;
    protected final Timer timer;

    public SingleRunMeldariaTimerTask(MeldariaApplication applicationContext, Timer timer) {
        this.applicationContext = applicationContext;
        this.timer = timer;
    }
    
    public MeldariaApplication getApplicationContext() {
        return applicationContext;
    }

    /**
     * Final, so subclasses cannot skip the pause wait; an interrupt during the wait ends the run
     * and the hook is never called.
     */
    public final void run() {
        while (getApplicationContext().isPaused()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Log.d(TAG, "single-run-timer-task-interrupted");
                return;
            }
        }
        runIfNotPaused();
    }

    protected abstract void runIfNotPaused();

}
