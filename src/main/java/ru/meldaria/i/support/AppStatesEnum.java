/*
 * Maps each application state constant to a hyphenated string key and back; a static block fills
 * the lookup map once from values() when the enum loads.
 */
package ru.meldaria.i.support;

import java.util.HashMap;
import java.util.Map;

public enum AppStatesEnum {

	/** unknown */
	U ("unknown"),

	/** car-alarm-activated */
	CAC ("car-alarm-activated"),

	/** car-alarm-switched-off*/
	CASO ("car-alarm-switched-off");

	private static final Map<String, AppStatesEnum> globalKeys = new HashMap<String, AppStatesEnum>();

	static {
		for (AppStatesEnum e : values()) {
			globalKeys.put(e.globalKey, e);
		}
	}

    private final String globalKey;

    private AppStatesEnum(String globalKey) { 
    	this.globalKey = globalKey;
    }

    public String getGlobalKey() {
      return globalKey;
    }

    /**
     * Returns null for any key that is not listed, including null itself.
     */
    public static AppStatesEnum valueOfGlobalKey(String typeKey) {
        return globalKeys.get(typeKey);
    }

}
