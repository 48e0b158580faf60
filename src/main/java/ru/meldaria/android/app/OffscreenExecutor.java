/*
 * Carries out the watch commands without a view, working through the shared application object
 * given to the constructor. Switching on moves the app to state CAC, sets the check point, starts
 * the watchdog service with a switch-off timer and sends the watch-on event. Switching off stops
 * the service, clears the check point and sends the watch-off event. Text meant for a view is
 * written to the debug log instead.
 */
package ru.meldaria.android.app;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.support.AppStatesEnum;

/**
 * Runs the user's commands without a screen; the screen's executor hands the work on to it.
 */
public class OffscreenExecutor implements IUserCommandsExecutor {

    private static final String TAG = OffscreenExecutor.class.getName();

    private final MeldariaApplication a;

    public OffscreenExecutor(MeldariaApplication a) {
        this.a = a;
    }

    /**
     * Signs in to refresh the profile and the expiry of the user key.
     */
    @Override
    public void beforeSwitchOnWatch() {
        UITaskFactory.signIn(a, null);
    }

    @Override
    public void switchOnWatch() {
        WatchdogService watchdogService = a.getWatchdogService();
        // When there is no watchdog service, nothing is changed and no event is sent.
        if (watchdogService != null) {
            a.setAppState(AppStatesEnum.CAC);
            a.setCheckPoint(true);
            watchdogService.start();
            int delayStartInSeconds = a.getInt(IMobileAgentProfile.WATCHDOG_SERVICE_START_DELAY_IN_SECONDS);
            // The timer runs for two hours plus the profile's start delay; a delay of 30 s gives
            // 7,200,000 + 30,000 = 7,230,000 ms.
            watchdogService.startSwitchOffTimer(TimeUnit.HOURS.toMillis(2)
                    + TimeUnit.SECONDS.toMillis(delayStartInSeconds));
            UITaskFactory.sendWatchOnEvent(a, null);
        }
    }

    @Override
    public void switchOffWatch() {
        WatchdogService watchdogService = a.getWatchdogService();
        if (watchdogService != null) {
            watchdogService.stop();
        }
        // The check point is cleared and the off event is sent even when no service exists.
        a.setCheckPoint(false);
        UITaskFactory.sendWatchOffEvent(a, null);
    }

    @Override
    public void safetySetTextOutput(int textViewId, String text, boolean append, boolean bold, boolean italic) {
        Log.d(TAG, text);
    }
}
