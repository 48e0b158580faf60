package ru.meldaria.i;

/**
 * Unknown latitude and longitude are both 0, so a position exactly at 0 reads as unknown. Unknown
 * altitude uses Integer.MIN_VALUE instead. Unknown cell id and LAC are -1.
 */
public interface ILocation {

	/**
	 * Value of unknown altitude.
	 */
	static final int UNKNOWN_ALTITUDE = Integer.MIN_VALUE;
	
	/**
	 * Value of unknown longitude.
	 */
	static final int UNKNOWN_LONGITUDE = 0;
	
	/**
	 * Value of unknown latitude.
	 */
	static final int UNKNOWN_LATITUDE = 0;
	
	/**
	 * Value of unknown CellID.
	 */
	static final int UNKNOWN_CELL_ID = -1;
	
	/**
	 * Value of unknown LAC.
	 */
	static final int UNKNOWN_LOCATION_AREA_CODE = -1;

	
	public int getAcc();

	public void setAcc(int acc);

	public int getAlt();

	public void setAlt(int alt);

	public int getLon();

	public void setLon(int lng);

	public int getLat();

	public void setLat(int lat);

	public int getMcc();

	public void setMcc(int mcc);

	public int getMnc();

	public void setMnc(int mnc);

	public int getLac();

	public void setLac(int lac);

	public int getCid();

	public void setCid(int cid);

	public int getFactor();

	public void setFactor(int factor);
}
