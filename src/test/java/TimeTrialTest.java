/*
 * Runs one time-trial session in a fixed order: the tests sort by name as a, b, c, and each
 * depends on what the previous one left in the shared canvas and the track record store. The first
 * unlocks trophies by cheat and enters the trial. The second beats the default time and checks the
 * stored record. The third runs a slower lap and checks that nothing changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Time trial: one car, one lap, against the track's best time.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTrialTest
{
	/**
	 * Booted once and shared by all the ordered tests.
	 */
	static RaceCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception
	{
		canvas = Phone.raceMenu();
	}

	@Test
	public void aCheatUnlocksTheTrophiesAndTheTimeTrial() throws Exception
	{
		assertEquals(0, canvas.trophyFlags);
		Phone.type("22011978");
		// -1 has every bit set, so every trophy flag is on.
		assertEquals(-1, canvas.trophyFlags);
		Phone.cursor(2);
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals(Phone.text(260), Phone.message());
		Phone.dismiss();
		assertEquals(4, canvas.mode);
		assertEquals(1, canvas.raceType);
		assertEquals("the best time starts from the default", 30, canvas.bestMinutes * 60 + canvas.bestSeconds);
	}

	@Test
	public void bABetterTimeIsANewRecordKeptInTheTracksStore() throws Exception
	{
		lap(60000);
		assertTrue(Phone.title(234));
		// Lap time in milliseconds. For example, 0 min 25 s 300 ms gives 25300.
		int time = canvas.placeMinutes[0] * 60000 + canvas.placeSeconds[0] * 1000 + canvas.placeMs[0];
		assertTrue("under the default 30 s", time < 30000);
		// The record holds three ints in this order: milliseconds, seconds, minutes.
		DataInputStream stored = new DataInputStream(new ByteArrayInputStream(Phone.record("TRACK_0")));
		assertEquals(canvas.placeMs[0], stored.readInt());
		assertEquals(canvas.placeSeconds[0], stored.readInt());
		assertEquals(canvas.placeMinutes[0], stored.readInt());
		// back in track select, the slot's best time is read again from the store
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 4));
		// Stepping right and back left changes the selection, which triggers that reload for slot
		// 0.
		Phone.press("RIGHT");
		Phone.press("LEFT");
		assertTrue(Phone.waitFor(2, () -> canvas.selectedTrack == 0));
		assertEquals(time, canvas.bestMinutes * 60000 + canvas.bestSeconds * 1000 + canvas.bestMs);
	}

	@Test
	public void cASlowerTimeLeavesTheRecord() throws Exception
	{
		byte[] record = Phone.record("TRACK_0");
		int best = canvas.bestMinutes * 60000 + canvas.bestSeconds * 1000 + canvas.bestMs;
		lap(40000);
		assertTrue(Phone.title(232));
		assertTrue(canvas.placeMinutes[0] * 60000 + canvas.placeSeconds[0] * 1000 + canvas.placeMs[0] > best);
		assertEquals(best, canvas.bestMinutes * 60000 + canvas.bestSeconds * 1000 + canvas.bestMs);
		// The bytes must be equal, so the slower lap leaves the store untouched.
		assertArrayEquals(record, Phone.record("TRACK_0"));
	}

	/**
	 * Starts a race, waits for the green light, then drives at the given speed until mode becomes
	 * 5.
	 */
	static void lap( int speed ) throws Exception
	{
		Phone.press("SELECT");
		Phone.toGreenLight();
		assertEquals(1, canvas.carCount);
		Phone.drive(speed, 120, () -> canvas.mode == 5);
	}
}
