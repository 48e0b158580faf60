/*
 * Describes an event that is also a location: ids of the event, user, mobile agent and event
 * class, plus the time it happened and the time it was received.
 */
package ru.meldaria.i;

import java.util.Date;

public interface IEvent extends ILocation {

	public long getId();

	public void setId(long value);

	public int getUserId();

	public void setUserId(int userId);

	public long getMobileAgentId();

	public void setMobileAgentId(long mobileAgentId);

	public short getEventClassId();

	public void setEventClassId(short eventClassId);

	public Date getTime();

	public void setTime(Date time);

	public Date getReceivedTime();

	public void setReceivedTime(Date time);

	/**
	 * Redeclares each location accessor from ILocation except getFactor and setFactor, which are
	 * inherited unchanged.
	 */
	@Override
	public int getAcc();

	@Override
	public void setAcc(int acc);

	@Override
	public int getAlt();

	@Override
	public void setAlt(int alt);

	@Override
	public int getLon();

	@Override
	public void setLon(int lng);

	@Override
	public int getLat();

	@Override
	public void setLat(int lat);

	@Override
	public int getMcc();

	@Override
	public void setMcc(int mcc);

	@Override
	public int getMnc();

	@Override
	public void setMnc(int mnc);

	@Override
	public int getLac();

	@Override
	public void setLac(int lac);

	@Override
	public int getCid();

	@Override
	public void setCid(int cid);
}
