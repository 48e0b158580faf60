/*
 * Converts degree coordinates to integers scaled by a million and measures great-circle distances
 * between such scaled positions. It also builds location values: a mutable track point, a
 * read-only ILocation view whose setters all throw IllegalStateException, and the JSON bytes of a
 * whole track written with Jackson.
 */
package ru.meldaria.g;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

import ru.meldaria.i.ICarLocation;
import ru.meldaria.i.ILocation;
import ru.meldaria.j.Location;

/**
 * Positions as integers: degrees multiplied by {@link #FACTOR}.
 */
public final class Locations {

	/**
	 * Scale of the integer coordinates: 55.755826 degrees becomes 55755826, and one unit is about
	 * 0.11 m of latitude.
	 */
	private static final int FACTOR = 1000000;

	/**
	 * Mean earth radius used by getDistance.
	 */
	private static final double EARTH_RADIUS_IN_METRES = 6371000;

	private Locations() {
	}

	/**
	 * @return degrees x 1000000, rounded
	 */
	public static int integerLatitude(double degrees) {
		// Rounds rather than truncates, so 37.6173004 becomes 37617300; only values beyond about
		// ±2147 degrees would overflow the int cast.
		return (int) Math.round(degrees * FACTOR);
	}

	/**
	 * @return degrees x 1000000, rounded
	 */
	public static int integerLongitude(double degrees) {
		return (int) Math.round(degrees * FACTOR);
	}

	/**
	 * Great-circle distance by the haversine formula.
	 * 
	 * @return metres between the two integer positions
	 */
	public static float getDistance(int lat1, int lon1, int lat2, int lon2) {
		double phi1 = Math.toRadians((double) lat1 / FACTOR);
		double phi2 = Math.toRadians((double) lat2 / FACTOR);
		double dPhi = phi2 - phi1;
		// The longitude difference is taken on the scaled integers before conversion; for valid
		// inputs it stays within ±360,000,000, well inside int range.
		double dLambda = Math.toRadians((double) (lon2 - lon1) / FACTOR);
		double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		// Clamping sqrt(h) to 1 keeps asin defined when rounding pushes h slightly above 1 for
		// near-antipodal points.
		return (float) (2 * EARTH_RADIUS_IN_METRES * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/**
	 * @return a track point with the given fields, time from timeInMs
	 */
	public static Location makeLocation(int lat, int lon, int alt, int acc, int mcc, int mnc, int lac, int cid,
			long timeInMs, short carStateId, float velocity) {
		Location location = new Location();
		location.lat = lat;
		location.lon = lon;
		location.alt = alt;
		location.acc = acc;
		location.mcc = mcc;
		location.mnc = mnc;
		location.lac = lac;
		location.cid = cid;
		// The time is stored as a new Date built from epoch milliseconds.
		location.time = new Date(timeInMs);
		location.carStateId = carStateId;
		location.velocity = velocity;
		return location;
	}

	/**
	 * @return a location whose every setter throws IllegalStateException
	 */
	public static ILocation readonlyLocation(final int lat, final int lon, final int alt, final int acc, final int mcc,
			final int mnc, final int lac, final int cid) {
		// The values are captured once at creation, and the factor reported is FACTOR.
		return new ILocation() {

			@Override
			public int getAcc() {
				return acc;
			}

			@Override
			public void setAcc(int acc) {
				throw readOnly();
			}

			@Override
			public int getAlt() {
				return alt;
			}

			@Override
			public void setAlt(int alt) {
				throw readOnly();
			}

			@Override
			public int getLon() {
				return lon;
			}

			@Override
			public void setLon(int lng) {
				throw readOnly();
			}

			@Override
			public int getLat() {
				return lat;
			}

			@Override
			public void setLat(int lat) {
				throw readOnly();
			}

			@Override
			public int getMcc() {
				return mcc;
			}

			@Override
			public void setMcc(int mcc) {
				throw readOnly();
			}

			@Override
			public int getMnc() {
				return mnc;
			}

			@Override
			public void setMnc(int mnc) {
				throw readOnly();
			}

			@Override
			public int getLac() {
				return lac;
			}

			@Override
			public void setLac(int lac) {
				throw readOnly();
			}

			@Override
			public int getCid() {
				return cid;
			}

			@Override
			public void setCid(int cid) {
				throw readOnly();
			}

			@Override
			public int getFactor() {
				return FACTOR;
			}

			@Override
			public void setFactor(int factor) {
				throw readOnly();
			}
		};
	}

	/**
	 * @return the track as JSON bytes
	 * @throws IllegalStateException
	 *             when the track cannot be written
	 */
	public static byte[] makeTrack(List<? extends ICarLocation> track) {
		try {
			// A new ObjectMapper is made on each call, and Jackson's checked IOException is
			// wrapped as an unchecked exception.
			return new ObjectMapper().writeValueAsBytes(track);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static IllegalStateException readOnly() {
		return new IllegalStateException("Read only field");
	}

}
