/*
 * Jackson-mapped track point with position, cell ids, velocity, car state and time, serialised by
 * field under the names in its JsonProperty annotations, while its getters and setters serve
 * ICarLocation. Altitude, area code and cell id start at their UNKNOWN constants until set. The
 * scale factor is fixed at one million, so setFactor throws IllegalStateException.
 */
package ru.meldaria.j;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.ICarLocation;

/**
 * A point of the car's track: position, cell, velocity and car state at a time.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class Location extends StandardResponse implements ICarLocation {

	/**
	 * Degrees times 1,000,000, as getFactor reports, so 55.75 degrees is 55750000.
	 */
	@JsonProperty("lat")
	public int lat;

	@JsonProperty("lon")
	public int lon;

	/**
	 * Starts at UNKNOWN_ALTITUDE rather than 0 until a value is set.
	 */
	@JsonProperty("alt")
	public int alt = UNKNOWN_ALTITUDE;

	@JsonProperty("acc")
	public int acc;

	@JsonProperty("mcc")
	public int mcc;

	@JsonProperty("mnc")
	public int mnc;

	/**
	 * Minus one marks an unknown cell area.
	 */
	@JsonProperty("lac")
	public int lac = UNKNOWN_LOCATION_AREA_CODE;

	/**
	 * Starts at UNKNOWN_CELL_ID, like lac, until a cell is known.
	 */
	@JsonProperty("cid")
	public int cid = UNKNOWN_CELL_ID;

	@JsonProperty("velocity")
	public float velocity;

	@JsonProperty("car-state-id")
	public short carStateId;

	@JsonProperty("time")
	public Date time;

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
	 * Coordinates are integers scaled by this factor.
	 */
	@Override
	public int getFactor() {
		return 1000000;
	}

	@Override
	public void setFactor(int factor) {
		// Any attempt to set the factor throws, which keeps it at 1,000,000 for every point.
		throw new IllegalStateException("Read only field");
	}

	@Override
	public float getVelocity() {
		return velocity;
	}

	@Override
	public void setVelocity(float velocity) {
		this.velocity = velocity;
	}

	@Override
	public short getCarStateId() {
		return carStateId;
	}

	@Override
	public void setCarStateId(short carStateId) {
		this.carStateId = carStateId;
	}

	@Override
	public Date getTime() {
		return time;
	}

	@Override
	public void setTime(Date time) {
		this.time = time;
	}

}
