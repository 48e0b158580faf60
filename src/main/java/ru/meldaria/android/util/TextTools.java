package ru.meldaria.android.util;

/**
 * Parsing of user-typed text.
 */
public final class TextTools {

	private TextTools() {
	}

	/**
	 * @return the trimmed text as a float, defaultValue for null or bad text
	 */
	public static float safetyGetFloat(String text, float defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			// Also accepts "NaN", "Infinity" and exponents such as "1e3".
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the trimmed text as an int, defaultValue for null or bad text
	 */
	public static int safetyGetInt(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			// Text beyond the int range, e.g. "3000000000", also gives defaultValue.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Keeps the digits and a '+' that comes before them, e.g. "+7 (912) 345-67-89" gives
	 * "+79123456789".
	 */
	public static String extractPhoneNumber(String text) {
		StringBuilder number = new StringBuilder();
		// Null text throws NullPointerException.
		for (char c : text.toCharArray()) {
			// A '+' after any digit is dropped, so "8+7" gives "87".
			if ((c >= '0' && c <= '9') || (c == '+' && number.length() == 0)) {
				number.append(c);
			}
		}
		return number.toString();
	}

}
