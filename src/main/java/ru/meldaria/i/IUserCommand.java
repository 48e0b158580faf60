package ru.meldaria.i;

import java.util.Date;

public interface IUserCommand {

	long getId();

	void setId(long id);

	int getUserId();

	void setUserId(int userId);

	long getMobileAgentId();

	void setMobileAgentId(long mobileAgentId);

	short getUserCommandTypeId();

	void setUserCommandTypeId(short userCommandTypeId);

	Date getSendTime();

	void setSendTime(Date sendTime);

	/**
	 * A Java-serialized Object[] of strings and boxed primitives, as UCServerHandler reads it.
	 * Null or empty means no args.
	 */
	public byte[] getArgs();

	public void setArgs(byte[] args);

	/**
	 * Get args sum to check with sum of serialized args.
	 * 
	 * @return
	 */
	public long getArgsCheckSum();

	/**
	 * Set args sum to check with sum of serialized args.
	 * 
	 * @param checkSum
	 */
	public void setArgsCheckSum(long checkSum);
}
