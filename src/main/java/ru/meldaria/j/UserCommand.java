/*
 * Jackson data object for a command addressed to one user's mobile agent. The user id, agent id
 * and command type select the agent and the action. The arguments travel as an opaque byte array
 * next to a checksum field. Fields map directly to hyphenated JSON keys, unknown keys are ignored,
 * and null or empty values are omitted.
 */
package ru.meldaria.j;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.IUserCommand;

/**
 * A command sent by the owner to the mobile agent; args are Java-serialised arguments.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class UserCommand implements IUserCommand {

	/**
	 * Command id, distinct from the type id below.
	 */
	@JsonProperty("id")
	public long id;

	@JsonProperty("user-id")
	public int userId;

	/**
	 * With userId, selects the agent the command is meant for.
	 */
	@JsonProperty("mobile-agent-id")
	public long mobileAgentId;

	/**
	 * See {@link ru.meldaria.i.support.UserCommandTypesEnum#valueOfId(short)}.
	 */
	@JsonProperty("user-command-type-id")
	public short userCommandTypeId;

	/**
	 * A null time leaves the property out of the written JSON.
	 */
	@JsonProperty("send-time")
	public Date sendTime;

	/**
	 * Base64 in JSON; a command with no arguments leaves this null, so the property is omitted.
	 */
	@JsonProperty("args")
	public byte[] args;

	@JsonProperty("args-check-sum")
	public long argsCheckSum;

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
	public short getUserCommandTypeId() {
		return userCommandTypeId;
	}

	@Override
	public void setUserCommandTypeId(short userCommandTypeId) {
		this.userCommandTypeId = userCommandTypeId;
	}

	@Override
	public Date getSendTime() {
		return sendTime;
	}

	@Override
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	@Override
	public byte[] getArgs() {
		return args;
	}

	@Override
	public void setArgs(byte[] args) {
		this.args = args;
	}

	@Override
	public long getArgsCheckSum() {
		return argsCheckSum;
	}

	@Override
	public void setArgsCheckSum(long checkSum) {
		this.argsCheckSum = checkSum;
	}

}
