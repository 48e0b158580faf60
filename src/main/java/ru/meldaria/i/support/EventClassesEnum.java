/*
 * Lists the event classes exchanged with mobile agents, each tied to a string key. Keys are turned
 * back into constants through a map built once in the static initializer. Event stores its class
 * as a short eventClassId, not as a constant of this enum.
 */
package ru.meldaria.i.support;

import java.util.HashMap;
import java.util.Map;

public enum EventClassesEnum {
	/** user-push-switch-on-button-in-application-on-mobile-agent */
	UPSONBIAOMA ("user-push-switch-on-button-in-application-on-mobile-agent"),

	/** user-push-switch-off-button-in-application-on-mobile-agent */
	UPSOFBIAOMA ("user-push-switch-off-button-in-application-on-mobile-agent"),

	/** mobile-agent-send-correction-location-event */
	MASCLE ("mobile-agent-send-correction-location-event"),

	/** mobile-agent-send-gsm-location-event */
	MASGSLE ("mobile-agent-send-gsm-location-event"),

	/** mobile-agent-send-gps-location-event */
	MASGPLE ("mobile-agent-send-gps-location-event"),

	/** sensor-tracking-data-event */
	STDE ("sensor-tracking-data-event"),

	/** send-alert-track-event */
	SATE ("send-alert-track-event"),

	/** send-alert-event */
	SAE ("send-alert-event");

	/**
	 * Written only by the static block below, and only read afterwards.
	 */
	private static final Map<String, EventClassesEnum> globalKeys = new HashMap<String, EventClassesEnum>();

	static {
		for (EventClassesEnum e : values()) {
			globalKeys.put(e.globalKey, e);
		}
	}

    private final String globalKey;

    private EventClassesEnum(String globalKey) { 
    	this.globalKey = globalKey;
    }

    public String getGlobalKey() {
      return globalKey;
    }

    /**
     * Returns null when typeKey matches no constant's key, so callers must check the result before
     * using it.
     */
    public static EventClassesEnum valueOfGlobalKey(String typeKey) {
        return globalKeys.get(typeKey);
    }

}
