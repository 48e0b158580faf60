/*
 * Current state of a mobile agent: its app and car state ids, battery status and percentage, last
 * known location and GSM radio readings.
 */
package ru.meldaria.i;

public interface IMobileAgentState {

	/**
	 * The value -1 stands for an unknown GSM bit error rate or signal strength.
	 */
	public static final int UNKNOWN_GSM_BIT_ERROR_RATE = -1;
	public static final int UNKNOWN_GSM_SIGNAL_STRENGTH = -1;

	public long getMobileAgentId();

	public void setMobileAgentId(long mobileAgentId);

	public short getAppStateId();

	public void setAppStateId(short appStateId);

	public short getCarStateId();

	public void setCarStateId(short carStateId);

	public int getBatteryStatus();

	public void setBatteryStatus(int batteryStatus);

	public float getBatteryPct();

	public void setBatteryPct(float batteryPct);

	public ILocation getLastLocation();

	public void setLastLocation(ILocation lastLocation);

	public int getGsmBitErrorRate();

	public void setGsmBitErrorRate(int ber);

	public int getGsmSignalStrength();

	public void setGsmSignalStrength(int ss);
}
