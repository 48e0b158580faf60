/*
 * Uncaught exception handler that starts the given activity class again, passing the exception's
 * message and stack trace as extras, and then kills its own process.
 */
package ru.meldaria.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Restarts the activity with the uncaught exception's message and stack trace, then ends the
 * process.
 */
public class MeldariaRuntimeExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    private final Class<? extends Activity> activityClass;

    public MeldariaRuntimeExceptionHandler(Activity activity, Class<? extends Activity> activityClass) {
        this.activity = activity;
        this.activityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));

        Intent intent = new Intent(activity, activityClass);
        // String.valueOf turns a null message into the text "null", so this extra is present after
        // every crash, and MeldariaApplication.restoreApplicationState only checks that it is
        // there.
        intent.putExtra("uncaughtException", String.valueOf(ex.getMessage()));
        intent.putExtra("stacktrace", stackTrace.toString());
        // Starts the activity in a new task and clears the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

        // The process is killed only after startActivity has been called.
        Process.killProcess(Process.myPid());
    }
}
