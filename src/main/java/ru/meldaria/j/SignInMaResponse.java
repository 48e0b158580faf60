/*
 * Carries the server's answer to a mobile agent sign-in: the agent id, delay settings, debug and
 * energy-saving switches, asd-max thresholds and free-form properties. It extends
 * StandardResponse, and Jackson maps it to JSON through its fields alone. Each tuning field starts
 * at an interface default, so a key absent from incoming JSON leaves that default in place rather
 * than zero.
 */
package ru.meldaria.j;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.ISignInMaResponse;

/**
 * NON_EMPTY leaves out values such as a null properties map when writing.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class SignInMaResponse extends StandardResponse implements ISignInMaResponse {

	@JsonProperty("a")
	public long a;

	@JsonProperty("mobile-agent-id")
	public long mobileAgentId;

	/**
	 * Field initializers run before Jackson assigns parsed values, so these defaults survive
	 * whenever the JSON omits the key.
	 */
	@JsonProperty("delay-push-alert-event-in-seconds")
	public int delayPushAlertEventInSeconds = DEFAULT_DELAY_PUSH_ALERT_EVENT_IN_SECONDS;

	@JsonProperty("delay-where-am-i-request-in-seconds")
	public int delayWhereAmIRequestInSeconds = DEFAULT_DELAY_WHERE_AM_I_REQUEST_IN_SECONDS;

	@JsonProperty("enable-debug-mode")
	public boolean enableDebugMode = DEFAULT_ENABLE_DEBUG_MODE;

	/**
	 * The float thresholds keep their interface defaults unless the server sends them, and
	 * incoming JSON numbers are narrowed to float.
	 */
	@JsonProperty("asd-max-jerk")
	public float asdMaxJerk = DEFAULT_ASD_MAX_JERK;

	@JsonProperty("asd-max-acceleration")
	public float asdMaxAcceleration = DEFAULT_ASD_MAX_ACCELERATION;

	@JsonProperty("asd-max-angle")
	public float asdMaxAngle = DEFAULT_ASD_MAX_ANGLE;

	/**
	 * Holds arbitrary extra settings. Jackson fills the values with its natural types, so a number
	 * may arrive as Integer, Long or Double rather than the type a reader expects.
	 */
	@JsonProperty("properties")
	public Map<String, Object> properties;

	/**
	 * The boolean defaults also come from the interface, so a missing key does not necessarily
	 * turn the mode off.
	 */
	@JsonProperty("enable-energy-saving-mode")
	public boolean enableEnergySavingMode = DEFAULT_ENABLE_ENERGY_SAVING_MODE;

	@JsonProperty("watchdog-service-start-delay-in-seconds")
	public int watchdogServiceStartDelayInSeconds = DEFAULT_WATCHDOG_SERVICE_START_DELAY_IN_SECONDS;

	@Override
	public long getA() {
		return a;
	}

	@Override
	public void setA(long a) {
		this.a = a;
	}

	/**
	 * The mobile agent id has no default and stays 0 when it is absent.
	 */
	@Override
	public long getMobileAgentId() {
		return mobileAgentId;
	}

	@Override
	public void setMobileAgentId(long mobileAgentId) {
		this.mobileAgentId = mobileAgentId;
	}

	@Override
	public int getDelayPushAlertEventInSeconds() {
		return delayPushAlertEventInSeconds;
	}

	/**
	 * Setters assign without any range check, so a negative delay is stored as given.
	 */
	@Override
	public void setDelayPushAlertEventInSeconds(int delayPushAlertEventInSeconds) {
		this.delayPushAlertEventInSeconds = delayPushAlertEventInSeconds;
	}

	@Override
	public int getDelayWhereAmIRequestInSeconds() {
		return delayWhereAmIRequestInSeconds;
	}

	@Override
	public void setDelayWhereAmIRequestInSeconds(int delayWhereAmIRequestInSeconds) {
		this.delayWhereAmIRequestInSeconds = delayWhereAmIRequestInSeconds;
	}

	@Override
	public boolean isEnableDebugMode() {
		return enableDebugMode;
	}

	@Override
	public void setEnableDebugMode(boolean enableDebugMode) {
		this.enableDebugMode = enableDebugMode;
	}

	@Override
	public float getAsdMaxJerk() {
		return asdMaxJerk;
	}

	@Override
	public void setAsdMaxJerk(float asdMaxJerk) {
		this.asdMaxJerk = asdMaxJerk;
	}

	@Override
	public float getAsdMaxAcceleration() {
		return asdMaxAcceleration;
	}

	@Override
	public void setAsdMaxAcceleration(float asdMaxAcceleration) {
		this.asdMaxAcceleration = asdMaxAcceleration;
	}

	@Override
	public float getAsdMaxAngle() {
		return asdMaxAngle;
	}

	@Override
	public void setAsdMaxAngle(float asdMaxAngle) {
		this.asdMaxAngle = asdMaxAngle;
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public boolean isEnableEnergySavingMode() {
		return enableEnergySavingMode;
	}

	@Override
	public void setEnableEnergySavingMode(boolean enableEnergySavingMode) {
		this.enableEnergySavingMode = enableEnergySavingMode;
	}

	@Override
	public int getWatchdogServiceStartDelayInSeconds() {
		return watchdogServiceStartDelayInSeconds;
	}

	@Override
	public void setWatchdogServiceStartDelayInSeconds(int watchdogServiceStartDelayInSeconds) {
		this.watchdogServiceStartDelayInSeconds = watchdogServiceStartDelayInSeconds;
	}

}
