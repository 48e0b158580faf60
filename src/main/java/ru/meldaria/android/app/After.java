package ru.meldaria.android.app;

/**
 * Callback of a {@link UITask}, called on the UI thread when the task ends.
 */
public abstract class After {

    private final IDebugMessageConsumer debugMessageConsumer;

    /**
     * The consumer is only kept here, for subclasses to send debug messages through.
     */
    public After(IDebugMessageConsumer debugMessageConsumer) {
        this.debugMessageConsumer = debugMessageConsumer;
    }

    /**
     * Called when the task ends without error.
     */
    public abstract void success();

    /**
     * @param returnCode a {@link NetworkErrors} code, or -1 when the task threw
     */
    public abstract void failure(int returnCode);

    public IDebugMessageConsumer getDebugMessageConsumer() {
        return debugMessageConsumer;
    }
}
