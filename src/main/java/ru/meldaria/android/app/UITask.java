/*
 * Background task base: it waits up to a minute for cellular service, runs the subclass exec, then
 * reports success or failure to an optional After callback on the UI thread. Subclasses signal
 * failure by setting failureReason or a nonzero returnCode, and any exception thrown from exec is
 * caught and turned into a failure reason.
 */
package ru.meldaria.android.app;

import android.os.AsyncTask;
import android.util.Log;

abstract class UITask extends AsyncTask<After, Void, Void> {
    public static final String             TAG = UITask.class.getName();
    
    protected MeldariaApplication         context;
    protected String                       failureReason;
    protected int                          returnCode;
    protected IDebugMessageConsumer        dmsgConsumer;

    /**
     * Must be set through setAfter before execute, because onPostExecute and debug output depend
     * on it and the execute parameters are ignored.
     */
    private After                          after;

    protected abstract void exec() throws Throwable;

    @Override
    protected Void doInBackground(After... params) {
        waitForGsmConnectionOneMinute();
        // Without a callback, a failure only sets failureReason; with one, an exception also sets
        // returnCode to -1.
        if (after == null) {
            return safetyExec();
        }
        try {
            exec();
        } catch (Throwable ex) {
            returnCode = -1;
            String msg = ex.getLocalizedMessage();
            failureReason = msg != null ? msg
                    : "E";
            Log.e(TAG, msg, ex);
            return null;
        }
        return null;
    }

    private void waitForGsmConnectionOneMinute() {
        // 300 checks at 200 ms each give about 60 seconds before it gives up and runs anyway; an
        // interrupt also ends the wait.
        int ms=300;
        try {
            while(!context.isInService()) {
                if(ms--<=0) break;
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Log.wtf(TAG, e);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (after != null) {
            if (failureReason == null && returnCode == 0) {
                after.success();
            } else {
                debugStatus(failureReason);
                after.failure(returnCode);
            }
        }
    }

    protected void debugStatus(String debugMessage) {
        if (dmsgConsumer != null) {
            dmsgConsumer.debugStatus(debugMessage);
        }   
    }
    
    public void setAfter(After after) {
        this.after = after;
        if(after != null) {
            dmsgConsumer = after.getDebugMessageConsumer();
        }
    }

    private Void safetyExec() {
        try {
            exec();
        } catch (Throwable ex) {
            String msg = ex.getLocalizedMessage();
            failureReason = msg != null ? msg
                    : "E";
            Log.e(TAG, msg, ex);
            return null;
        }
        return null;
    }
}
