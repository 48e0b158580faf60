/*
 * Holds one event reported by a mobile agent and implements IEvent with plain public fields.
 * Jackson reads and writes these fields directly, so only cls, time, gps and gsm travel in JSON.
 * Ids, received time and the decoded location values are left at their defaults by parsing and are
 * set through the setters.
 */
package ru.meldaria.j;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.IEvent;

/**
 * Getters and setters are invisible to Jackson, unknown incoming properties are skipped, and
 * NON_EMPTY drops null or empty values on output.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class Event implements IEvent{

	/**
	 * See {@link ru.meldaria.i.support.EventClassesEnum}
	 */
	@JsonProperty("cls")
	public short eventClassId;

	@JsonProperty("time")
	public Date time;

	/**
	 * The ignored fields below stay at zero, or at the constants shown, until a setter assigns
	 * them.
	 */
	@JsonIgnore
	public long id;

	@JsonIgnore
	public int userId;

	@JsonIgnore
	public long mobileAgentId;

	@JsonIgnore
	public Date receivedTime;

	/**
	 * Stored as integers scaled by the 1000000 that getFactor returns; for example, 55750000
	 * divided by it gives 55.75.
	 */
	@JsonIgnore
	public int lat;
	@JsonIgnore
	public int lon;
	/**
	 * Starts at the unknown-altitude constant, so a missing altitude is distinct from an altitude
	 * of 0.
	 */
	@JsonIgnore
	public int alt = UNKNOWN_ALTITUDE;
	@JsonIgnore
	public int acc;

	@JsonIgnore
	public int mcc;
	@JsonIgnore
	public int mnc;
	/**
	 * Like alt, these start at unknown markers rather than at zero.
	 */
	@JsonIgnore
	public int lac = UNKNOWN_LOCATION_AREA_CODE;
	@JsonIgnore
	public int cid = UNKNOWN_CELL_ID;

	/**
	 * Jackson writes these byte arrays as base64 strings and omits them when they are null or
	 * empty.
	 */
	@JsonProperty("gps")
	public byte[] gpsLocation;

	@JsonProperty("gsm")
	public byte[] gsmLocation;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public int getUserId() {
		return userId;
	}

	@Override
	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public long getMobileAgentId() {
		return mobileAgentId;
	}

	@Override
	public void setMobileAgentId(long mobileAgentId) {
		this.mobileAgentId = mobileAgentId;
	}

	@Override
	public short getEventClassId() {
		return eventClassId;
	}

	@Override
	public void setEventClassId(short eventClassId) {
		this.eventClassId = eventClassId;
	}

	@Override
	public Date getTime() {
		return time;
	}

	@Override
	public void setTime(Date time) {
		this.time = time;
	}

	@Override
	public int getLat() {
		return lat;
	}

	@Override
	public void setLat(int lat) {
		this.lat = lat;
	}

	@Override
	public int getLon() {
		return lon;
	}

	@Override
	public void setLon(int lon) {
		this.lon = lon;
	}

	@Override
	public int getAlt() {
		return alt;
	}

	@Override
	public void setAlt(int alt) {
		this.alt = alt;
	}

	@Override
	public int getAcc() {
		return acc;
	}

	@Override
	public void setAcc(int acc) {
		this.acc = acc;
	}

	@Override
	public int getMcc() {
		return mcc;
	}

	@Override
	public void setMcc(int mcc) {
		this.mcc = mcc;
	}

	@Override
	public int getMnc() {
		return mnc;
	}

	@Override
	public void setMnc(int mnc) {
		this.mnc = mnc;
	}

	@Override
	public int getLac() {
		return lac;
	}

	@Override
	public void setLac(int lac) {
		this.lac = lac;
	}

	@Override
	public int getCid() {
		return cid;
	}

	@Override
	public void setCid(int cid) {
		this.cid = cid;
	}

	/**
	 * Fixed for every Event, since no field backs it.
	 */
	@Override
	public int getFactor() {
		return 1000000;
	}

	/**
	 * Throws instead of ignoring the value, so any attempt to change the factor fails at once.
	 */
	@Override
	public void setFactor(int factor) {
		throw new IllegalStateException("Read only field");
	}

	@Override
	public Date getReceivedTime() {
		return receivedTime;
	}

	@Override
	public void setReceivedTime(Date receivedTime) {
		this.receivedTime = receivedTime;
	}

}
