/*
 * Names service endpoints by path, and a static map built from values() resolves a request path to
 * its constant.
 */
package ru.meldaria.i.support;

import java.util.HashMap;
import java.util.Map;

public enum ServicesEnum {

	KSEP ("/kernel/services/events/push"),
	KSEPA ("/kernel/services/events/pusha"),
	KSSU ("/kernel/services/sign/up"),
	KSSI ("/kernel/services/sign/in");

	private static final Map<String, ServicesEnum> paths = new HashMap<String, ServicesEnum>();

	static {
		for (ServicesEnum e : values()) {
			paths.put(e.PATH, e);
		}
	}

	public final String PATH;

    private ServicesEnum(String path) { 
    	this.PATH = path;
    }

    /**
     * Matches the exact path only; any other string yields null.
     */
    public static ServicesEnum valueOfPath(String path) {
        return paths.get(path);
    }
	
}
