package ru.meldaria.android.app;

/**
 * Listener of the watchdog's status and alert texts.
 */
public interface IWatchdogAlertListener {

    void beforeAlert(String alertText, boolean append);

    /**
     * The detector calls this after the detected car state is set, before it is replaced by A.
     */
    void afterAlert();
}
