package ru.meldaria.android.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;

/**
 * The application: settings in the default shared preferences, app and car state, the executors of
 * user commands, debug mode, the wake lock and the pause of alert detection.
 */
public class MeldariaApplication extends Application {

    private static final String TAG = MeldariaApplication.class.getName();

    /**
     * Key of the set of settings changed on the phone and not yet sent with a sign-in.
     */
    public static final String MEMORY_VERSIONS_KEY = "memory-versions";

    private static final String APP_STATE_KEY = "app-state";

    private static final String CAR_STATE_KEY = "car-state";

    /**
     * Defaults of the settings read without a caller's default.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("first-sign-up", true);
        DEFAULTS.put(MainActivity.FIRST_START_KEY, true);
        DEFAULTS.put(IMobileAgentProfile.ENABLE_DEBUG_MODE, IMobileAgentProfile.DEFAULT_ENABLE_DEBUG_MODE);
        DEFAULTS.put(IMobileAgentProfile.ENABLE_ENERGY_SAVING_MODE, IMobileAgentProfile.DEFAULT_ENABLE_ENERGY_SAVING_MODE);
        DEFAULTS.put(IMobileAgentProfile.MANAGE_WITH_DIALER, IMobileAgentProfile.DEFAULT_MANAGE_WITH_DIALER);
        DEFAULTS.put(IMobileAgentProfile.WATCHDOG_SERVICE_START_DELAY_IN_SECONDS,
                IMobileAgentProfile.DEFAULT_WATCHDOG_SERVICE_START_DELAY_IN_SECONDS);
        DEFAULTS.put(IMobileAgentProfile.DELAY_PUSH_ALERT_EVENT_IN_SECONDS,
                IMobileAgentProfile.DEFAULT_DELAY_PUSH_ALERT_EVENT_IN_SECONDS);
        DEFAULTS.put("critical-angle", IMobileAgentProfile.DEFAULT_ASD_MAX_ANGLE);
        DEFAULTS.put("max-acc", IMobileAgentProfile.DEFAULT_ASD_MAX_ACCELERATION);
        DEFAULTS.put(WatchdogService.UC_PORT_KEY, WatchdogService.DEFAULT_UC_PORT);
    }

    private WatchdogService watchdogService;

    private IUserCommandsExecutor userCommandsExecutor;

    private OffscreenExecutor offscreenExecutor;

    private IDebugMessageConsumer debugMessageConsumer;

    private PowerManager.WakeLock wakeLock;

    /**
     * Alert detection is paused until this time, in millis.
     */
    private volatile long resumeAtMillis;

    /**
     * Written from listener threads. Both flags start as true until told otherwise.
     */
    private volatile boolean inService = true;

    private volatile boolean webserviceAvailable = true;

    /**
     * Kept only in memory, so it is back to U in a new process.
     */
    private CarStatesEnum firstDetectionCarState = CarStatesEnum.U;

    /**
     * Switch on the watch when the watchdog service starts: it was on when the process ended.
     */
    private boolean switchOnOnResume;

    SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        // commit writes synchronously on the calling thread, so the value is stored on return.
        getPreferences().edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, (Boolean) DEFAULTS.get(key));
    }

    public void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public int getInt(String key) {
        return getPreferences().getInt(key, (Integer) DEFAULTS.get(key));
    }

    public void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public float getFloat(String key) {
        return getPreferences().getFloat(key, (Float) DEFAULTS.get(key));
    }

    public void setFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).commit();
    }

    /**
     * @return the stored date, or the start of the epoch when none is stored.
     */
    public Date getDate(String key) {
        return new Date(getPreferences().getLong(key, 0));
    }

    public void setDate(String key, Date value) {
        getPreferences().edit().putLong(key, value.getTime()).commit();
    }

    /**
     * Marks a setting as changed on the phone: it goes to the server with the next sign-in.
     */
    public void setMemoryVersion(String name) {
        // Copies the stored set, because a set returned by getStringSet must not be modified.
        Set<String> names = new HashSet<String>(getMemoryVersions());
        names.add(name);
        getPreferences().edit().putStringSet(MEMORY_VERSIONS_KEY, names).commit();
    }

    public Set<String> getMemoryVersions() {
        return getPreferences().getStringSet(MEMORY_VERSIONS_KEY, new HashSet<String>());
    }

    public void clearMemoryVersions() {
        getPreferences().edit().remove(MEMORY_VERSIONS_KEY).commit();
    }

    public AppStatesEnum getAppState() {
        // A missing state reads as U.
        return AppStatesEnum.valueOfGlobalKey(getString(APP_STATE_KEY, AppStatesEnum.U.getGlobalKey()));
    }

    public void setAppState(AppStatesEnum appState) {
        setString(APP_STATE_KEY, appState.getGlobalKey());
    }

    public CarStatesEnum getCarState() {
        return CarStatesEnum.valueOfGlobalKey(getString(CAR_STATE_KEY, CarStatesEnum.U.getGlobalKey()));
    }

    public void setCarState(CarStatesEnum carState) {
        setString(CAR_STATE_KEY, carState.getGlobalKey());
    }

    public CarStatesEnum getFirstDetectionCarState() {
        return firstDetectionCarState;
    }

    public void setFirstDetectionCarState(CarStatesEnum carState) {
        firstDetectionCarState = carState;
    }

    public WatchdogService getWatchdogService() {
        return watchdogService;
    }

    public void setWatchdogService(WatchdogService watchdogService) {
        this.watchdogService = watchdogService;
    }

    public IUserCommandsExecutor getUserCommandsExecutor() {
        // Falls back to the offscreen executor when no screen has set one, so commands still run.
        return userCommandsExecutor != null ? userCommandsExecutor : getOffscreenExecutor();
    }

    public void setUserCommandsExecutor(IUserCommandsExecutor userCommandsExecutor) {
        this.userCommandsExecutor = userCommandsExecutor;
    }

    /**
     * synchronized, so only one offscreen executor is ever created.
     */
    public synchronized OffscreenExecutor getOffscreenExecutor() {
        if (offscreenExecutor == null) {
            offscreenExecutor = new OffscreenExecutor(this);
        }
        return offscreenExecutor;
    }

    public void setDebugMessageConsumer(IDebugMessageConsumer debugMessageConsumer) {
        this.debugMessageConsumer = debugMessageConsumer;
    }

    public void debugStatus(String debugMessage) {
        // The local copy keeps a concurrent reset to null from causing a NullPointerException
        // between the check and the call.
        IDebugMessageConsumer consumer = debugMessageConsumer;
        if (consumer != null) {
            consumer.debugStatus(debugMessage);
        }
    }

    public boolean isDebugMode() {
        return getBoolean(IMobileAgentProfile.ENABLE_DEBUG_MODE);
    }

    public void switchDebugMode() {
        if (isDebugMode()) {
            setBoolean(IMobileAgentProfile.ENABLE_DEBUG_MODE, false);
            if (debugMessageConsumer != null) {
                debugMessageConsumer.onSwitchOffDebugMode();
            }
        } else {
            switchOnDebugMode();
        }
    }

    public void switchOnDebugMode() {
        setBoolean(IMobileAgentProfile.ENABLE_DEBUG_MODE, true);
        if (debugMessageConsumer != null) {
            debugMessageConsumer.onSwitchOnDebugMode();
        }
    }

    /**
     * Keeps the processor running while the screen is off.
     */
    public void setWakeLock() {
        // Acquired only once. Repeated calls do nothing until releaseWakeLock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial lock keeps the processor on while the screen turns off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Pauses alert detection until one of the resume methods is called.
     */
    public void pause() {
        // Long.MAX_VALUE is never reached, so detection stays paused until a resume.
        resumeAtMillis = Long.MAX_VALUE;
    }

    public void resume() {
        resume(0);
    }

    /**
     * Resumes alert detection after the given delay.
     */
    public void resume(long delayInMillis) {
        // resume(5000) at time t keeps detection paused until t + 5000.
        resumeAtMillis = System.currentTimeMillis() + delayInMillis;
    }

    public boolean isPaused() {
        return System.currentTimeMillis() < resumeAtMillis;
    }

    public boolean isInService() {
        return inService;
    }

    public void setInService(boolean inService) {
        this.inService = inService;
    }

    public void setWebserviceAvailable(boolean webserviceAvailable) {
        this.webserviceAvailable = webserviceAvailable;
    }

    /**
     * @return true when the watch was switched on and not switched off since.
     */
    public boolean hasCheckPoint() {
        // Read with false as its default, not a value from DEFAULTS.
        return getPreferences().getBoolean(WatchdogService.WATCHDOG_SERVICE_CHECK_POINT, false);
    }

    public void setCheckPoint(boolean checkPoint) {
        setBoolean(WatchdogService.WATCHDOG_SERVICE_CHECK_POINT, checkPoint);
    }

    /**
     * After a crash the watch that was on is off: it is switched on again when the watchdog
     * service runs.
     */
    public void restoreApplicationState(Intent intent) {
        // Applies only to a restart by the exception handler, which adds this extra, and only
        // while the watch was on.
        if (intent.hasExtra("uncaughtException") && hasCheckPoint()) {
            // Marks the watch as off before it is switched on again.
            setAppState(AppStatesEnum.CASO);
            switchOnOnResume = true;
        }
    }

    /**
     * Switches on the watch to restore, through the expiry check of the user key, once the
     * watchdog service runs.
     */
    public void runUserCommandOnResume() {
        // Runs at most once per restore. Without the service it waits for a later call.
        if (switchOnOnResume && watchdogService != null) {
            switchOnOnResume = false;
            IUserCommandsExecutor executor = getUserCommandsExecutor();
            executor.beforeSwitchOnWatch();
            // An unset date reads as the epoch, so it counts as expired and the watch stays off.
            // beforeSwitchOnWatch has still been called.
            if (!getDate("expiredDate").before(new Date())) {
                executor.switchOnWatch();
            }
        }
    }
}
