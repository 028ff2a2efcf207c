/*
 * Runs its two checks in name order on one race booted once, so the second starts from wherever
 * the first leaves the player's car. The first drives the car into an obstacle and waits for the
 * spin to end back on the track. The second sets the heat field directly at three levels and
 * expects the top speed to step down, then a crash, the end of the player's race and a full place
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Rules of the player's car in a running race: obstacles spin it, tyre heat lowers its top speed and ends its race.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarRulesTest
{
	/**
	 * Not reset between the tests: both act on the race started in race().
	 */
	static RaceCanvas canvas;
	static Car car;

	@BeforeClass
	public static void race() throws Exception
	{
		canvas = Phone.singleRace();
		car = canvas.cars[0];
	}

	@Test
	public void aHittingAnObstacleSpinsTheCar() throws Exception
	{
		// Rows of objects with a negative column 3 are skipped; the first other row is the
		// obstacle, and its column 3 indexes obstacleSizes.
		int o = 0;
		while(canvas.objects[o][3] < 0)
			o++;
		short[] size = canvas.obstacleSizes[canvas.objects[o][3]];
		// beside the obstacle, off the track, driving at it
		car.angle = 4;
		car.updateDirection();
		// Positions carry 10 fraction bits, as Phone.drive's >> 10 shows; y is half of size[2]
		// past the obstacle's y.
		car.posX = (long) (canvas.objects[o][1] - 12) << 10;
		car.posY = (long) (canvas.objects[o][2] + size[2] / 2) << 10;
		car.prevPosX = car.posX;
		car.prevPosY = car.posY;
		// Half the top speed of 120000 that the next test reads.
		car.speed = 60000;
		assertTrue(Phone.waitFor(2, () -> car.spinning));
		assertTrue(car.speed < 60000);
		assertTrue("put back on the track when the spin ends", Phone.waitFor(5, () -> !car.spinning && car.trackIndex >= 0));
	}

	@Test
	public void bTyreHeatLowersTheTopSpeedAndEndsTheRace() throws Exception
	{
		Phone.press("UP");
		assertTrue(Phone.waitFor(3, () -> car.speed > 0));
		// The heat steps below give 84000 = 120000 × 0.7 and 36000 = 120000 × 0.3.
		assertEquals(120000, car.maxSpeed);
		car.heat = 10001;
		assertTrue(Phone.waitFor(2, () -> car.maxSpeed == 84000));
		car.heat = 20001;
		assertTrue(Phone.waitFor(2, () -> car.maxSpeed == 36000));
		car.heat = 30000;
		assertTrue(Phone.waitFor(2, () -> car.crashTimer > 0));
		// placeOrder maps place to car, so car 0 has the last place.
		assertEquals(0, canvas.placeOrder[5]);
		assertTrue("the race is over for the player", Phone.waitFor(5, () -> canvas.mode == 5));
		// Cloned so sorting leaves the canvas's own array in place order.
		int[] places = canvas.placeOrder.clone();
		Arrays.sort(places);
		assertArrayEquals("every car has one place", new int[] {0, 1, 2, 3, 4, 5}, places);
	}
}
