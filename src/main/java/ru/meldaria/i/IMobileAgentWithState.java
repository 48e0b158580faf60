package ru.meldaria.i;

/**
 * Combines the three interfaces, so getMobileAgentId from IMobileAgentState sits beside getId from
 * IMobileAgent.
 */
public interface IMobileAgentWithState extends IMobileAgent, IMobileAgentState, IMobileAgentVersion {
	// Interface for multiple inheritance.
}
