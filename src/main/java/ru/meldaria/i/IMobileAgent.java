package ru.meldaria.i;

/**
 * The string constants are keys for property maps such as ISignInMaRequest.getProperties.
 * USER_KEY_EXPIRED_IN_MINUTES_KEY counts minutes. The deprecated name is superseded there by
 * MOBILE_AGENT_NAME_KEY.
 */
public interface IMobileAgent {

	/**
	 * Intent key for name of current used Mobile Agent.
	 * 
	 * Mobile Agent can show any name to user. Name must be language dependent.
	 * 
	 * Key name is {@link "mobile-agent-name"}.
	 */
	public static final String MOBILE_AGENT_NAME_KEY = "mobile-agent-name";

	/**
	 * Key person read phone number for alert sms.
	 * 
	 * Key name is "{@link alert-phone-number}".
	 */
	public static final String ALERT_PHONE_NUMBER_KEY = "alert-phone-number";

	/**
	 * Key person read message.
	 * 
	 * Key name is "{@link incoming-message}".
	 */
	public static final String INCOMING_MESSAGE_KEY = "incoming-message";

	/**
	 * Key for mobile agent version name.
	 * 
	 * Key name is "{@link mobile-agent-version}".
	 */
	public static final String MOBILE_AGENT_VERSION_NAME_KEY = "mobile-agent-version";

	/**
	 * Key for current mobile agent version Code.
	 * 
	 * Key name is {@link "current-mobile-agent-version"}.
	 */
	public static final String CURRENT_MOBILE_AGENT_VERSION_KEY = "current-mobile-agent-version";

	/**
	 * Key for mobile agent version Code.
	 * 
	 * Key name is {@link "mobile-agent-version-code"}.
	 */
	public static final String MOBILE_AGENT_VERSION_CODE_KEY = "mobile-agent-version-code";

	/**
	 * Key for count of minutes to expire key.
	 * 
	 * Key name is {@link "user-key-expired-in-minutes"}.
	 */
	public static final String USER_KEY_EXPIRED_IN_MINUTES_KEY = "user-key-expired-in-minutes";

	/**
	 * Key for mobile agent id.
	 * 
	 * Key name is {@link "mobile-agent-id"}.
	 */
	public static final String MOBILE_AGENT_ID_KEY = "mobile-agent-id";

	/**
	 * The agent id is a long while user ids are ints. Every interface here that holds both keeps
	 * these widths, as does UCServerHandler.
	 */
	public long getId();

	public void setId(long value);

	public int getUserId();

	public void setUserId(int value);

	/**
	 * @deprecated Use {@link ISignInMaRequest} property
	 *             {@link IMobileAgent#MOBILE_AGENT_NAME_KEY} instead this.
	 */
	@Deprecated
	public String getName();

	/**
	 * @deprecated Use {@link ISignInMaRequest} property
	 *             {@link IMobileAgent#MOBILE_AGENT_NAME_KEY} instead this.
	 */
	@Deprecated
	public void setName(String value);

	/**
	 * Get device imei
	 * 
	 * @return
	 */
	public long getImei();
	
	/**
	 * Set device imei.
	 * 
	 * @param imei
	 */
	public void setImei(long imei);
}
