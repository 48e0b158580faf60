/*
 * Runs the car-guarding background service. Once onStart has looked up the accelerometer,
 * telephony and location managers, start() records the sound settings and calibrates the
 * accelerometer until its readings settle. It then counts down the start delay and schedules an
 * AlertStateDetector on alertTimer every 500 ms. Location fixes from GPS, network and the serving
 * cell are written into shared fields such as lat, lon, acc, lac and cid, which the getters, the
 * command executor and the GetLocation track task read. stop() cancels the timers and location
 * threads, restores ringer, screen and GPS, and sets the app state to CASO, which the running
 * loops poll to end themselves. onCreate also starts a Netty TCP server whose commands reach
 * WatchdogServiceExecutor.
 */
package ru.meldaria.android.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import ru.meldaria.android.util.TextTools;
import ru.meldaria.android.util.UCExecutor;
import ru.meldaria.android.util.UCServerHandler;
import ru.meldaria.d.Sensors;
import ru.meldaria.g.Locations;
import ru.meldaria.i.ICarLocation;
import ru.meldaria.i.ILocation;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;
import ru.meldaria.i.support.DBLinks;
import ru.meldaria.i.support.EventClassesEnum;
import ru.meldaria.i.support.UserCommandTypesEnum;
import ru.meldaria.j.ErrorMessage;
import ru.meldaria.j.EventWithAtach;
import ru.meldaria.j.StandardResponse;
import ru.meldaria.j.ext.SensorData;
import ru.meldaria.j.support.SensorDataPusher;

/**
 * Watchdog service watching the accelerometer and location of the guarded car.
 */
public class WatchdogService extends MeldariaService {

    public static final String WATCHDOG_SERVICE_CHECK_POINT = "watchdog-service-check-point";

    public static final String TAG = WatchdogService.class.getSimpleName();

    /**
     * Key for shared preferences, value folder where write track.
     */
    public static final String WATCHDOG_SERVICE_SAVE_INTO_FOLDER_KEY = "save_into_folder_editor_text";

    /**
     * Key for shared preferences, value TCP port of the user commands server.
     */
    public static final String UC_PORT_KEY = "uc-port";

    public static final int DEFAULT_UC_PORT = 7571;

    /**
     * Netty bootstrap for the user-command server, set by startUCExecutor only when both a user id
     * and an agent id are stored. Otherwise it stays null, and onDestroy then skips the shutdown.
     */
    private ServerBootstrap ucServer;

    /**
     * Channel bound by ucServer; onDestroy closes it and waits before releasing the server's
     * thread pools.
     */
    private Channel ucChannel;

    /**
     * Created by start() and cancelled and nulled by stop(). It carries the switch-off task, the
     * minute ticker and the task that ends the single location update, so startSwitchOffTimer does
     * nothing while it is null.
     */
    Timer timer;

    /**
     * Replaced by resetAlertTimer on each startMeasure and used by startAlertDetection to run the
     * detector every 500 ms. isStopped reports a stopped watch by this field being null.
     */
    Timer alertTimer;

    /**
     * Timer for the countdown before watching starts.
     */
    Timer countdownTimer;

    /**
     * Timer only for calabration.
     */
    Timer calibrationTimer;

    /**
     * Gives the single-update listener its own looper: requestLocationUpdates is called from
     * onLooperPrepared, so callbacks arrive on this thread and not on the main one.
     */
    HandlerThread singleUpdateLocationListenerThread;

    /**
     * Looper thread for the alert-track listener, started by
     * registrationAlertTrackLocationListener and quit by stopGPSUpdateAlert.
     */
    HandlerThread alertTrackLocationListenerThread;

    protected LocationManager locationManager;

    protected TelephonyManager telephonyManager;

    protected PhoneStateListener phoneStateListener;

    private PhoneCallListener phoneCallListener;

    protected SensorManager sensorManager;

    boolean isGpsEnabled;

    /**
     * GPS provider state captured at start(). stop() turns GPS off only when it is enabled now but
     * was not at start, so a user who had GPS on keeps it.
     */
    boolean prevGpsEnabled;

    /**
     * Whether the device has a GPS provider at all; set by initPhone and checked before start()
     * tries to enable GPS.
     */
    boolean isGpsAvailable;

    boolean isNetworkEnabled;

    boolean isNetworkRoaming;

    /**
     * Latitude in the integer form produced by Locations.integerLatitude; 0 means no fix, as set
     * by resetLocation and tested in pushLocation.
     */
    int lat;

    int lon;

    /**
     * Accuracy in meters times 100, rounded; for example an accuracy of 12.5 m is stored as 1250.
     * It keeps its last value when a fix carries no accuracy.
     */
    int acc;

    int mcc;

    int mnc;

    /**
     * Location area code of the serving cell; -1 means unknown, and pushLocation drops a point
     * that has neither coordinates nor a known cell.
     */
    int lac = -1;

    int cid = -1;

    int gsmSignalStrength = -1;

    int gsmBitErrorRate = -1;

    /**
     * Wall-clock milliseconds of the last cell read or of the last-known fix applied by
     * updateCoordinates. The listener callbacks do not update it, and the WAY command reports it.
     */
    long time;

    Sensor sensor;

    /**
     * Caluculated on calibration measure rate in seconds. Depends on hardware
     * manufacturer and sensor used.
     */
    private float measureRateInSeconds;

    /**
     * Jerk range accepted by the calibration task and kept for getMinMaxJerkValue; it stays null
     * until calibration succeeds.
     */
    protected Sensors.MinMaxSqValue minMaxJerkValue;

    /**
     * Running on a calibration time, in seconds.
     */
    private float calibrationTime;

    /**
     * Buffer for calibration readings, sized for 3000 measures; the calibration task looks at its
     * last 3 s.
     */
    SensorData calibrationData = Sensors.makeForNMeasures( 3000 );

    /**
     * Main accelerometer buffer, sized for 45000 measures. It is read by the alert-track filter,
     * the average-acceleration query and the track export.
     */
    SensorData accelerometerData = Sensors.makeForNMeasures(45000);

    /**
     * Feeds every sensor event into both buffers through SensorDataPusher. It is unregistered by
     * stop() and re-registered by registrationSensorListener.
     */
    AccSensorListener sensorEventListener = new AccSensorListener( accelerometerData, calibrationData );

    private IWatchdogAlertListener alertListener;

    private BeepService beepService;

    private boolean mIsBound = false;

    /**
     * Task collecting the alert track.
     */
    private GetLocation getLocationTask;

    /*
     * Listener for a single location update after watching starts.
     */
    LocationListener singleUpdateLocationListener = new SingleUpdateWatchdogLocationListener();

    /*
     * Listener for location updates of the alert track.
     */
    LocationListener alertTrackLocationListener = new AlertTrackLocationListener();

    /**
     * Sensor resolution multiplied by 100, set on calibration.
     */
    private float sensorResolution;

    /**
     * Alert time in System.nanoTime units, attached by getAccelerometerTrack(long, long) to the
     * exported data.
     */
    private long lastAlertTimeInNs;

    /**
     * Defines in millis, how long watchdog must be running.
     */
    private long ttlForWatchInMillis;

    /**
     * Wall-clock time at which the single-update listener was registered, used only to log how
     * long the first accurate fix took.
     */
    private long timerSingleUpdateLocationStart;

    /**
     * Start time of the alert track location updates.
     */
    private long timerAlertTrackUpdateLocationStart;

    /**
     * Altitude in centimeters; Integer.MIN_VALUE marks a missing altitude and is restored by
     * resetLocation.
     */
    int alt = Integer.MIN_VALUE;

    /**
     * Speed in meters per second from the last fix, set to 0 when the fix has no speed.
     */
    float vel;

    /**
     * Ringer mode saved by start()'s sound thread before it silences the phone. stop() restores
     * it, and beeps are played only when it was normal.
     */
    int ringerMode;

    int resetErrCount = 0;

    boolean notRated;

    boolean notCalibrated;

    /**
     * Position and velocity vectors that getPositionAndResetToZero returns and then zeroes,
     * together with the listener's sums.
     */
    private float[] position = new float[3];

    private float[] positionConst = new float[3];

    private float[] velocity = new float[3];

    private float[] velocityConst = new float[3];

    float[] err = new float[3];

    {
        // The instance initializer runs before any constructor body, and because the field
        // declaration further down has no initializer, the connection assigned here is kept.
        beepConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use
                // to interact with the service.  Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                beepService = ((BeepService.ServiceBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                // Because it is running in our same process, we should never
                // see this happen.
                beepService = null;
            }
        };

    }

    private ServiceConnection beepConnection;

    /**
     * Returned by onBind so clients in the same process can call getService and reach this
     * instance directly.
     */
    private final IBinder whatchdogBinder = new WhatchdogBinder();

    /**
     * mIsBound tells doUnbindBeepService whether there is a connection to detach. onStart binds
     * the same connection directly without setting this flag.
     */
    void doBindBeepService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(this, BeepService.class),
                beepConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindBeepService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(beepConnection);
            mIsBound = false;
        }
    }

    public IBinder onBind(Intent intent) {
        return whatchdogBinder;
    }

    /**
     * Does nothing while the car state is A. onStart must already have set sensor, locationManager
     * and telephonyManager, and any throwable is logged, not rethrown.
     */
    public void start() {
        if (super.getA().getCarState() != CarStatesEnum.A) {
            try {
                startMeasure();

                resetLocation();

                isGpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                prevGpsEnabled = isGpsEnabled;
                // GPS is switched on only when the device has it and it is off; prevGpsEnabled
                // keeps the earlier state so stop() can revert it.
                if (!isGpsEnabled && isGpsAvailable) {
                    turnGPSOn();
                }
                isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Runs on its own thread so the one-second sleep and the vibration do not block
                // the caller. It records the ringer mode, beeps if sound is on, waits 1 s,
                // vibrates 500 ms and then silences the phone. An interrupt ends it before the
                // phone is silenced.
                Thread setupSoundModeThread = new Thread(new Runnable() {
                    public void run() {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        ringerMode = audioManager.getRingerMode();

                        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && beepService != null) {
                            beepService.beepCac();
                        }
                        try {
                            Thread.sleep(1000);
                            vibro(500);
                        } catch (InterruptedException e) {
                            return;
                        }

                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                });
                setupSoundModeThread.start();

                /** Yield control thread. */
                Thread.yield();

                // Created after startMeasure and before the single-update registration, which
                // schedules its stop task on this timer and would fail with a null timer.
                timer = new Timer("GeneralWatchdogServiceTimer");

                // Listens to every fix for at most 5 minutes: 5 MINUTES converts to 300000 ms,
                // after which a timer task removes the listener even without an accurate fix.
                registrationSingleUpdateLocationListener(5, TimeUnit.MINUTES);

                // Seeds the location fields right away from the cell and the last known fixes,
                // before any listener callback arrives.
                updateLocation();
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
    }

    /**
     * Schedules the switch-off after whatchTtlInMillis, plus a ticker that runs every minute from
     * one minute on and updates the remaining time. For a 90-minute watch, the first tick finds
     * about 89 minutes left and displays 1:29.
     */
    public void startSwitchOffTimer(long whatchTtlInMillis) {
        if (timer != null) {
            ttlForWatchInMillis = whatchTtlInMillis;

            // Absolute wall-clock end of the watch; each tick derives the remaining time from it,
            // so a late tick does not drift.
            final long stopTimer = System.currentTimeMillis() + whatchTtlInMillis;

            timer.schedule(new TimerTask() {
                public void run() {
                    // switchOffWithStatus works on its own thread, so this timer thread is freed
                    // at once.
                    switchOffWithStatus("Выключено по таймеру");
                }
            }, whatchTtlInMillis);

            long updateTimerDelayInMillis = TimeUnit.MINUTES.toMillis(1);
            timer.schedule(new TimerTask() {
                public void run() {
                    // The ticker ends itself once the app state is CASO, which stop() sets.
                    if (getA().getAppState() == AppStatesEnum.CASO) {
                        cancel();
                        return;
                    }

                    long restTime = stopTimer - System.currentTimeMillis();
                    // toMinutes truncates toward zero, so a remaining time between 0 and -59999 ms
                    // still yields 0 and shows 0:00. The ticker cancels only once a full minute
                    // has passed the end.
                    long restMinutes = TimeUnit.MILLISECONDS.toMinutes(restTime);
                    if (restMinutes < 0) {
                        cancel();
                    } else {
                        displayRestOfTime(restMinutes);
                        // Keeps ttlForWatchInMillis equal to the remaining time, so
                        // getRestTTLForWatchInMillis lags by at most one tick.
                        ttlForWatchInMillis = restTime;
                    }
                }
            }, updateTimerDelayInMillis, updateTimerDelayInMillis);
        }
    }

    /**
     * First broadcasts a GPS-enabled change, then reads the allowed-provider list from secure
     * settings. turnGPSOff sends the identical settings-widget broadcast, so each method sends it
     * only when the list shows GPS in the opposite state.
     */
    @SuppressWarnings("deprecation")
    private void turnGPSOn() {

        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", true);
        super.getA().sendBroadcast(intent);

        String provider = Settings.Secure.getString(super
                .getA().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            super.getA().sendBroadcast(poke);
        }
    }

    /**
     * Sends the same settings-widget broadcast as turnGPSOn, and only when the allowed-provider
     * list contains gps. stop() calls it only if start() found GPS off.
     */
    @SuppressWarnings("deprecation")
    private void turnGPSOff() {
        String provider = Settings.Secure.getString(super
                .getA().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider.contains("gps")) { //if gps is enabled
            Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            super.getA().sendBroadcast(poke);
        }
    }

    /**
     * Marks the location as unknown: 0 coordinates, no altitude and cell -1. It leaves acc, mcc,
     * mnc and vel as they were, so pushLocation recognizes an empty point by lat, lon, lac and
     * cid.
     */
    protected void resetLocation() {
        lat = 0;
        lon = 0;
        alt = Integer.MIN_VALUE;
        lac = -1;
        cid = -1;
    }

    /**
     * minTimeInMillis is an amount in timeUnit, not in milliseconds. The listener itself asks for
     * every fix (interval 0), and only the scheduled task bounds how long it runs. Requires timer
     * to be non-null.
     */
    private void registrationSingleUpdateLocationListener(long minTimeInMillis, TimeUnit timeUnit) {
        // Removes an earlier single-update registration and quits its thread, so repeated calls do
        // not stack listeners.
        stopGPSUpdateSingle();
        singleUpdateLocationListenerThread = new HandlerThread("SingleUpdateLocationListenerThread") {
            protected void onLooperPrepared() {
                setLocationListener(singleUpdateLocationListener, 0);
            }
        };
        singleUpdateLocationListenerThread.start();

        long minTimeInMillisForSingleUpdate = TimeUnit.MILLISECONDS.convert(minTimeInMillis, timeUnit);
        timer.schedule(new TimerTask() {
            public void run() {
                stopGPSUpdateSingle();
            }
        }, minTimeInMillisForSingleUpdate);

        timerSingleUpdateLocationStart = System.currentTimeMillis();
    }

    /**
     * Unlike the single update, this registration has no timed end; it lasts until
     * stopGPSUpdateAlert runs from stop() or from the next registration.
     */
    private void registrationAlertTrackLocationListener(final long minTimeInMillis) {
        stopGPSUpdateAlert();
        alertTrackLocationListenerThread = new HandlerThread("AlertTrackLocationListenerThread") {
            public void onLooperPrepared() {
                setLocationListener(alertTrackLocationListener, minTimeInMillis);
            }

        };
        alertTrackLocationListenerThread.start();

        timerAlertTrackUpdateLocationStart = System.currentTimeMillis();
    }

    /**
     * Registers the listener with each provider whose flag is set, with a minimum distance of 0.
     * It runs inside onLooperPrepared, so updates are delivered to that HandlerThread's looper.
     * With both flags false, no updates come.
     */
    private void setLocationListener(LocationListener listener, long minTime) {
        if (isGpsEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minTime, 0, listener);
        }
        if (isNetworkEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minTime, 0, listener);
        }
    }


    private void initPhone() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listeners of an earlier start are replaced, not kept beside the new ones.
        stopPhoneListeners();
        // Roaming is read once per onStart and not refreshed later.
        isNetworkRoaming = telephonyManager.isNetworkRoaming();
        phoneStateListener = new CellularNetworkStateListener(super.getA());
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);


        // initPhone also gets the location manager, so it must run before start() or
        // updateLocation use locationManager.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        isGpsAvailable = locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    /**
     * Both listeners are created together in initPhone, so testing one of them covers both.
     */
    private void stopPhoneListeners() {
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Repeats start()'s guard for car state A. It copies the sensor description into the buffer,
     * resets both buffers and the alert timer, and registers the listener. It then starts three
     * stages: a watcher waiting for sensor events, a calibration task, and a per-second countdown
     * for the start delay.
     */
    private void startMeasure() {
        if (super.getA().getCarState() != CarStatesEnum.A) {

            accelerometerData.setMaximumRange(sensor.getMaximumRange());
            accelerometerData.setMinDelay(sensor.getMinDelay());
            accelerometerData.setName(sensor.getName());
            accelerometerData.setPower(sensor.getPower());
            accelerometerData.setResolution(sensor.getResolution());
            accelerometerData.setType(sensor.getType());
            accelerometerData.setVendor(sensor.getVendor());
            accelerometerData.setVersion(sensor.getVersion());
            accelerometerData.setCountOfValues(0);
            // preparingMode on the main buffer makes getAccelerometerTrack use the debug shrink;
            // startMeasure sets it and this class does not clear it.
            accelerometerData.preparingMode = true;

            // The timers are created lazily because stop() and destroyCalibrationTimer cancel and
            // null them, and a cancelled Timer cannot take new tasks.
            if (calibrationTimer == null) {
                calibrationTimer = new Timer("CallibrationTimer");
            }
            if (countdownTimer == null) {
                countdownTimer = new Timer("CountdownTimer");
            }

            notRated = true;
            notCalibrated = true;

            resetAlertTimer();

            registrationSensorListener();

            // Start delay in seconds from the settings; both the calibration result and the
            // countdown measure it from calibrationStart.
            final int delayStartInSeconds = getA().getInt("watchdog-service-start-delay-in-seconds");
            final long calibrationStart = System.nanoTime();

            calibrationData.setCountOfValues(0);
            calibrationData.preparingMode = false;
            sensorEventListener.switchOnCalibration();

            /** Jerk values range before signal anylize to beep. */
            final TimerTask calibrationTask = new TimerTask() {
                // Every 500 ms it looks at the last 3 s (3000000000 ns) of calibration data. The
                // spread is the square root of the largest squared magnitude, and rms is the root
                // of the mean square. Readings count as settled when that spread is at most
                // 2·e·rms, about 5.44·rms; with rms 0.2 the limit is about 1.087. A missing window
                // keeps the previous spread.
                public void run() {
                    Log.d(TAG, "start-calibration");
                    // The listener's base time is set when calibration starts, not when the sensor
                    // was registered.
                    sensorEventListener.setBaseTime(System.currentTimeMillis());

                    float maxJerk = 0;
                    // Resolution is scaled by 100 here; AlertStateDetector receives this scaled
                    // value.
                    sensorResolution = 100 * sensor.getResolution();
                    Sensors.MinMaxSqValue minMaxValue;
                    Sensors.MinMaxSqValue minMaxAbsValue = new Sensors.MinMaxSqValue(0, Float.MAX_VALUE, 0);

                    while(true) {
                        try {
                            long currentTimeInNs = System.nanoTime();
                            minMaxValue = Sensors.minMaxSqabsValue(calibrationData, currentTimeInNs, 3000000000L);
                            float rms = Sensors.averageSqabsValue(calibrationData, currentTimeInNs, 3000000000L);
                            if (rms > 0) {
                                rms = FloatMath.sqrt(rms);
                            }
                            if (minMaxValue != null) {
                                minMaxAbsValue = new Sensors.MinMaxSqValue(0, FloatMath.sqrt(minMaxValue.maxValue), 0);
                            }

                            // maxJerk keeps the largest jerk maximum seen across all passes of the
                            // loop.
                            maxJerk = Math.max(maxJerk, minMaxAbsValue.maxValue);

                            Thread.sleep(500);
                            // stop() sets CASO, and this check lets the loop end itself, since
                            // cancelling its Timer does not interrupt a running task.
                            if (getA().getAppState() == AppStatesEnum.CASO) {
                                return;
                            }
                            // Calibrated when the jerk range is small enough against the mean value
                            if (!(minMaxAbsValue.maxValue - minMaxAbsValue.minValue > 2 * Math.E * rms )) {
                                minMaxJerkValue = minMaxAbsValue;

                                // Elapsed nanoseconds divided by 1000 and then by 1e6 give
                                // seconds. measureRateInSeconds is seconds per sample, so 12 s
                                // over 120 samples gives 0.1. A zero count yields float Infinity
                                // rather than an exception.
                                calibrationTime = (System.nanoTime() - calibrationStart)/ 1000 / 1e6f;
                                measureRateInSeconds = calibrationTime / calibrationData.getCountOfValues();

                                // Elapsed milliseconds since calibrationStart. With a 60 s delay
                                // and 20 s spent calibrating, realDelay is 40000 ms; if
                                // calibration outlasted the delay, detection starts at once.
                                long delayEnd = (System.nanoTime() - calibrationStart) / 1000000;
                                long realDelay = delayStartInSeconds * 1000 - delayEnd;
                                startAlertDetection(realDelay > 0 ? realDelay : 0);

                                // Cancelling the timer from inside its own task lets this run
                                // finish; it also resets the sensor thread id, and the return ends
                                // the loop.
                                destroyCalibrationTimer();
                                return;
                            }
                        } catch (Throwable t) {
                            Log.wtf(TAG, t);
                            return;
                        }
                    }
                }

            };

            //wait while dead, blocked sensor
            calibrationTimer.schedule(new TimerTask() {
                // Polls every 500 ms until the listener reports a sensor thread id. The check
                // happens before the increment, so the 60th poll (about 30 s) vibrates, the 120th
                // (about 60 s) wakes the screen, and the 242nd (about 121 s) switches the watch
                // off.
                public void run() {
                    try {
                        int slow = 0;
                        while (sensorEventListener.getSensorTid() == -1) {
                            Thread.sleep(500);
                            if (slow++ > 240) {
                                switchOffWithStatus("Завис акселерометр");
                                return;
                            }
                            if (slow == 120) {
                                switchOnScreen();
                            }
                            if (slow == 60) {
                                vibro(500);
                            }
                        }
                        // Raises the sensor thread to priority -20 and only then schedules
                        // calibration 8 s later on the same timer, so calibration never starts
                        // without sensor events.
                        Process.setThreadPriority(sensorEventListener.getSensorTid(), -20);
                        calibrationTimer.schedule(calibrationTask, 8000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, 1);

            // Runs every second from 1 ms on. It stops when the app state is CASO or the car state
            // is no longer U, and otherwise shows the remaining delay.
            TimerTask countdownTimerTask = new TimerTask() {
                final long nsInSecond = 1000L * 1000L * 1000L; //ns
                // Both instants are reduced to whole seconds before subtracting, so the countdown
                // steps exactly once per elapsed second.
                final long seconds0 = calibrationStart / nsInSecond;

                public void run() {
                    if (getA().getAppState() == AppStatesEnum.CASO) {
                        cancel();
                        return;
                    }

                    if (getA().getCarState() != CarStatesEnum.U) {
                        cancel();
                        return;
                    }

                    long nanoTimeNow = System.nanoTime() / nsInSecond;
                    // For a 90 s delay and 5 elapsed seconds, counterTime is 85 and the text reads
                    // 1:25. At 0 or below, the final text is shown, airplane mode is optionally
                    // switched on and the task ends.
                    int counterTime = delayStartInSeconds - (int) (nanoTimeNow - seconds0);
                    if (counterTime < 1) {
                        if (alertListener != null) {
                            alertListener.beforeAlert(
                                    getResources().getString(R.string.watch), false);
                        }
                        if (getA().getBoolean( "enable-energy-saving-mode" )) {
                            AirplaneMode airplaneMode = new AirplaneMode(getA());
                            airplaneMode.switchOn();
                        }
                        cancel();
                    } else if (alertListener != null) {
                        alertListener.beforeAlert(String.format("%s:%02d%n", counterTime / 60, counterTime % 60), false);
                    }
                }
            };

            countdownTimer.schedule(countdownTimerTask, 1, 1000);
        }
    }

    /**
     * Switch off watching in a separate thread and show the status text.
     * @param watchdogStatusText
     */
    protected void switchOffWithStatus( final String watchdogStatusText ) {
        // Runs on a new thread so timer threads calling it are released at once. Nothing happens
        // when no user-command executor is registered.
        Thread thread = new Thread( new Runnable() {
            public void run() {
                IUserCommandsExecutor userCommandExecutor = getA().getUserCommandsExecutor();
                if (userCommandExecutor != null) {
                    userCommandExecutor.switchOffWatch();
                    userCommandExecutor.safetySetTextOutput(R.id.whatchdog_status_text, watchdogStatusText, false, false, true);
                }
            }
        } );
        thread.start();
    }

    /**
     *
     * @param delayInMillis start delay in millis from current timestamp
     */
    private void startAlertDetection(long delayInMillis) {
        // Starts detection only when the car state is U. The detector gets alertTimer, the scaled
        // resolution and the calibrated seconds per sample, and repeats every 500 ms after
        // delayInMillis.
        if (getA().getCarState() == CarStatesEnum.U) {
            AlertStateDetector alertStateDetector;
            alertStateDetector = new AlertStateDetector(getA(), alertTimer, sensorResolution, measureRateInSeconds);
            alertTimer.schedule(alertStateDetector, delayInMillis, 500);
        }
    }

    /**
     * Cancelling the old timer drops detectors from an earlier start; a new Timer is needed
     * because a cancelled one rejects new tasks.
     */
    private void resetAlertTimer() {
        if (alertTimer != null) {
            Log.d(TAG, "reset-alert-timer");
            alertTimer.cancel();
        }
        alertTimer = new Timer("AlertTimer");
    }

    /**
     * Takes the first accelerometer the manager lists; with none, sensor stays null and
     * registrationSensorListener skips the registration.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> accSensors = sensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (accSensors.isEmpty()) {
            Log.d(TAG, "No accelerometer sensors");
        } else {
            if (accSensors.size() > 1) {
                Log.w(TAG, "Many accelerometer sensors");
            }
            sensor = accSensors.get(0);
        }
    }

    /**
     * Show input dialog for writing accelerometer track into file.
     * @param uiContext
     */
    public void showSaveAccerometerTrack( Context uiContext ) {
        // The title depends on whether a folder is already stored. The field is prefilled with it,
        // and the positive button passes the typed text to saveAccelerometerTrackIntoFolder.
        AlertDialog.Builder saveDialog = new AlertDialog.Builder( uiContext );
        String fileName = getA().getString( WATCHDOG_SERVICE_SAVE_INTO_FOLDER_KEY, "" );
        saveDialog.setTitle( fileName.isEmpty() ? R.string.save_into_file_dialog_title_u : R.string.save_into_file_dialog_title );

        LinearLayout linearLayout = new LinearLayout( uiContext );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayout.setPadding( 10, 0, 10, 0 );

        final AutoCompleteTextView folderNameEditor = new AutoCompleteTextView( uiContext );
        folderNameEditor.setTextAppearance( uiContext, android.R.style.TextAppearance_Large );
        folderNameEditor.setHint( R.string.save_into_folder_editor_hint );
        folderNameEditor.setText( fileName );
        folderNameEditor.setEms( 10 );
        folderNameEditor.setInputType( InputType.TYPE_TEXT_VARIATION_URI );
        folderNameEditor.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        folderNameEditor.setTextColor( getResources().getColor( R.color.save_into_file_editor_text_color ) );
        folderNameEditor.setKeepScreenOn( true );
        folderNameEditor.setSingleLine( true );

        // Suggestions list only subdirectories of the folder most recently typed.
        final FolderContentAdapter suggestionAdapter = new FolderContentAdapter(uiContext, R.layout.file_row);
        suggestionAdapter.setFilter( new FileFilter(){
            public boolean accept( File file ) {
                return file.isDirectory();
            }
        });

        folderNameEditor.addTextChangedListener( new TextWatcher() {

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
            public void onTextChanged( CharSequence s, int start, int before, int count ) { }

            // Each time the text names an existing directory, the suggestions switch to it and the
            // preference is written at once, so the folder is remembered even if the dialog is
            // cancelled.
            public void afterTextChanged( Editable s ) {
                File folder = new File( s.toString() );
                if (folder.exists() && folder.isDirectory()) {
                    suggestionAdapter.setFolder(folder);
                    getA().setString(WATCHDOG_SERVICE_SAVE_INTO_FOLDER_KEY,folder.getAbsolutePath());
                }
            }
        });

        folderNameEditor.setAdapter( suggestionAdapter );
        linearLayout.addView( folderNameEditor );
        saveDialog.setView( linearLayout );
        saveDialog.setPositiveButton( R.string.save_into_folder_dialog_positive_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                File folder = new File(folderNameEditor.getText().toString());
                saveAccelerometerTrackIntoFolder(folder);
            }
        } );
        saveDialog.setNegativeButton( R.string.save_into_folder_dialog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
            }
        } );
        saveDialog.show();
    }

    /**
     * Edits two floats from the default shared preferences, shown with defaults 25.0 and 2.0 when
     * unset, and saves them through setFloat on the positive button.
     */
    public void showDebugSettingsDialog( Context uiContext ) {
        AlertDialog.Builder debugSettingsDialog = new AlertDialog.Builder( uiContext );

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this.getA() );
        String maxAcc = String.valueOf(preferences.getFloat( "max-acc", 25.0f ));
        String criticalAngle = String.valueOf(preferences.getFloat( "critical-angle", 2.0f ));

        debugSettingsDialog.setTitle( R.string.debug_settings_dialog_title );

        LinearLayout linearLayout = new LinearLayout( uiContext );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayout.setPadding( 10, 0, 10, 0 );

        final EditText maxAccEditor = new EditText( uiContext );
        maxAccEditor.setTextAppearance( uiContext, android.R.style.TextAppearance_Large );
        maxAccEditor.setText( maxAcc );
        maxAccEditor.setEms( 10 );
        maxAccEditor.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        maxAccEditor.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        maxAccEditor.setHint( R.string.maxacc_hint );
        maxAccEditor.setTextColor( getResources().getColor( R.color.debug_settings_editors_text_color ) );
        maxAccEditor.setKeepScreenOn( true );
        maxAccEditor.setSingleLine( true );

        TextView maxAccEditorHint = new TextView( uiContext );
        maxAccEditorHint.setTextAppearance( uiContext, android.R.style.TextAppearance_Large );
        maxAccEditorHint.setText( R.string.maxacc_hint );
        maxAccEditorHint.setEms( 10 );
        maxAccEditorHint.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );

        linearLayout.addView( maxAccEditorHint );
        linearLayout.addView( maxAccEditor );

        final EditText criticalAngleEditor = new EditText( uiContext );
        criticalAngleEditor.setTextAppearance( uiContext, android.R.style.TextAppearance_Large );
        criticalAngleEditor.setText( criticalAngle );
        criticalAngleEditor.setEms( 10 );
        criticalAngleEditor.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        criticalAngleEditor.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        criticalAngleEditor.setHint( R.string.asd_angle_hint );
        criticalAngleEditor.setTextColor( getResources().getColor( R.color.debug_settings_editors_text_color ) );
        criticalAngleEditor.setKeepScreenOn( true );
        criticalAngleEditor.setSingleLine( true );

        TextView criticalAngleEditorHint = new TextView( uiContext );
        criticalAngleEditorHint.setTextAppearance( uiContext, android.R.style.TextAppearance_Large );
        criticalAngleEditorHint.setText( R.string.asd_angle_hint );
        criticalAngleEditorHint.setEms( 10 );
        criticalAngleEditorHint.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );

        linearLayout.addView( criticalAngleEditorHint );
        linearLayout.addView( criticalAngleEditor );

        debugSettingsDialog.setView( linearLayout );

        debugSettingsDialog.setPositiveButton( R.string.debug_settings_dialog_positive_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                try {
                    // Values are parsed and saved one after the other, so if only the second parse
                    // fails, max-acc is already saved and critical-angle is unchanged; the error
                    // is only logged.
                    float maxAcc = Float.valueOf(maxAccEditor.getText().toString());
                    getA().setFloat("max-acc", maxAcc);
                    float criticalAngle = Float.valueOf(criticalAngleEditor.getText().toString());
                    getA().setFloat("critical-angle", criticalAngle);
                } catch (Throwable t) {
                    Log.wtf(TAG, t);
                }
            }
        } );
        debugSettingsDialog.setNegativeButton( R.string.debug_settings_dialog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
            }
        } );
        debugSettingsDialog.show();
    }

    /**
     *
     * @param folder
     * @return true wrote is successfull.
     */
    public boolean saveAccelerometerTrackIntoFolder( File folder ) {
        // A null folder throws IllegalArgumentException, and a path that is not a directory only
        // posts a status and returns false. Otherwise it writes the event as JSON into a file
        // named by a 14-digit local timestamp. Two saves within the same second target the same
        // name, and the later one replaces the earlier.
        boolean retval = false;
        if (folder == null) {
            throw new IllegalArgumentException();
        }
        if (!folder.isDirectory()) {
            super.getA().debugStatus("Папка отключена,\nтрек не сохранен");
        } else {
            try {
                ObjectMapper om = new ObjectMapper();
                EventWithAtach event12 = new EventWithAtach();
                event12.setEventClassId(DBLinks.link(EventClassesEnum.STDE));
                event12.setDescription("Stored track at " + new Date());

                // Content is the JSON bytes of the shrunk buffer from getAccelerometerTrack, which
                // may be null if that conversion failed.
                byte[] accelerometerTrack = getAccelerometerTrack();
                event12.setContent(accelerometerTrack);

                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = "event12-" + dateTimeFormat.format(new Date())+ ".json";
                FileOutputStream fos = new FileOutputStream(new File(folder, fileName));
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                om.writeValue(bos, event12);
                super.getA().debugStatus("Трек сохранен");
                retval = true;
            } catch (Throwable t) {
                super.getA().debugStatus(t.getLocalizedMessage());
                Log.wtf(TAG, t);
            }
        }
        return retval;
    }

    /**
     * True before the first startMeasure and after stop(), the two times alertTimer is null.
     */
    public boolean isStopped() {
        return alertTimer == null;
    }

    /**
     * Skipped entirely in car state A. It cancels and nulls every timer, closes the track log and
     * stops the location listeners, then undoes the screen, sensor, sound and GPS changes. Only
     * after that does it set CASO, which tells loops already running to end.
     */
    public void stop() {
        if (super.getA().getCarState() != CarStatesEnum.A) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer = null;
            }
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (calibrationTimer != null) {
                calibrationTimer.cancel();
                calibrationTimer = null;
            }
            if (getLocationTask != null) {
                getLocationTask.stop();
                getLocationTask.cancel();
            }

            // Called again even though the timer is already null, because it also resets the
            // sensor thread id to -1, so the next startMeasure waits for fresh sensor events.
            destroyCalibrationTimer();
            stopGPSUpdateSingle();
            stopGPSUpdateAlert();

            //Disable hack using
            if (generateUserActivityThread != null) {
                // stopThread interrupts the thread and restores the screen; without a thread,
                // restoreScreen still undoes a screen woken by the calibration watcher.
                generateUserActivityThread.stopThread();
                generateUserActivityThread = null;
            } else {
                restoreScreen();
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Restores the ringer mode saved by start()'s sound thread, and plays the switch-off
            // beep only if that mode was normal.
            audioManager.setRingerMode(ringerMode);
            if (beepService != null && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                beepService.beepCaso();
            }

            // isGpsEnabled may have been refreshed by updateGpsLocation, so GPS is turned off only
            // if it is on now and was off when start() ran.
            if (isGpsEnabled && !prevGpsEnabled) {
                turnGPSOff();
            }

            getA().setAppState(AppStatesEnum.CASO);

            if (alertListener != null && super.getA().getCarState() == CarStatesEnum.U) {
                alertListener.beforeAlert(getResources().getString(R.string.not_watch), false);
            }
        }
    }


    /**
     * The null check allows a call before initPhone. Quitting the looper ends the thread's
     * delivery of location callbacks.
     */
    private void stopGPSUpdateAlert() {
        if (locationManager != null) {
            locationManager.removeUpdates(alertTrackLocationListener);
        }
        if (alertTrackLocationListenerThread != null) {
            alertTrackLocationListenerThread.quit();
        }
    }

    private void stopGPSUpdateSingle() {
        if (locationManager != null) {
            locationManager.removeUpdates(singleUpdateLocationListener);
        }
        if (singleUpdateLocationListenerThread != null) {
            singleUpdateLocationListenerThread.quit();
        }
    }

    private void destroyCalibrationTimer() {
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
            calibrationTimer = null;
        }
        if (sensorEventListener != null) {
            sensorEventListener.setSensorTid(- 1);
        }
    }

    /**
     * Cell data is read first, then the GPS or network fix; a failure in either is logged and the
     * remaining fields keep their values.
     */
    public void updateLocation() {
        try {
            updateGsmLocation();
            updateGpsLocation();
        } catch (Throwable t) {
            Log.wtf(TAG, t);
        }
    }

    /**
     * Update location by last known gps and network coordinates,
     * the newer of both is used.
     */
    private void updateGpsLocation() {
        // Refreshes the GPS flag but not the network flag. When both last-known fixes exist, the
        // one with the later getTime wins and a tie goes to network; with neither, the fields are
        // left unchanged.
        Location gpsLocation = null;
        isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsEnabled) {
            gpsLocation = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        Location networkLocation = null;
        if (isNetworkEnabled) {
            networkLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                updateCoordinates(gpsLocation, LocationManager.GPS_PROVIDER);
            } else {
                updateCoordinates(networkLocation, LocationManager.NETWORK_PROVIDER);
            }
        } else if (gpsLocation != null) {
            updateCoordinates(gpsLocation, LocationManager.GPS_PROVIDER);
        } else if (networkLocation != null) {
            updateCoordinates(networkLocation, LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Expects a GsmCellLocation. The operator string is split after three digits, so "12345" gives
     * mcc 123 and mnc 45. A shorter string makes substring throw, which the callers catch and log.
     */
    protected void updateGsmLocation() {
        if (telephonyManager != null) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager
                    .getCellLocation();
            if (gsmCellLocation != null) {
                time = System.currentTimeMillis();
                cid = gsmCellLocation.getCid();
                lac = gsmCellLocation.getLac();
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null) {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                }
            }
        }
    }

    /**
     * Applies a fix to the shared fields in the same units as the listener callback; unlike the
     * callback, it also takes the fix time into time.
     */
    private void updateCoordinates(Location location, String provider) {
        lat = Locations.integerLatitude(location.getLatitude());
        lon = Locations.integerLongitude(location.getLongitude());
        if (location.hasAccuracy()) {
            acc = Math.round(location.getAccuracy() * 100);
        }
        if (location.hasAltitude()) {
            alt = (int) Math.round(location.getAltitude() * 100d);
        }
        time = location.getTime();
        if (location.hasSpeed()) {
            vel = location.getSpeed();
        } else {
            vel = 0L;
        }
    }

    public boolean isGpsEnabled() {
        return isGpsEnabled;
    }

    public boolean isNetworkEnabled() {
        return isNetworkEnabled;
    }

    public boolean isNetworkRoaming() {
        return isNetworkRoaming;
    }

	public int getLat() {
		return lat;
	}

	public int getLon() {
		return lon;
	}

	public int getAcc() {
		return acc;
	}

    /**
     * Centimeters, or Integer.MIN_VALUE when no altitude is known.
     */
    public int getAlt(){
        return alt;
    }

	public long getTime() {
		return time;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public int getLac() {
		return lac;
	}

	public int getCid() {
		return cid;
	}

    public float getVel() { return vel; }

	public int getGsmSignalStrength() {
		return gsmSignalStrength;
	}

	public int getGsmBitErrorRate() {
		return gsmBitErrorRate;
	}

    public IWatchdogAlertListener getAlertListener() {
        return alertListener;
    }

    public void setAlertListener( IWatchdogAlertListener alertListener ) { this.alertListener = alertListener; }

    /**
     * Shrinks the whole main buffer, in debug form while preparingMode is set, and returns it as
     * UTF-8 JSON. It returns null when the buffer is missing or the conversion throws.
     */
    public byte[] getAccelerometerTrack() {
        byte[] content = null;
        if (accelerometerData != null) {
            try {
                ObjectMapper om = new ObjectMapper();
                SensorData sensorData;
                if (accelerometerData.preparingMode) {
                    sensorData = Sensors.shrinkDataInDebugMode(accelerometerData);
                } else {
                    sensorData = Sensors.shrinkData(accelerometerData);
                }
                content = om.writeValueAsString( sensorData ).getBytes( "UTF8" );
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
        return content;
    }

    /**
     * @param timeInNanos
     * @param timeBackInNanos time in nanoseconds back in time before timeInNanos
     * @return
     */
    public byte[] getAccelerometerTrack(long timeInNanos, long timeBackInNanos) {
        // Like the no-argument version but limited to the window ending at timeInNanos and
        // reaching timeBackInNanos earlier, both in System.nanoTime units, and tagged with the
        // last alert time.
        byte[] content = null;
        if (accelerometerData != null) {
            try {
                ObjectMapper om = new ObjectMapper();
                SensorData sensorData;
                if (accelerometerData.preparingMode) {
                    sensorData = Sensors.shrinkDataInDebugMode(accelerometerData, timeInNanos, timeBackInNanos);
                } else {
                    sensorData = Sensors.shrinkData(accelerometerData, timeInNanos, timeBackInNanos);
                }
                //supply last alert time
                sensorData.alertTimeInNs = getLastAlertTimeInNs();

                content = om.writeValueAsString(sensorData).getBytes("UTF8");
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
        return content;
    }

    /**
     * Averages the main buffer over the last 500 ms and returns the length of the mean vector; a
     * mean of (3, 4, 0) gives 5. It returns -1 when the window has no data.
     */
    public float getAverageAccelerationForLastSecond() {
        long ns = System.nanoTime();
        Sensors.AverageValue averageValue = Sensors.averageValue(accelerometerData, ns, TimeUnit.MILLISECONDS.toNanos(500));
        return averageValue == null ? -1 : (float) Math.sqrt( NumericTools.sq(averageValue.x) + NumericTools.sq(averageValue.y) + NumericTools.sq(averageValue.z));
    }

    /**
     * Looks up the sensor and the phone and location managers before anything else, since start()
     * and updateLocation depend on them. It then binds the beep service and replays a pending user
     * command. initPhone replaces older listeners, so a repeated onStart leaves none behind.
     */
    @Override
    public void onStart( Intent intent, int startid ) {
        Log.d(TAG, "watchdog-service-init");
        initSensors();
        initPhone();

        Intent beep = new Intent();
        beep.setClass(this, BeepService.class);
        bindService(beep, beepConnection, Context.BIND_AUTO_CREATE);
        getA().runUserCommandOnResume();
    }

    /**
     * Registers this instance with the application before the command server starts, so incoming
     * commands can reach the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        getA().setWatchdogService(this);
        startUCExecutor();
    }

    /**
     * Starts only when both a user id and a mobile agent id are stored, and then marks the web
     * service unavailable. Every connection's pipeline holds the same handler instance, bound on
     * the port stored under UC_PORT_KEY; failures are logged.
     */
    private void startUCExecutor() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getA());
            int userId = sharedPreferences.getInt("userId", 0);
            long mobileAgentId = sharedPreferences.getLong("mobileAgentId", 0);
            if (userId != 0 && mobileAgentId != 0){
                getA().setWebserviceAvailable(false);
                final UCServerHandler handler = new UCServerHandler(new WatchdogServiceExecutor(), userId, mobileAgentId);
                ucServer = new ServerBootstrap(new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
                ucServer.setPipelineFactory(new ChannelPipelineFactory() {
                    public ChannelPipeline getPipeline() {
                        return Channels.pipeline(handler);
                    }
                });
                ucChannel = ucServer.bind(new InetSocketAddress(getA().getInt(UC_PORT_KEY)));
            }
        } catch (Throwable t) {
            Log.wtf(TAG, t);
        }
    }

    /**
     * Unbinds the beep service and removes the phone listeners. It closes the command channel,
     * waits for the close to finish, and then releases the Netty thread pools.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unbindService( beepConnection );
        stopPhoneListeners();
        if (ucServer != null) {
            ucChannel.close().awaitUninterruptibly();
            ucServer.releaseExternalResources();
        }
        super.onDestroy();
    }


    /**
     * Connects the Android sensor callbacks to SensorDataPusher, which fills both buffers and
     * tracks gravity and the integrator sums.
     */
    class AccSensorListener extends SensorDataPusher implements SensorEventListener {

        public AccSensorListener( SensorData cleanData, SensorData calibrationCleanData ) {
            super( cleanData, calibrationCleanData );
        }

        /**
         * Samples are stamped with System.nanoTime at delivery, the same clock the calibration and
         * query windows use.
         */
        public void onSensorChanged( SensorEvent event ) {
            this.pushValues( System.nanoTime(), event.values );
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.w(TAG, "Accuracy of sensor changed");
        }

        public void getGravity( float[] gxyz ) {
            System.arraycopy( gravity, 0, gxyz, 0, 3 );
        }

        /**
         * Supplies the Linux thread id from Process.myTid. The id read through getSensorTid is
         * what startMeasure passes to Process.setThreadPriority.
         */
        protected int myTid() {
            return Process.myTid();
        }

        protected float sqrt(float value) {
            return FloatMath.sqrt(value);
        }

        /**
         * destroyCalibrationTimer sets this to -1, which makes the next startMeasure watcher wait
         * for new events.
         */
        public void setSensorTid( int tid ) { sensorTid = tid; }

        public int getSensorTid() {return sensorTid; }
    }

    /**
     * The caller's array must hold at least three values; it receives the velocity, and the
     * position comes back as a new array. Afterwards the listener's sums and both vectors are
     * zero, so the next call covers only the time since this one.
     */
    public float[] getPositionAndResetToZero( float[] velocityValues ) {
        float[] positionValues = new float[3];
        System.arraycopy( position, 0, positionValues, 0, 3 );
        System.arraycopy( velocity, 0, velocityValues, 0, 3 );

        sensorEventListener.resetJ1J2J1N();

        Arrays.fill( velocityConst, 0 );
        System.arraycopy( velocityConst, 0, velocity,0, 3 );
        Arrays.fill( positionConst, 0 );
        System.arraycopy( positionConst, 0, position, 0, 3 );

        return positionValues;
    }

    public float[] getVelocityAndResetToZero() {
        float[] velocityValues = new float[3];
        float[] vc2 = new float[3];
        float[] vcn = new float[3];

        // The sums are copied before use so the reset below cannot change them.
        System.arraycopy( accelerometerData.J1, 0, vc2, 0, 3 );
        System.arraycopy( accelerometerData.J12N, 0, vcn, 0, 3 );

        // Per axis the result is (16·J1 − J12N) / 15; for J1 = 1.0 and J12N = 1.6 this gives (16 −
        // 1.6) / 15 = 0.96.
        velocityValues[0] = ( 16 * vc2[0] - vcn[0]) / 15;
        velocityValues[1] = ( 16 * vc2[1] - vcn[1] ) / 15;
        velocityValues[2] = ( 16 * vc2[2] - vcn[2] ) / 15;

        sensorEventListener.resetJ1J2J1N();

        return velocityValues;
    }

    public void resetMeasure() {
    }

    /**
     * Clears the calling flag, dials the extracted number in a new task and blocks for 20 s before
     * hanging up, so it must not run on the main thread. It returns true when no exception
     * occurred, without telling whether the call was answered.
     */
    public boolean makeAlertCall( String alertPhoneNumber ) {
        boolean retval = false;
        if (telephonyManager != null && phoneCallListener != null) {
            this.phoneCallListener.setPhoneCalling( false );
            try {
                String pn = TextTools.extractPhoneNumber( alertPhoneNumber );
                Intent callIntent = new Intent( Intent.ACTION_CALL );
                callIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                callIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                callIntent.setData( Uri.parse("tel://" + pn ));
                startActivity( callIntent );
                Thread.sleep( 20000 );
                hangUp( this );
                retval = true;
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
        return retval;
    }

    /**
     *
     * @param phoneNumber
     * @param hangUpInMillis if set 0, then no hangUp
     * @return
     */
    public boolean makeOutboundCall(String phoneNumber, long hangUpInMillis) {
        // With hangUpInMillis 0 it returns right after starting the call; otherwise it blocks that
        // long and then hangs up. The result is false only when the managers are missing or an
        // exception is caught.
        boolean retval = false;
        if (telephonyManager != null && phoneCallListener != null) {
            this.phoneCallListener.setPhoneCalling(false);
            try {
                String pn = TextTools.extractPhoneNumber(phoneNumber);
                // Immediately start the call activity
                Intent callIntent = new Intent( Intent.ACTION_CALL );
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                callIntent.setData( Uri.parse( "tel://" + pn ) );
                startActivity(callIntent);
                if (hangUpInMillis == 0) {
                    retval = true;
                } else {
                    Thread.sleep(hangUpInMillis);
                    hangUp(this);
                    retval = true;
                }
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
        return retval;
    }

    /**
     * Ends the current call through the hidden ITelephony interface.
     */
    public static void hangUp(Context context) {
        // Looks up the private getITelephony method on the runtime class of the TelephonyManager,
        // makes it accessible and calls endCall on the returned interface. Any failure, such as a
        // missing method or permission, is only logged, and the caller is not told.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> classTelephony;
        try {
            Log.v(TAG, "Hang up phone...");
            classTelephony = Class.forName(telephonyManager.getClass().getName());

            // Get the getITelephony() method
            Method method = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            method.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);

            telephonyService.endCall();
        } catch (Throwable t) {
            Log.wtf(TAG, t);
        }
    }

    /**
     * Checks whether the foreground call is active.
     */
    public static boolean isActiveCall(Context context) {
        // Calls getInstance and getActiveFgCallState on the hidden CallManager class through
        // reflection. It returns true only when the state's text is ACTIVE; any other state or
        // failure gives false.
        boolean retval = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyDescr;
        try {
            Log.v(TAG, "Is active call...");
            telephonyDescr = Class.forName("com.android.internal.telephony.CallManager");

            Method getInstanceMethod = telephonyDescr.getMethod("getInstance");
            Method getActiveFgCallStateMethod = telephonyDescr.getMethod("getActiveFgCallState");
            Object cm = getInstanceMethod.invoke(null);
            Object callState = getActiveFgCallStateMethod.invoke(cm);

            // Check if phone in idle mode
            if (!(callState.toString()).equals("IDLE")) {
                // Means we have an active call
                if ((callState.toString()).equals("ACTIVE"))
                    retval = true;
            }

        } catch (Throwable t) {
            Log.wtf(TAG, t);
        }
        return retval;
    }

    /**
     * Returns a new array of three values, all zero when there is no listener.
     */
    public float[] getGravity() {
        float[] retval = new float[3];
        if ( sensorEventListener != null) {
            sensorEventListener.getGravity( retval );
        }
        return retval;
    }

    public Sensors.MinMaxSqValue getMinMaxJerkValue() {
        return minMaxJerkValue;
    }

    /**
     * Returns early without a sensor manager, listener or sensor. The old registration is removed
     * first so repeated calls do not stack listeners, and the buffers are reset unless the car
     * state is A.
     */
    private void registrationSensorListener() {
        if (sensorManager == null) {
            Log.w(TAG, "Sensor manager is null, cancel registration sensor event listener.");
            return;
        }
        if (sensorEventListener == null) {
            Log.w(TAG, "Sensor event listener is null, cancel registration sensor event listener.");
            return;
        }
        if (sensor == null) {
            Log.w(TAG, "Sensor is null, cancel registration sensor event listener.");
            return;
        }
        //unregister old listener if exists
        sensorManager.unregisterListener( sensorEventListener, sensor );

        if (super.getA().getCarState() != CarStatesEnum.A) {
            resetAccelerometerData();
        }
        /**
         *SENSOR_DELAY_NORMAL     int
         Default sensor speed.
         SENSOR_DELAY_UI     int
         Rate suitable for the user interface.
         SENSOR_DELAY_GAME     int
         Rate suitable for games.
         SENSOR_DELAY_FASTEST
         */
        int timeout;
        // Before Gingerbread the rate must be one of the SENSOR_DELAY constants; from Gingerbread
        // on, registerListener accepts a period in microseconds, here 100000 µs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            timeout = SensorManager.SENSOR_DELAY_NORMAL;
        } else {
            timeout = 100000; // 100 ms
        }
        sensorManager.registerListener( sensorEventListener, sensor, timeout );

        setupHighPriorityForSensorThread();
    }

    /**
     * Reseting arrays only.
     */
    protected void resetAccelerometerData() {
        // Clears the main buffer's count and the listener's state and sums; calibrationData is
        // left as it is.
        accelerometerData.setCountOfValues(0);
        sensorEventListener.reset();
        sensorEventListener.resetJ1J2J1N();
    }

    /**
     * Setup priority for sensors thread.
     */
    private void setupHighPriorityForSensorThread() {
        // Scans every live Java thread and raises those whose name contains SensorThread to their
        // group's maximum, which may be below Thread.MAX_PRIORITY.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for(Thread t: threads) {
            if (t.getName().contains("SensorThread")) {
                ThreadGroup threadGroup = t.getThreadGroup();
                t.setPriority( threadGroup != null ? threadGroup.getMaxPriority() : Thread.MAX_PRIORITY );
            }
        }
    }

    /**
     * Dim wake lock taken by switchOnScreen to turn the screen on; restoreScreen releases it and
     * clears the field.
     */
    private PowerManager.WakeLock userActivityWakeLock;

    private GenerateUserActivityThread generateUserActivityThread = null;

    /**
     * Replaces any earlier hack thread: stopping it restores the screen before the new one starts.
     */
    public void wakeLockHack() {
        if (generateUserActivityThread != null) {
            generateUserActivityThread.stopThread();
            generateUserActivityThread = null;
        }
        generateUserActivityThread = new GenerateUserActivityThread( WatchdogService.this );
        generateUserActivityThread.start();
    }

    /**
     * Re-registers the sensor listener and wakes up the screen if sensor events stop coming.
     */
    class GenerateUserActivityThread extends Thread {
        /**
         * Pauses detection, re-registers the sensor listener and waits about 11 s to see whether
         * events arrive. If the count grew, detection resumes; otherwise the screen is woken so
         * events start again.
         */
        private final String TAG_LOCAL = GenerateUserActivityThread.class.getName();
        private final Context context;

        public GenerateUserActivityThread( Context context ) {
            this.context = context;
            setName("GenerateUserActivity");
        }

        @Override
        public void run() {
            // Acts only in app state CAC; in any other state the thread ends at once.
            if (WatchdogService.this.getA().getAppState() == AppStatesEnum.CAC) {
                /** Lock all alert detection until screen enabled. */
                getA().pause();

                // Count of buffered values after the re-registration has finished, compared with
                // the count after the wait.
                int eventsCount0 = 0;
                if (accelerometerData == null) {
                    Log.w(TAG_LOCAL, "Uninitialized accelerometer data, no sence to continue.");
                } else {
                    Log.d(TAG_LOCAL, "Waiting 11 sec for reregistering sensor event listener ...");
                    Thread registrationThread = new Thread(new Runnable() {
                        public void run() {
                            registrationSensorListener();
                        }
                    });
                    registrationThread.start();
                    try {
                        // Waiting for correctly registration and stable measurments.
                        registrationThread.join();
                        eventsCount0 = accelerometerData.getCountOfValues();
                        Thread.yield();

                        // Outside car state A, the 11 s wait is split around a 500 ms vibration;
                        // in state A it is one plain sleep.
                        if (WatchdogService.this.getA().getCarState() != CarStatesEnum.A) {
                            Thread.sleep(1000);
                            vibro(500);
                            Thread.sleep(9500);
                        } else {
                            Thread.sleep(11000);
                        }
                    } catch (InterruptedException ex) {
                        // Stopped by stopThread: detection resumes, the screen is left as it is.
                        Log.wtf(TAG_LOCAL, ex);
                        getA().resume(3000);
                        return;
                    }

                    int eventsCount1 = accelerometerData.getCountOfValues();

                    // More values after the wait means the re-registration worked, so the screen
                    // is left alone and detection resumes after 3000.
                    if (eventsCount1 > eventsCount0) {
                        if (WatchdogService.this.getA().getCarState() != CarStatesEnum.A) {
                            resetAccelerometerData();
                        }
                        getA().resume(3000);
                        Log.d(TAG_LOCAL, "Sensor listener reregistering success, cool hack is work.");
                    } else {
                        Log.d(TAG_LOCAL, "User activity generation thread real started");

                        // switchOnScreen also calls resume(3000), so detection is resumed on this
                        // path as well.
                        switchOnScreen();

                        Log.d(TAG_LOCAL, "User activity generation thread exiting");
                    }
                }
            }
        }

        /**
         * Interrupting ends the waits in run, and the screen is restored right away instead of
         * when run reacts.
         */
        public void stopThread() {
            interrupt();
            restoreScreen();
        }
    }

    /**
     * Releases the wake lock if one is held and writes back the brightness saved by
     * switchOnScreen, if any.
     */
    protected void restoreScreen() {
        if (userActivityWakeLock != null) {
            Log.d(TAG, "User activity wake lock released");
            userActivityWakeLock.release();
            userActivityWakeLock = null;
        }
        restoreScreenBrightnessSettings();
    }

    /**
     * Wakes up the screen with minimal brightness.
     */
    protected void switchOnScreen() {
        // Saves the current brightness and sets it to 1 before taking a dim wake lock whose
        // ACQUIRE_CAUSES_WAKEUP flag turns the screen on. It then lets detection resume after
        // 3000.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        storeScreenBrightnessSettinsAndSetToMinimal();
        userActivityWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "GenerateUserActivity");
        userActivityWakeLock.acquire();
        getA().resume(3000);
    }

    /** Stored screen brightness, -1 if not stored. */
    private int screenBrightnessLevel = -1;

    /**
     * A missing brightness setting leaves screenBrightnessLevel at -1, so
     * restoreScreenBrightnessSettings writes nothing back.
     */
    private void storeScreenBrightnessSettinsAndSetToMinimal() {
        try {
            screenBrightnessLevel = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(
                    this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
        } catch (Settings.SettingNotFoundException e) {
            Log.wtf(TAG, e);
        }
    }

    private void restoreScreenBrightnessSettings() {
        if (screenBrightnessLevel >= 0) {
            Settings.System.putInt(
                    this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightnessLevel);
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the synchronized list's lock; it is
     * empty when no track task exists.
     */
    public List<? extends ICarLocation> getAlertTrack() {
        return getLocationTask == null ? Collections.<ru.meldaria.j.Location>emptyList() : new ArrayList<ru.meldaria.j.Location>( getLocationTask.track );
    }

    public void clearAlertTrack() {
        if (getLocationTask != null) {
            getLocationTask.track.clear();
        }
    }

    /**
     * Stops the previous location tracking task and creates a new one.
     * @param maxEventsBeforeClean
     * @param a
     * @param checkStopInAlertTimer
     * @return
     */
    public GetLocation makeGetLocation(int maxEventsBeforeClean, MeldariaApplication a, Timer checkStopInAlertTimer, long minTimeInMillisForStopDetection) {
        // Stops the earlier task, closing its log, and registers the alert-track listener for
        // every fix. It then creates a task whose point limit is three times maxEventsBeforeClean.
        // The task is not scheduled here; the caller receives it for that.
        if (getLocationTask != null) {
            getLocationTask.stop();
            getLocationTask.cancel();
        }

        this.registrationAlertTrackLocationListener(0);

        getLocationTask = new GetLocation(maxEventsBeforeClean * 3, getA(), checkStopInAlertTimer, minTimeInMillisForStopDetection);
        return getLocationTask;
    }

    /**
     * Set time when i has be detect an alert.
     * @param nanotime
     */
    public void setLastAlertTimeInNs(long nanotime) {
        // Set when an alert is detected; getAccelerometerTrack(long, long) copies it into the
        // exported data.
        lastAlertTimeInNs = nanotime;
    }

    public long getLastAlertTimeInNs() {
        return lastAlertTimeInNs;
    }

    /**
     * Shared base of both listeners: every fix overwrites the shared coordinate fields in the same
     * units as updateCoordinates, but without touching time.
     */
    abstract class WatchdogLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            lat = Locations.integerLatitude(location.getLatitude());
            lon = Locations.integerLongitude(location.getLongitude());
            if (location.hasAccuracy()) {
                acc = Math.round(location.getAccuracy() * 100);
            }
            if (location.hasAltitude()) {
                alt = (int) Math.round(location.getAltitude() * 100d);
            }
            if (location.hasSpeed()) {
                vel = location.getSpeed();
            } else {
                vel = 0;
            }
        }

        /**
         * The status and provider callbacks only print an empty line.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println();
        }

        public void onProviderEnabled(String provider) {
            System.out.println();
        }

        public void onProviderDisabled(String provider) {
            System.out.println();
        }

    }

    /**
     * Keeps listening until a fix claims an accuracy of at most 50 m, then sends a single
     * correction event. A fix without accuracy reports 0.0 from getAccuracy and so counts as
     * accurate.
     */
    class SingleUpdateWatchdogLocationListener extends WatchdogLocationListener {

        SingleUpdateWatchdogLocationListener() {
        }

        public void onLocationChanged(Location location) {
            super.onLocationChanged( location );

            if (location.getAccuracy() > 50) return;
            /**
             * Accurate enough, stop receving location updates.
             */
            stopGPSUpdateSingle();

            // If airplane mode is on, it is switched off so the correction event can be sent.
            // Afterwards it is switched on again when the energy-saving preference is set,
            // whatever switchOnAtEnd holds.
            AirplaneMode airplaneMode = new AirplaneMode( getA() );
            boolean switchOnAtEnd = airplaneMode.isEnabled();
            if (switchOnAtEnd) {
                airplaneMode.switchOff();
            }

            UITaskFactory.sendCorrectionLocationEvent(getA(), null);

            if (getA().getBoolean( "enable-energy-saving-mode" )) {
                airplaneMode.switchOn();
            }

            long timeUpdate = System.currentTimeMillis() - timerSingleUpdateLocationStart;
            Log.d("tag_geo", String.format("stop-loc = [%s,%s,%s,%s][%s]", lat, lon, acc, vel, timeUpdate));

            stopGPSUpdateSingle();
        }
    }

    class AlertTrackLocationListener extends WatchdogLocationListener {
        AlertTrackLocationListener() {
        }

        /**
         * Each fix is pushed into the current track task and the fields are reset, so the same fix
         * is not pushed again by GetLocation.runIfNotPaused.
         */
        public void onLocationChanged(Location location) {
            super.onLocationChanged(location);

            if (getLocationTask == null) {
                Log.d("tag_geo","NPE if access getLocationTask");
                return;
            }
            getLocationTask.pushLocation(lat, lon, alt, acc, mcc, mnc, lac, cid, vel, System.currentTimeMillis());
            resetLocation();
        }
    }

    /**
     * Timer task that builds the alert track: each run refreshes the cell data, and while GPS is
     * off it also pushes a cell-based point itself. Points are filtered, de-duplicated and capped
     * at maxCacheSize; stop() closes the debug log.
     */
    class GetLocation extends MeldariaTimerTask {

        /**
         * Maximum number of points kept in the track.
         */
        private final int maxCacheSize;

        /**
         * Length of the accelerometer window, in milliseconds, that pushLocation checks for jerk.
         */
        private long minTimeInMillisForStopDetection;

        /**
         * Synchronized because listener threads and the timer push points while getAlertTrack
         * copies it.
         */
        private final List<ru.meldaria.j.Location> track;

        private Writer writer;

        /**
         * The first point bypasses the jerk filter and the high-velocity log, and logs the time to
         * the first fix.
         */
        private boolean firstPoint = true;

        /**
         * The list is presized to maxSize, which also bounds how many points are kept.
         */
        public GetLocation(int maxSize, MeldariaApplication a, Timer timer, long minTimeInMillisForStopDetection) {
            super( a, timer );
            maxCacheSize = maxSize;
            track = Collections.synchronizedList(new ArrayList<ru.meldaria.j.Location>( maxCacheSize ));
            this.minTimeInMillisForStopDetection = minTimeInMillisForStopDetection;
        }

        @Override
        public void runIfNotPaused() {
            try {
                updateGsmLocation();
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
            // Without GPS no listener callbacks come, so the run pushes the cell data itself and
            // then clears the fields.
            if (!isGpsEnabled()) {
                getLocationTask.pushLocation(lat, lon, alt, acc, mcc, mnc, lac, cid, vel, System.currentTimeMillis());
                resetLocation();
            }
        }

        /**
         * Filters a location point and appends it to the track.
         * @param lat
         * @param lon
         * @param alt
         * @param acc
         * @param mcc
         * @param mnc
         * @param lac
         * @param cid
         * @param vel
         * @param currentTimeMillis
         */
        protected void pushLocation(int lat, int lon, int alt, int acc, int mcc,
                                                 int mnc, int lac, int cid, float vel, long currentTimeMillis) {
            // Drops a point with no coordinates and no known cell, or with coordinates whose
            // accuracy exceeds 30000, which is 300 m at 100 per meter. After the first point, it
            // also drops one whose jerk over the recent accelerometer window is above 0 and below
            // 5. Kept points are appended unless they equal the last one or the list is full.
            logInDebugMode( "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                    currentTimeMillis, lat, lon, alt, acc, mcc, mnc, lac, cid, vel );
            if ((lat == 0 || lon == 0) && (lac == -1 || cid == -1)) {
                logInDebugMode( ",zero-lat-or-lon\n" );
                return;
            }
            if (lat != 0 && lon != 0 && acc > 30000) {
                logInDebugMode( ",poor-acc\n" );
                return;
            }
            float jerk = 0;
            if (accelerometerData != null) {
                long currentTimeInNs = System.nanoTime();
                long millisToNs = 1000L * 1000L;
                Sensors.MinMaxSqValue minMaxSqValue = Sensors.minMaxSqabsValueWithAveragingByNPointsLPF(
                        accelerometerData,
                        1,
                        currentTimeInNs,
                        minTimeInMillisForStopDetection * millisToNs, 2, 0.001f);
                if (minMaxSqValue != null) {
                    jerk = FloatMath.sqrt(minMaxSqValue.maxValue);
                }
                // A jerk of exactly 0, for example an empty window, does not drop the point.
                if (!firstPoint && jerk > 0 && jerk < 5f) {
                    logInDebugMode( ",too-more-stops\n" );
                    return;
                }
            }

            long t1 = System.currentTimeMillis();

            float d = 0;
            if (lat != 0 && lon != 0) {
                if (prevLat != 0) {
                    d = Locations.getDistance(prevLat, prevLon, lat, lon);
                }
                //calc actual velocity
                float t = (t1 - prevTime) / 1e3f;
                // Meters per second between the previous and this point: 900 m over 20 s gives 45.
                // The first point has no previous coordinates, so d stays 0 and its velocity is 0.
                velocity = (t > 0 ? d / t : 0);
            }

            // A velocity above 42 is only logged; the point is still kept.
            if (!firstPoint && velocity > 42f) {
                logInDebugMode( ",high-velocity[%s] d[%s]\n", velocity, d );
            }

            prevLat = lat;
            prevLon = lon;
            prevTime = t1;

            if (firstPoint) {
                long timeUpdate = System.currentTimeMillis() - timerAlertTrackUpdateLocationStart;
                Log.d("tag_geo", String.format("loc = [%s,%s,%s,%s][%s]", lat, lon, acc, vel, timeUpdate));
                //Первая точка
            }

            firstPoint = false;

            logInDebugMode( "\n=> velocity[%s], acc[%s], lat[%s], lon[%s]\n", velocity, acc, lat, lon );
            short carStateId = DBLinks.link( getA().getCarState() );
            ru.meldaria.j.Location currEvt =
                    Locations.makeLocation(lat, lon, alt, acc, mcc, mnc, lac, cid, currentTimeMillis, carStateId, vel );
            if (track.isEmpty()) {
                track.add( currEvt );
            } else {
                ru.meldaria.j.Location prevEvt = track.get( track.size() -1 );
                if ( ! equalsByFields( prevEvt, currEvt ) ) {
                    // Once the list holds maxCacheSize points, new points are dropped rather than
                    // replacing old ones.
                    if (track.size() < maxCacheSize) {
                        track.add(currEvt);
                    }
                }
            }

        }

        /**
         * Writes only in debug mode. Without arguments the text is written as it is, so a percent
         * sign in it is not treated as a format. Write errors are ignored.
         */
        protected void logInDebugMode(String format, Object... args) {
            if (getA().isDebugMode()) {
                writer = getWriter();
                if (writer != null) {
                    try {
                        String msg;
                        if (args.length == 0) {
                            msg = format;
                        } else {
                            msg = String.format(format, args);
                        }
                        writer.append(msg);
                    } catch (IOException e) {}
                }
            }
        }

        /**
         * Wall-clock time of the previous point; 0 before the first one.
         */
        private long prevTime;

        private int prevLat = 0;

        private int prevLon = 0;

        private float velocity;

        /**
         * Opens geo.gps.log in the saved folder, replacing an earlier file, and writes a CSV
         * header first. Without a usable folder it returns null, and the next log call tries
         * again.
         */
        private Writer getWriter() {
            Writer w = null;
            if (writer != null) {
                w = writer;
            } else {
                String folderName = getA().getString( WATCHDOG_SERVICE_SAVE_INTO_FOLDER_KEY, "" );
                File folder = new File(folderName);
                if (folder.exists() && folder.isDirectory()) {
                    try {
                        File file = new File( folder, "geo.gps.log" );
                        writer = new BufferedWriter( new FileWriter( file, false ) );
                        writer.append( "time,lat,lon,alt,acc,mcc,mnc,lac,cid,vel,filtered-reason\n" );
                        w = writer;
                    } catch (IOException e) { Log.wtf( TAG, e ); }
                }
            }
            return w;
        }

        /**
         * Compares every field except time, car state and velocity, so a repeated fix with a new
         * time counts as a duplicate.
         */
        private boolean equalsByFields( ru.meldaria.j.Location loc1, ru.meldaria.j.Location loc2 ) {
            return loc1.lat == loc2.lat &&
                    loc1.lon == loc2.lon &&
                    loc1.alt == loc2.alt &&
                    loc1.acc == loc2.acc &&
                    loc1.mcc == loc2.mcc &&
                    loc1.mnc == loc2.mnc &&
                    loc1.lac == loc2.lac &&
                    loc1.cid == loc2.cid;
        }

        /**
         * Flushes and closes the debug log. A later log call opens the file again and replaces its
         * content.
         */
        public void stop() {
            if ( writer != null ) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) { Log.wtf(TAG, e); }
                writer = null;
            }
        }

    }

    /**
     * Read-only view of the current fields, without time, velocity or car state.
     */
    public ILocation getLocation() {
        return Locations.readonlyLocation(lat, lon, alt, acc, mcc, mnc, lac, cid);
    }

    /**
     * Shows a message for four car states; any other state changes nothing.
     */
    public void updateAlertState() {
        if (alertListener != null) {
            Resources resources = getA().getResources();
            switch (getA().getCarState()) {
                case CS: //Угон
                    alertListener.beforeAlert(resources.getString(R.string.car_stolen), false);
                    break;
                case WS: //Кража колес
                    alertListener.beforeAlert(resources.getString(R.string.steal_wheels), false);
                    break;
                case CE: //Эвакуация
                    alertListener.beforeAlert(resources.getString(R.string.car_evacuate), false);
                    break;
                case CP: //Попытка разбора
                    alertListener.beforeAlert(resources.getString(R.string.car_poke), false);
                    break;
                /** Other states are skipped. */
            }
        }
    }

    /**
     * 125 minutes give h 2 and m 5, shown as 2:05.
     */
    protected void displayRestOfTime(long restMinutes) {
        IUserCommandsExecutor userCommandExecutor = getA().getUserCommandsExecutor();
        if (userCommandExecutor != null) {
            int h = (int) restMinutes / 60;
            int m = (int) restMinutes % 60;
            String text = String.format("До выключения:  %s:%02d%n", h, m);
            userCommandExecutor.safetySetTextOutput( R.id.timer_text, text, false, false, false );
        }
    }

    /**
     * Beeps only if the ringer mode saved at start was normal, since the phone is silenced while
     * watching.
     */
    public void beepA() {
        if (beepService != null) {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                beepService.beepA();
            }
        }
    }

    protected void vibro(long millis) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }

    /**
     * Maps remote user commands to the service. ACA switches the watch on unless the key has
     * expired, SOCA switches it off and WAY returns the current location.
     */
    private class WatchdogServiceExecutor implements UCExecutor {

        public WatchdogServiceExecutor() {
        }

        public StandardResponse exec(UserCommandTypesEnum commandType, Object... args) {
            IUserCommandsExecutor userCommandsExecutor = getA().getUserCommandsExecutor();

            switch (commandType) {
                case ACA:
                    if (userCommandsExecutor != null) {
                        userCommandsExecutor.beforeSwitchOnWatch();
                        // beforeSwitchOnWatch has already run when the expiry check fails; the
                        // error response carries id -1.
                        Date expiredDate = getA().getDate("expiredDate");
                        if( expiredDate.before( new Date() ) ) {
                            StandardResponse message = new StandardResponse() {};
                            ErrorMessage errorMessage = new ErrorMessage();
                            errorMessage.setId( -1L );
                            errorMessage.setDescription( "Expired user key" );
                            message.setErrorMessage( errorMessage );
                            return message;
                        }
                        userCommandsExecutor.switchOnWatch();
                    }
                    break;
                case SOCA:
                    if (userCommandsExecutor != null) {
                        userCommandsExecutor.switchOffWatch();
                    }
                    break;
                case WAY:
                    // The location is built from the shared fields and the last stored time, not
                    // from a new fix.
                    short carStateId = DBLinks.link(getA().getCarState());
                    ILocation location = Locations.makeLocation(
                            getLat(),
                            getLon(),
                            getAlt(),
                            getAcc(),
                            getMcc(),
                            getMnc(),
                            getLac(),
                            getCid(),
                            time, //current time stamp
                            carStateId,
                            vel
                    );
                    return (StandardResponse) location;
            }
            // Every other command, and ACA and SOCA after they finish, give a null response.
            return null;
        }

    }

    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Set on OFFHOOK and cleared by the call methods before dialing; IDLE does not clear it.
         */
        private boolean isPhoneCalling = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.d(TAG, "RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.d(TAG, "OFFHOOK");
                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // run when class initial and phone call ended,
                // need detect flag from CALL_STATE_OFFHOOK
                Log.d(TAG, "IDLE");
            }
        }

        public boolean isPhoneCalling() {
            return isPhoneCalling;
        }

        public void setPhoneCalling(boolean isPhoneCalling) {
            this.isPhoneCalling = isPhoneCalling;
        }
    }

    @SuppressWarnings("deprecation")
    public class WhatchdogBinder extends Binder {

        WatchdogService getService() {
            return WatchdogService.this;
        }

    }

    /**
     * Updated once a minute by the switch-off ticker, so it can lag the true remaining time by up
     * to a minute.
     */
    public long getRestTTLForWatchInMillis() {
        return ttlForWatchInMillis;
    }

}
