/*
 * Checks that DBLinks.link gives each enum constant its ordinal plus 3, so the first constant gets
 * 3, as UserCommandTypesEnum.valueOfId also expects.
 */
package ru.meldaria.i.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DBLinksTest {

	@Test
	public void idsAreOrdinalPlusOffset() {
		// Ordinals 9 and 4 give ids 12 and 7.
		assertEquals(12, DBLinks.link(EventClassesEnum.STDE));
		assertEquals(7, DBLinks.link(EventClassesEnum.UPSONBIAOMA));
		// Same offset as the user command types: the first constant is 3.
		assertEquals(UserCommandTypesEnum.ACA, UserCommandTypesEnum.valueOfId((short) 3));
		assertEquals(3, DBLinks.link(CarStatesEnum.U));
		assertEquals(9, DBLinks.link(CarStatesEnum.CP));
		assertEquals(3, DBLinks.link(AppStatesEnum.U));
		assertEquals(5, DBLinks.link(AppStatesEnum.CASO));
	}

}
