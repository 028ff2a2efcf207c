/*
 * Drives the player from a fresh single race into the pit lane and goes through each pit screen:
 * the explaining message, the tyre choice when it shows, the four wheels, a second message, and
 * refuelling until the race runs again, then back onto the track. The tyre choice is checked only
 * if mode 9 follows the first message rather than mode 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pit stop: into the pit lane, the tyre change, the tyre choice, refuelling, and out again.
public class PitStopTest
{
	@Test
	public void thePitStopChangesTheWheelsRefuelsAndLetsTheCarOut() throws Exception
	{
		RaceCanvas canvas = Phone.singleRace();
		Car car = canvas.cars[0];
		// down and right, off the start straight into the pit entry
		Phone.hold("RIGHT");
		// Angle 6 lies between right (4) and down (8) of the 16 headings.
		assertTrue(Phone.waitFor(4, () -> car.angle == 6));
		Phone.release("RIGHT");
		Phone.press("UP");
		assertTrue("the first pit stop explains itself", Phone.waitFor(15, () -> canvas.mode == 9));
		// The car stands still in the pits with trackIndex -3.
		assertEquals(-3, car.trackIndex);
		assertEquals(0, car.speed);
		assertEquals(Phone.text(257), Phone.message());
		Phone.dismiss();
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 2 || canvas.mode == 9));
		if(canvas.mode == 9)
		{
			assertEquals(Phone.text(241), Phone.message());
			// DOWN moves the choice to tyre type 1.
			Phone.press("DOWN");
			Phone.dismiss();
			assertEquals(1, car.tyreType);
		}
		assertEquals(2, canvas.mode);
		for(int wheel = 0; wheel < 4; wheel++)
		{
			int slots = canvas.usedSlots;
			// Each wheel takes the digit key that rollValue names; the wait checks that usedSlots
			// changed.
			Phone.press(String.valueOf(canvas.rollValue));
			assertTrue(Phone.waitFor(2, () -> canvas.usedSlots != slots));
		}
		assertEquals(15, canvas.usedSlots);
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals(Phone.text(258), Phone.message());
		Phone.dismiss();
		assertEquals(3, canvas.mode);
		int fuel = car.fuel;
		for(int i = 0; i < 5; i++)
			Phone.press("5");
		assertTrue(canvas.pumpSpeed > 10);
		assertTrue("the tank fills", Phone.waitFor(10, () -> canvas.mode == 1));
		assertTrue(car.fuel >= fuel);
		// The tank ends full at 12000.
		assertEquals(12000, car.fuel);
		assertFalse(canvas.pitOpen);
		// out of the lane, left onto the track
		Phone.hold("LEFT");
		// Angle 14 lies between left (12) and up (0).
		assertTrue(Phone.waitFor(4, () -> car.angle == 14));
		Phone.release("LEFT");
		Phone.press("UP");
		assertTrue("back on the track", Phone.waitFor(10, () -> car.trackIndex >= 0));
	}
}
