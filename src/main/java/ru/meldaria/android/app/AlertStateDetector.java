package ru.meldaria.android.app;

import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import ru.meldaria.d.Sensors;
import ru.meldaria.i.ICarLocation;
import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.support.CarStatesEnum;

/**
 * Finds alerts in the accelerometer data of the watchdog service, every run while the car state
 * is U: a poke (a jerk beyond the calibrated range), a tilt (wheels stolen when standing, the car
 * evacuated when moving) and a drive-away (average acceleration beyond max-acc).
 */
class AlertStateDetector extends MeldariaTimerTask {

    private static final String TAG = AlertStateDetector.class.getName();

    /**
     * Window of the recent jerk, the period of the detector's runs.
     */
    static final long JERK_WINDOW_IN_NS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Velocity gained within one run above which the car counts as moving, m/s.
     */
    static final float MOVING_VELOCITY = 0.3f;

    /**
     * Alert track: points kept before a send, and the window of the stop detection.
     */
    static final int TRACK_EVENTS = 100;

    static final long STOP_DETECTION_IN_MILLIS = 5000;

    static final long GET_LOCATION_PERIOD_IN_MILLIS = 1000;

    /**
     * Accelerometer data kept before an alert in the sensor data event.
     */
    static final long TRACK_BEFORE_ALERT_IN_NS = TimeUnit.SECONDS.toNanos(10);

    private final float sensorResolution;

    private final float measureRateInSeconds;

    private float[] gravity0;

    /**
     * Starts at -1, so the first run never matches a real sample count.
     */
    private int countOfValues = -1;

    /**
     * sensorResolution is slack added to the calibrated maximum jerk. measureRateInSeconds is only
     * logged.
     */
    AlertStateDetector(MeldariaApplication a, Timer alertTimer, float sensorResolution, float measureRateInSeconds) {
        super(a, alertTimer);
        this.sensorResolution = sensorResolution;
        this.measureRateInSeconds = measureRateInSeconds;
    }

    @Override
    protected void runIfNotPaused() {
        MeldariaApplication a = getApplicationContext();
        WatchdogService w = a.getWatchdogService();
        // The detector cancels itself for good once the service is gone or the car state is no
        // longer U. An alert sets it away from U.
        if (w == null || a.getCarState() != CarStatesEnum.U) {
            cancel();
            return;
        }
        // An unchanged sample count means no new accelerometer values arrived since the last run.
        // The run then pokes the wake lock and does not judge stale data.
        int count = w.accelerometerData.getCountOfValues();
        if (count == countOfValues) {
            Log.w(TAG, "no-sensor-values, measure rate " + measureRateInSeconds);
            w.wakeLockHack();
            return;
        }
        countOfValues = count;

        CarStatesEnum detected = null;
        // The square root of the largest squared value in the last 500 ms is compared with the
        // calibrated maximum plus the resolution. For example, calibrated 1.0, resolution 0.1 and
        // a largest squared value of 1.44 give 1.2 > 1.1, which is CP.
        Sensors.MinMaxSqValue jerk = Sensors.minMaxSqabsValue(w.accelerometerData, System.nanoTime(), JERK_WINDOW_IN_NS);
        Sensors.MinMaxSqValue calibrated = w.getMinMaxJerkValue();
        if (jerk != null && calibrated != null
                && Math.sqrt(jerk.maxValue) > calibrated.maxValue + sensorResolution) {
            detected = CarStatesEnum.CP;
        }
        float[] gravity = w.getGravity();
        // Velocity is reset on every read, so it holds only what was gained since the previous
        // run, about 500 ms.
        float[] velocity = w.getVelocityAndResetToZero();
        // The first run records the reference gravity. Later runs measure the tilt against that
        // one vector, which is never updated.
        if (gravity0 == null) {
            gravity0 = gravity;
        } else if (angleInDegrees(gravity0, gravity) > a.getFloat("critical-angle")) {
            // A tilt while moving faster than 0.3 m/s is CE, otherwise WS. A tilt overrides a poke
            // found in the same run.
            detected = length(velocity) > MOVING_VELOCITY ? CarStatesEnum.CE : CarStatesEnum.WS;
        }
        // Checked last, so CS overrides both a poke and a tilt found in the same run.
        if (w.getAverageAccelerationForLastSecond() > a.getFloat("max-acc")) {
            detected = CarStatesEnum.CS;
        }
        if (detected != null) {
            alert(a, w, detected);
        }
    }

    /**
     * Shows the alert, then after the push delay sends the alert and sensor data events, calls
     * the alert phone number and sends the alert track each period.
     */
    private void alert(final MeldariaApplication a, final WatchdogService w, final CarStatesEnum detected) {
        // Cancels this detector first, so no second alert starts while this one is handled.
        cancel();
        // Only the first detection since the state was U is kept.
        if (a.getFirstDetectionCarState() == CarStatesEnum.U) {
            a.setFirstDetectionCarState(detected);
        }
        w.setLastAlertTimeInNs(System.nanoTime());
        // The detected state is visible to updateAlertState and the listener. It is then replaced
        // by A for the push delay, and the delayed task sets it back.
        a.setCarState(detected);
        w.updateAlertState();
        IWatchdogAlertListener alertListener = w.getAlertListener();
        if (alertListener != null) {
            alertListener.afterAlert();
        }
        a.setCarState(CarStatesEnum.A);

        // The delay setting is converted from seconds to millis: 30 s gives 30000 ms. It is also
        // the period of the track sends. Math.max keeps that period at least 1, because Timer
        // rejects a period of 0.
        final long periodInMillis = TimeUnit.SECONDS.toMillis(
                a.getInt(IMobileAgentProfile.DELAY_PUSH_ALERT_EVENT_IN_SECONDS));
        timer.schedule(new SingleRunMeldariaTimerTask(a, timer) {
            @Override
            protected void runIfNotPaused() {
                UITaskFactory.sendAlertEvent(a, null);
                long now = System.nanoTime();
                // The span covers the time since the alert plus the 10 s before it. An alert 30 s
                // ago gives 40 s of data.
                byte[] track = w.getAccelerometerTrack(now, now - w.getLastAlertTimeInNs() + TRACK_BEFORE_ALERT_IN_NS);
                UITaskFactory.sendSensorTrackingEvent(a, "sensor-data-json", track, null);

                // Polls the location every second from now on, with 100 track points and a 5 s
                // stop detection window.
                timer.schedule(w.makeGetLocation(TRACK_EVENTS, a, timer, STOP_DETECTION_IN_MILLIS),
                        0, GET_LOCATION_PERIOD_IN_MILLIS);
                timer.schedule(new MeldariaTimerTask(a, timer) {
                    @Override
                    protected void runIfNotPaused() {
                        sendTrack(a, w);
                    }
                }, periodInMillis, Math.max(periodInMillis, 1));

                // An empty number means no call is made.
                String phoneNumber = a.getString(MainActivity.PHONE_NUMBER_EDITOR, "");
                if (!phoneNumber.isEmpty()) {
                    if (a.getBoolean(IMobileAgentProfile.MANAGE_WITH_DIALER)) {
                        w.makeOutboundCall(phoneNumber, 0);
                    } else {
                        w.makeAlertCall(phoneNumber);
                    }
                }
                // Puts back the detected state that A replaced during the delay.
                a.setCarState(detected);
            }
        }, periodInMillis);
    }

    private static void sendTrack(MeldariaApplication a, WatchdogService w) {
        List<? extends ICarLocation> track = w.getAlertTrack();
        // Clears the track before sending, so points that arrive during the send go into the next
        // batch.
        if (!track.isEmpty()) {
            w.clearAlertTrack();
            UITaskFactory.sendAlertTrackEvent(a, track, null);
        }
        // A coordinate of exactly 0 counts as no fix, and the GSM event is sent instead.
        if (w.getLat() != 0 && w.getLon() != 0) {
            UITaskFactory.sendGpsEvent(a, null);
        } else {
            UITaskFactory.sendGsmEvent(a, null);
        }
    }

    private static float length(float[] v) {
        return (float) Math.sqrt(NumericTools.sq(v[0]) + NumericTools.sq(v[1]) + NumericTools.sq(v[2]));
    }

    private static double angleInDegrees(float[] g0, float[] g1) {
        // A zero-length vector makes cos NaN. The angle is then NaN and never exceeds the critical
        // angle.
        double cos = (g0[0] * g1[0] + g0[1] * g1[1] + g0[2] * g1[2]) / (length(g0) * length(g1));
        // Clamps cos to [-1, 1], because rounding can push it just outside that range, where acos
        // gives NaN. For example, (0,0,9.8) against (0,9.8,0) gives cos 0, which is 90 degrees.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }
}
