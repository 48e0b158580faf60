package ru.meldaria.android.app;

/**
 * Shows debug messages and the debug mode controls.
 */
public interface IDebugMessageConsumer {

    void debugStatus(String debugMessage);

    /**
     * Called after the debug mode setting has been stored as on.
     */
    void onSwitchOnDebugMode();

    void onSwitchOffDebugMode();
}
