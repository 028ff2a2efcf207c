/*
 * Shares the race menu booted once in boot() across checks run in name order, each picking up
 * where the last left the canvas: locked modes and the single race, track select, the race on slot
 * 0, driving off the track, and the finish. A check run alone or out of order would start from the
 * wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The race jobs, one after another on one phone: race menu, track select, a single race,
// driving off the track, and the results.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	static RaceCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception
	{
		canvas = Phone.raceMenu();
	}

	@Test
	public void aRaceMenuLocksTimeTrialAndElimination() throws Exception
	{
		// items[i] pairs with messages[i]: item 2 shows text 228 and item 3 text 229.
		int[] items = {2, 3};
		int[] messages = {228, 229};
		for(int i = 0; i < items.length; i++)
		{
			Phone.cursor(items[i]);
			Phone.press("SELECT");
			assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
			assertEquals(Phone.text(messages[i]), Phone.message());
			Phone.dismiss();
			// Dismissing a lock message leaves the race menu 208 open.
			assertEquals(8, canvas.mode);
			assertEquals(208, canvas.menuId);
		}
		// Item 0 shows a message, then opens track select (mode 4) with raceType 0.
		Phone.cursor(0);
		Phone.press("SELECT");
		Phone.dismiss();
		assertEquals(4, canvas.mode);
		assertEquals(0, canvas.raceType);
	}

	@Test
	public void bTrackSelectMovesThroughNineSlotsAndLocksTheLaterCups() throws Exception
	{
		assertEquals(0, canvas.selectedTrack);
		// LEFT from slot 0 wraps to slot 8 of slots 0 to 8.
		Phone.press("LEFT");
		assertTrue(Phone.waitFor(2, () -> canvas.selectedTrack == 8));
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals(Phone.text(231), Phone.message());
		Phone.dismiss();
		for(int i = 0; i < 4; i++)
			Phone.press("RIGHT");
		assertTrue(Phone.waitFor(2, () -> canvas.selectedTrack == 3));
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals(Phone.text(230), Phone.message());
		Phone.dismiss();
		// Back to slot 0 so the next check races it.
		for(int i = 0; i < 3; i++)
			Phone.press("LEFT");
		assertTrue(Phone.waitFor(2, () -> canvas.selectedTrack == 0));
		assertEquals(4, canvas.mode);
	}

	@Test
	public void cEveryAiCarCompletesALap() throws Exception
	{
		Phone.press("SELECT");
		Phone.toGreenLight();
		// The race on slot 0 has six cars over six laps.
		assertEquals(6, canvas.carCount);
		assertEquals(6, canvas.totalLaps);
		assertTrue("every AI car laps", Phone.waitFor(90, () ->
		{
			for(int i = 1; i < 6; i++)
				if(canvas.cars[i].lap < 1)
					return false;
			return true;
		}));
		// Each place from 0 to 5 must be held by some car.
		boolean[] places = new boolean[6];
		for(int i = 0; i < 6; i++)
			places[canvas.cars[i].place] = true;
		for(int i = 0; i < 6; i++)
			assertTrue("place " + i + " is held", places[i]);
		// The player has not pressed the gas, so it stays last.
		assertEquals("the player has not moved", 5, canvas.cars[0].place);
	}

	@Test
	public void dThePlayersCarLeavingTheTrackIsPutBack() throws Exception
	{
		Car car = canvas.cars[0];
		Phone.hold("LEFT");
		// Angle 12 points left, off the track.
		assertTrue(Phone.waitFor(3, () -> car.angle == 12));
		Phone.release("LEFT");
		Phone.press("UP");
		assertTrue("off the track", Phone.waitFor(5, () -> car.trackIndex == -1));
		// After being put back, the car stands at x 0 with angle 0 and a running invulnTimer.
		assertTrue("put back", Phone.waitFor(10, () -> car.trackIndex >= 0 && car.speed == 0 && car.invulnTimer > 0));
		assertEquals(0, car.posX >> 10);
		assertEquals(0, car.angle);
	}

	@Test
	public void eFinishingTheLastLapShowsTheResults() throws Exception
	{
		// finishWithCheat waits for every car to be on lap 1, types the code and drives until mode
		// 5.
		Phone.finishWithCheat();
		assertEquals("the player is first over the line", 0, canvas.placeOrder[0]);
		// A time of zero or more is set for each of the six places.
		for(int i = 0; i < 6; i++)
			assertTrue("place " + i + " has a time", canvas.placeMinutes[i] >= 0);
		Phone.press("SELECT");
		// SELECT on the results returns to track select, mode 4.
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 4));
	}
}
