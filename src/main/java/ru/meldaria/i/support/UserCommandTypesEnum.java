/*
 * Defines user commands with string keys and two reverse lookups: by key through a static map, and
 * by numeric id through declaration position.
 */
package ru.meldaria.i.support;

import java.util.HashMap;
import java.util.Map;

public enum UserCommandTypesEnum {

	/**Activate car alarm*/
	ACA ("activate-car-alarm"),
	/**Switch off car alarm*/
	SOCA ("switch-off-car-alarm"),
	/**Where are you?*/
	WAY ("where-are-you");

	private static final Map<String, UserCommandTypesEnum> globalKeys = new HashMap<>();

	static {
		for (UserCommandTypesEnum e : values()) {
			globalKeys.put(e.globalKey, e);
		}
	}

    private final String globalKey;

    private UserCommandTypesEnum(String globalKey) { 
    	this.globalKey = globalKey;
    }

    public String getGlobalKey() {
      return globalKey;
    }

    public static UserCommandTypesEnum valueOfGlobalKey(String typeKey) {
        return globalKeys.get(typeKey);
    }

    /**
     * Ids are offset by three, so id 3 gives ACA, 4 gives SOCA and 5 gives WAY; any other id
     * throws ArrayIndexOutOfBoundsException.
     */
    public static UserCommandTypesEnum valueOfId(short id) {
        return values()[id - 3];
    }

}
