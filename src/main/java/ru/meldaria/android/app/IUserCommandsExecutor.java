package ru.meldaria.android.app;

/**
 * Runs the user's commands: switch the watch on and off, and show texts.
 */
public interface IUserCommandsExecutor {

    /**
     * Called before the expiry check of the user key that precedes {@link #switchOnWatch()}.
     */
    void beforeSwitchOnWatch();

    /**
     * When the watch is restored after a crash, this is called only if the user key has not
     * expired.
     */
    void switchOnWatch();

    void switchOffWatch();

    /**
     * Shows the text in the text view with the given id, from any thread.
     */
    void safetySetTextOutput(int textViewId, String text, boolean append, boolean bold, boolean italic);
}
