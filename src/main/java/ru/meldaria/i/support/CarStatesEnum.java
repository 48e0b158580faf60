/*
 * Lists car states, each with a fixed string key. The static block indexes every constant by that
 * key, so valueOfGlobalKey can turn an incoming string back into a constant.
 */
package ru.meldaria.i.support;

import java.util.HashMap;
import java.util.Map;

public enum CarStatesEnum {
	/** unknown */
	U ("unknown"),

	/** alarm */
	A ("alarm"),

	/** car-stolen */
	CS ("car-stolen"),

	/** steal-wheels */
	WS ("steal-wheels"),
	
	/** car-evacuate */
	CE ("car-evacuate"),

	/** jamming */
	JAM ("jamming"),

	/** car-poke */
	CP ("car-poke");

	private static final Map<String, CarStatesEnum> globalKeys = new HashMap<String, CarStatesEnum>();

	static {
		for (CarStatesEnum e : values()) {
			globalKeys.put(e.globalKey, e);
		}
	}

    private final String globalKey;

    private CarStatesEnum(String globalKey) { 
    	this.globalKey = globalKey;
    }

    public String getGlobalKey() {
      return globalKey;
    }

    /**
     * The lookup is exact and case-sensitive, and an unknown string gives null rather than U.
     */
    public static CarStatesEnum valueOfGlobalKey(String typeKey) {
        return globalKeys.get(typeKey);
    }

}
