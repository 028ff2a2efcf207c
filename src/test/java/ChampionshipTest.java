/*
 * Walks from the race menu into cup 1, finishes its three races first and checks the points, the
 * standings, the trophy bits in memory and in the store, and that cup 2 then opens on track slot
 * 3. Cup 2 is tried first to see its lock message. Race 0 holds car 5 back and types the cheat by
 * hand, so the last place can be checked; races 1 and 2 use Phone.finishWithCheat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

// A championship: cup 1 of three races with points, its trophy, and what the trophy unlocks.
public class ChampionshipTest
{
	@Test
	public void winningCupOneAwardsItsTrophyAndUnlocksCupTwo() throws Exception
	{
		RaceCanvas canvas = Phone.raceMenu();
		// Item 1 of menu 208 shows a message, then opens menu 210.
		Phone.cursor(1);
		Phone.press("SELECT");
		Phone.dismiss();
		assertEquals(210, canvas.menuId);
		// Item 1 of menu 210 is cup 2, locked until cup 1 is won.
		Phone.cursor(1);
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals("cup 2 is locked", Phone.text(226), Phone.message());
		Phone.dismiss();
		Phone.cursor(0);
		Phone.press("SELECT");
		for(int race = 0; race < 3; race++)
		{
			// An effectively final copy of race for the lambda.
			int slot = race;
			assertTrue("the intro of race " + race, Phone.waitFor(5, () -> canvas.mode == 7 && canvas.selectedTrack == slot));
			Phone.press("SELECT");
			Phone.toGreenLight();
			if(race == 0)
			{
				// a car held in the pits has not crossed the start line when the player finishes
				canvas.cars[5].wreckTimer = 60000;
				// The same code finishWithCheat types, entered here without waiting for the other
				// cars to reach the line.
				Phone.type("16021942");
				Phone.drive(60000, 30, () -> canvas.mode == 5);
				assertEquals("the car behind the line has the last place", 5, canvas.placeOrder[5]);
			}
			else
				Phone.finishWithCheat();
			Phone.press("SELECT");
			assertTrue(Phone.waitFor(3, () -> canvas.mode == 6 || canvas.mode == 9));
			assertEquals(race + 1, canvas.racesDone);
			assertEquals("the player leads the standings", 0, canvas.placeOrder[0]);
			// Each win adds 10 points: 10, 20, then 30.
			assertEquals(10 * (race + 1), canvas.cars[0].points);
			// After the third race the trophy message shows instead of the standings, so no press
			// is needed.
			if(race < 2)
				Phone.press("SELECT");
		}
		assertEquals(Phone.text(236), Phone.message());
		Phone.dismiss();
		// 5 is bits 1 and 4, the same byte SavedProgressTest writes for cup 1 won.
		assertEquals(5, canvas.trophyFlags);
		assertEquals(5, Phone.record("BMWF1_2005")[0]);
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		// back in the race menu, cup 2 is open
		Phone.choose((List) Phone.current(), 0);
		assertTrue(Phone.waitFor(5, () -> Phone.current() == canvas && canvas.mode == 8));
		Phone.cursor(1);
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.menuId == 210));
		Phone.cursor(1);
		Phone.press("SELECT");
		// Cup 2's first race is track slot 3, after cup 1's slots 0 to 2.
		assertTrue(Phone.waitFor(5, () -> canvas.mode == 7 && canvas.selectedTrack == 3));
	}
}
