package ru.meldaria.i.support;

/**
 * Ids of the enums' values in the server's tables: declaration order plus a fixed offset, as in
 * {@link UserCommandTypesEnum#valueOfId(short)}. Reordering constants changes the ids.
 */
public final class DBLinks {

	private DBLinks() {
	}

	/**
	 * @return ordinal + 3
	 */
	public static short link(CarStatesEnum carState) {
		// Car and app states share the offset 3, so an id alone does not tell which enum it came
		// from.
		return (short) (carState.ordinal() + 3);
	}

	/**
	 * @return ordinal + 3
	 */
	public static short link(AppStatesEnum appState) {
		return (short) (appState.ordinal() + 3);
	}

	/**
	 * @return ordinal + 7, so STDE is 12
	 */
	public static short link(EventClassesEnum eventClass) {
		return (short) (eventClass.ordinal() + 7);
	}

}
