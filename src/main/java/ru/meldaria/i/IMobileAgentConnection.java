/*
 * Accessors for a mobile agent connection: address, host, port and sign-in time.
 */
package ru.meldaria.i;

import java.util.Date;

public interface IMobileAgentConnection {

	String getAddr();

	void setAddr(String value);

	String getHost();

	void setHost(String value);

	int getPort();

	void setPort(int port);

	Date getSignInTime();

	void setSignInTime(Date signInTime);
}
