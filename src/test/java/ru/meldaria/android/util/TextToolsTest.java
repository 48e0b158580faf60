/*
 * Checks that TextTools trims and parses numbers, falls back to the given default on null or
 * unparsable text, and keeps only the digits and a leading plus of a phone number.
 */
package ru.meldaria.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextToolsTest {

	@Test
	public void badNumbersGiveDefault() {
		assertEquals(7, TextTools.safetyGetInt(null, 7));
		assertEquals(7, TextTools.safetyGetInt("abc", 7));
		assertEquals(12, TextTools.safetyGetInt(" 12 ", 7));
		assertEquals(1.7f, TextTools.safetyGetFloat(null, 1.7f), 0);
		assertEquals(1.7f, TextTools.safetyGetFloat("abc", 1.7f), 0);
		assertEquals(12.5f, TextTools.safetyGetFloat(" 12.5 ", 1.7f), 0);
	}

	@Test
	public void phoneNumberKeepsDigitsAndLeadingPlus() {
		assertEquals("+79123456789", TextTools.extractPhoneNumber("+7 (912) 345-67-89"));
		// A plus after the first character is dropped: 8 912 345+67+89 gives 89123456789.
		assertEquals("89123456789", TextTools.extractPhoneNumber("8 912 345+67+89"));
	}

}
