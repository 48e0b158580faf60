/*
 * Bundles what a mobile agent sends to sign up: account name, password hash and key bytes, device
 * identity, radio and battery readings, app and car state ids, last location, version and extra
 * properties. Jackson maps the fields to JSON under hyphenated names, and the interface methods
 * expose the same fields to Java callers. The mobile agent id is pinned at zero. The ILocation
 * setter copies coordinates into an owned Location instead of keeping the caller's object.
 */
package ru.meldaria.j;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.ILocation;
import ru.meldaria.i.IMobileAgentState;
import ru.meldaria.i.IMobileAgentVersion;
import ru.meldaria.i.IProperties;
import ru.meldaria.i.ISignUpMa;

/**
 * Serialization is field-based, so both pairs of sKeyValue accessors work on the single skey-value
 * field and neither pair affects the JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class SignUpMa implements ISignUpMa, IMobileAgentState, IMobileAgentVersion, IProperties {

	/**
	 * Defaults to false when the JSON omits first-sign-up.
	 */
	@JsonProperty("first-sign-up")
	public boolean firstSignup;

	@JsonProperty("name")
	public String name;

	/**
	 * Byte arrays travel as base64 strings in JSON. The setters keep the array passed in, so later
	 * changes to the caller's array show here.
	 */
	@JsonProperty("password-hash")
	public byte[] passwordHash;

	@JsonProperty("skey-value")
	public byte[] sKeyValue;

	@JsonProperty("imei")
	public long imei;

	@JsonProperty("mobile-agent-name")
	public String mobileAgentName;

	/**
	 * Starts at an unknown marker, so an agent that reports no signal strength is distinct from a
	 * reading of 0.
	 */
	@JsonProperty("gsm-signal-strength")
	public int gsmSignalStrength = UNKNOWN_GSM_SIGNAL_STRENGTH;

	@JsonProperty("gsm-bit-error-rate")
	public int gsmBitErrorRate = UNKNOWN_GSM_BIT_ERROR_RATE;

	@JsonProperty("battery-status")
	public int batteryStatus;

	@JsonProperty("battery-pct")
	public float batteryPct;

	/**
	 * Kept as plain numbers; nothing here checks the value against any enum.
	 */
	@JsonProperty("app-state-id")
	public short appStateId;

	@JsonProperty("car-state-id")
	public short carStateId;

	/**
	 * Null after parsing if the JSON has no last-location; the ILocation setter creates one when
	 * it is needed.
	 */
	@JsonProperty("last-location")
	public Location lastLocation;

	@JsonProperty("version-code")
	public int versionCode;

	@JsonProperty("version-name")
	public String versionName;

	@JsonProperty("properties")
	public Map<String, Object> properties;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public byte[] getPasswordHash() {
		return passwordHash;
	}

	@Override
	public void setPasswordHash(byte[] passwordHash) {
		this.passwordHash = passwordHash;
	}

	@Override
	public byte[] getSKeyValue() {
		return sKeyValue;
	}

	@Override
	public void setSKeyValue(byte[] sKeyValue) {
		this.sKeyValue = sKeyValue;
	}

	@Override
	public long getImei() {
		return imei;
	}

	@Override
	public void setImei(long imei) {
		this.imei = imei;
	}

	@Override
	public String getMobileAgentName() {
		return mobileAgentName;
	}

	@Override
	public void setMobileAgentName(String mobileAgentName) {
		this.mobileAgentName = mobileAgentName;
	}

	/**
	 * Lower-case variants of getSKeyValue and setSKeyValue that read and write the same field.
	 */
	public byte[] getsKeyValue() {
		return sKeyValue;
	}

	public void setsKeyValue(byte[] sKeyValue) {
		this.sKeyValue = sKeyValue;
	}

	@Override
	public int getGsmSignalStrength() {
		return gsmSignalStrength;
	}

	@Override
	public void setGsmSignalStrength(int gsmSignalStrength) {
		this.gsmSignalStrength = gsmSignalStrength;
	}

	@Override
	public int getGsmBitErrorRate() {
		return gsmBitErrorRate;
	}

	@Override
	public void setGsmBitErrorRate(int gsmBitErrorRate) {
		this.gsmBitErrorRate = gsmBitErrorRate;
	}

	@Override
	public int getBatteryStatus() {
		return batteryStatus;
	}

	@Override
	public void setBatteryStatus(int batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	@Override
	public float getBatteryPct() {
		return batteryPct;
	}

	@Override
	public void setBatteryPct(float batteryPct) {
		this.batteryPct = batteryPct;
	}

	@Override
	public short getAppStateId() {
		return appStateId;
	}

	@Override
	public void setAppStateId(short appStateId) {
		this.appStateId = appStateId;
	}

	@Override
	public short getCarStateId() {
		return carStateId;
	}

	@Override
	public void setCarStateId(short carStateId) {
		this.carStateId = carStateId;
	}

	/**
	 * Returns 0 whatever setMobileAgentId was given.
	 */
	@Override
	public long getMobileAgentId() {
		return 0L;
	}

	@Override
	public void setMobileAgentId(long mobileEventId) {
		// sign-up carries no mobile agent id, so the value is ignored
	}

	@Override
	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Keeps the Location reference passed in, null included, whereas the ILocation overload copies
	 * the values and rejects null. Which overload runs depends on the argument's static type.
	 */
	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * Copies coordinates field by field into the current lastLocation, which is first created
	 * when it is null.
	 */
	@Override
	public void setLastLocation(ILocation l) {
		// Null is rejected with IllegalStateException instead of clearing the location.
		if (l == null) throw new IllegalStateException("Last location is null, can't update her fields.");
		// An existing Location is reused and overwritten, so any code holding it sees the new
		// coordinates.
		if (this.lastLocation == null) this.lastLocation = new Location();
		this.lastLocation.setLat(l.getLat());
		this.lastLocation.setLon(l.getLon());
		this.lastLocation.setAlt(l.getAlt());
		this.lastLocation.setAcc(l.getAcc());
		this.lastLocation.setMcc(l.getMcc());
		this.lastLocation.setMnc(l.getMnc());
		this.lastLocation.setLac(l.getLac());
		this.lastLocation.setCid(l.getCid());
	}

	@Override
	public boolean isFirstSignup() {
		return firstSignup;
	}

	@Override
	public void setFirstSignup(boolean firstSingup) {
		this.firstSignup = firstSingup;
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

}
