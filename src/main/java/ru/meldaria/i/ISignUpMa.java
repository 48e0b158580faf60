package ru.meldaria.i;

/**
 * The IMEI travels as a long, as it does in IMobileAgent. isFirstSignup decides whether the agent
 * profile is created or reused.
 */
public interface ISignUpMa extends ISignUp {

	public long getImei();

	/**
	 * Set IMEI for mobile agent. IMEI should be in human readable form.
	 * 
	 * @param imei
	 */
	public void setImei(long imei);

	public String getMobileAgentName();

	public void setMobileAgentName(String mobileAgentName);

	/**
	 * @return key sent from user agent to mobile agent.
	 */
	public byte[] getSKeyValue();

	/**
	 * Set encrypted key to authentication value.
	 * 
	 * @param value
	 */
	public void setSKeyValue(byte[] value);

	/**
	 * Is this the first signup from mobile agent under current account.
	 * <p>
	 * For the first time Mobile Agent profile only created, but not used. Next
	 * SignUp request used for auhtorize user and change the mobile agent
	 * profile. If this is not first sign up - use profile. If is - create
	 * profile.
	 * 
	 * @return
	 */
	public boolean isFirstSignup();

	/**
	 * Set flag that this SignInMA request is the first from current mobile
	 * agent.
	 * 
	 * @param firstSignUp
	 */
	public void setFirstSignup(boolean firstSignUp);
}
