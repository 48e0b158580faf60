/*
 * Base timer task that holds the application and the timer it runs on; each run is skipped while
 * the application is paused and otherwise goes to runIfNotPaused.
 */
package ru.meldaria.android.app;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Repeating timer task that skips its runs while the application is paused.
 */
public abstract class MeldariaTimerTask extends TimerTask {

    private final MeldariaApplication applicationContext;
    /**
     * Subclasses schedule their follow-up tasks on this same timer.
     */
    protected final Timer timer;

    public MeldariaTimerTask(MeldariaApplication applicationContext, Timer timer) {
        this.applicationContext = applicationContext;
        this.timer = timer;
    }

    public MeldariaApplication getApplicationContext() {
        return applicationContext;
    }

    /**
     * Final, so no subclass can bypass the pause check.
     */
    public final void run() {
        if (!applicationContext.isPaused()) {
            runIfNotPaused();
        }
    }

    protected abstract void runIfNotPaused();
}
