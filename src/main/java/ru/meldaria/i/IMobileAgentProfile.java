package ru.meldaria.i;

/**
 * Most settings come as a property-name constant plus a DEFAULT_ value of the getter's type. All
 * delays are whole seconds. The three OPTIMAL_ names have no defaults.
 */
public interface IMobileAgentProfile {

	/**
	 * Name of increased acceleration for ASD algorithm sensitive.
	 */
	public static final String ASD_MAX_ACCELERATION = "asd-max-acceleration";

	/**
	 * Name of increased angle for ASD algorithm sensitive.
	 */
	public static final String ASD_MAX_ANGLE = "asd-max-angle";

	/**
	 * Name of max value of allowed jerk.
	 */
	public static final String ASD_MAX_JERK = "asd-max-jerk";

	/**
	 * Name of the parameter
	 * 'Is the calls should be managed by an independent application of Phone
	 * Dialer'?
	 */
	public static final String MANAGE_WITH_DIALER = "manage-with-dialer";

	/**
	 * Name of the parameter 'Is the Mobile Agent should operate in debugging
	 * mode'?
	 */
	public static final String ENABLE_DEBUG_MODE = "enable-debug-mode";

	/**
	 * Cross the periods of inactivity.
	 * 
	 * Name of parameter "Is the Mobile Agent should save energy..."
	 */
	public static final String ENABLE_ENERGY_SAVING_MODE = "enable-energy-saving-mode";

	/**
	 * Name of the parameter 'Delay between user command push request and mobile
	 * agent alert event package sending, seconds.'
	 */
	public static final String DELAY_PUSH_ALERT_EVENT_IN_SECONDS = "delay-push-alert-event-in-seconds";

	/**
	 * Name of parameter
	 * "Delay between user command where am I and sending where am I event."
	 */
	public static final String DELAY_WHERE_AM_I_REQUEST_IN_SECONDS = "delay-where-am-i-request-in-seconds";

	/**
	 * Delay between activity change and ASD lock, in seconds.
	 * <p>
	 * Name of parameter
	 * "Delay between activity change and ASD lock, in seconds."
	 */
	public static final String WATCHDOG_SERVICE_START_DELAY_IN_SECONDS = "watchdog-service-start-delay-in-seconds";

	public static final String OPTIMAL_ASD_MAX_ACCELERATION = "optimal-asd-max-acceleration";
	public static final String OPTIMAL_ASD_MAX_ANGLE = "optimal-asd-max-angle";
	public static final String OPTIMAL_ASD_MAX_JERK = "optimal-asd-max-jerk";

	/**
	 * Default value (can be changed after test) of acceleration for ASD
	 * algorithm.
	 */
	public static final float DEFAULT_ASD_MAX_ACCELERATION = 80f;

	/**
	 * Default value (can be changed after test) of angle for ASD algorithm.
	 */
	public static final float DEFAULT_ASD_MAX_ANGLE = 1.7f;
	public static final float DEFAULT_ASD_MAX_JERK = 1000f;

	/**
	 * Default value for parameter 'Is the calls should be managed by an
	 * independent application of Phone Dialer'?
	 */
	public static final boolean DEFAULT_MANAGE_WITH_DIALER = true;
	/**
	 * Debug mode and energy saving mode are off by default; the dialer flag defaults to true.
	 */
	public static final boolean DEFAULT_ENABLE_DEBUG_MODE = false;
	public static final boolean DEFAULT_ENABLE_ENERGY_SAVING_MODE = false;

	/**
	 * Default value for parameter 'Delay between user command push request and
	 * mobile agent alert event package sending, seconds.'
	 */
	public static final int DEFAULT_DELAY_PUSH_ALERT_EVENT_IN_SECONDS = 30;

	/**
	 * Default value for parameter
	 * "Delay between user command where am I and sending where am I event."
	 */
	public static final int DEFAULT_DELAY_WHERE_AM_I_REQUEST_IN_SECONDS = 5;

	/**
	 * Delay between activity change and ASD lock, in seconds.
	 * <p>
	 * Default value = 30.
	 */
	public static final int DEFAULT_WATCHDOG_SERVICE_START_DELAY_IN_SECONDS = 30;

	/**
	 * Long, the same type as IMobileAgent.getId.
	 */
	public long getMobileAgentId();

	public void setMobileAgentId(long mobileAgentId);

	/**
	 * The ASD limits are floats, with defaults of 80 for acceleration, 1.7 for angle and 1000 for
	 * jerk.
	 */
	public float getAsdMaxAcceleration();

	public void setAsdMaxAcceleration(float acc);

	public float getAsdMaxAngle();

	public void setAsdMaxAngle(float angle);

	public float getAsdMaxJerk();

	public void setAsdMaxJerk(float jerk);

	public boolean isEnableDebugMode();

	public void setEnableDebugMode(boolean value);

	public boolean isEnableEnergySavingMode();

	public void setEnableEnergySavingMode(boolean value);

	/**
	 * Seconds, defaulting to 30.
	 */
	public int getDelayPushAlertEventInSeconds();

	public void setDelayPushAlertEventInSeconds(int interval);

	/**
	 * Seconds, defaulting to 5.
	 */
	public int getDelayWhereAmIRequestInSeconds();

	public void setDelayWhereAmIRequestInSeconds(int interval);

	/**
	 * Get delay between activity change and ASD lock, in seconds.
	 * 
	 * @return
	 */
	public int getWatchdogServiceStartDelayInSeconds();

	/**
	 * Set delay between activity change and ASD lock, in seconds.
	 * 
	 * @param delay
	 */
	public void setWatchdogServiceStartDelayInSeconds(int delay);
}
