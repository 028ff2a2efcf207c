import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Elimination: when the others have done a lap, the last car is out, and the places show who is left.
public class EliminationTest
{
	@Test
	public void theLastCarIsTakenOutAtTheEndOfTheLap() throws Exception
	{
		RaceCanvas canvas = Phone.raceMenu();
		Phone.cursor(3);
		Phone.press("SELECT");
		assertEquals("elimination is locked", Phone.text(229), Phone.message());
		Phone.dismiss();
		// With the code entered, elimination opens and shows message 261 instead of the lock.
		Phone.type("22011978");
		Phone.cursor(3);
		Phone.press("SELECT");
		assertEquals(Phone.text(261), Phone.message());
		Phone.dismiss();
		assertEquals(2, canvas.raceType);
		Phone.press("SELECT");
		Phone.toGreenLight();
		// the player stays on the grid, so it is last when the others finish their first lap
		assertTrue(Phone.waitFor(60, () -> canvas.cars[0].crashTimer > 0));
		// With one car out, places 0 to 4 remain, so the last place is 4.
		assertEquals(4, canvas.lastPlace);
		assertEquals(0, canvas.placeOrder[5]);
		for(int i = 1; i < 6; i++)
			assertEquals(1, canvas.cars[i].lap);
		assertTrue(Phone.waitFor(5, () -> canvas.mode == 5));
		boolean[] left = new boolean[6];
		// The first five places hold exactly the cars still in the race.
		for(int place = 0; place < 5; place++)
			left[canvas.placeOrder[place]] = true;
		for(int i = 1; i < 6; i++)
			assertTrue("car " + i + " is left", left[i]);
	}
}
