/*
 * Checks Locations on integer coordinates in millionths of a degree, as integerLatitude rounds
 * 55.7558259 to 55755826. Also checks that a read-only location throws IllegalStateException from
 * a setter.
 */
package ru.meldaria.g;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.meldaria.i.IMobileAgentState;
import ru.meldaria.j.SignUpMa;

public class LocationsTest {

	@Test
	public void distanceOfOneDegreeOfLatitude() {
		// One degree of latitude must come out as 111195 m, within 1 m.
		assertEquals(111195, Locations.getDistance(55000000, 37000000, 56000000, 37000000), 1);
		assertEquals(0, Locations.getDistance(55000000, 37000000, 55000000, 37000000), 0);
		assertEquals(55755826, Locations.integerLatitude(55.7558259));
	}

	@Test
	public void agentStateTakesFirstLocation() {
		SignUpMa state = new SignUpMa();
		((IMobileAgentState) state).setLastLocation(Locations.readonlyLocation(1, 2, 3, 4, 5, 6, 7, 8));
		assertEquals(1, state.lastLocation.lat);
		assertEquals(8, state.lastLocation.cid);
	}

	@Test(expected = IllegalStateException.class)
	public void readonlyLocationRefusesChange() {
		Locations.readonlyLocation(1, 2, 3, 4, 5, 6, 7, 8).setLat(0);
	}

}
