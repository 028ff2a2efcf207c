import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

// Leaving a race for the main list and coming back, the phone hiding the game, and the way to the race menu.
public class LeaveRaceTest
{
	@Test
	public void theRaceWaitsWhileTheMainListOrAnotherScreenIsShown() throws Exception
	{
		RaceCanvas canvas = Phone.singleRace();
		// This lets the race run for a while before it is left.
		Thread.sleep(500);
		Phone.press("SOFT1");
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		List list = (List) Phone.current();
		assertEquals(Phone.midlet.getString(0), list.getString(0));
		assertEquals(Phone.midlet.getString(40), list.getString(1));
		int ticks = canvas.totalTicks;
		Thread.sleep(500);
		// While the main list is shown, no tick passes.
		assertEquals("the race waits", ticks, canvas.totalTicks);
		Phone.choose(list, 0);
		assertTrue("back in the same race", Phone.waitFor(5, () -> Phone.current() == canvas && canvas.totalTicks > ticks));
		assertEquals(1, canvas.mode);
		// Ticks do not pile up while the race waits; it only carries on after coming back.
		assertTrue(canvas.totalTicks < ticks + 1000);

		// another screen hides the game: its thread stops; shown again, it starts and opens the main list
		Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
		// A hidden canvas drops its loop thread.
		assertTrue(Phone.waitFor(3, () -> canvas.loopThread == null));
		int hidden = canvas.totalTicks;
		Display.getDisplay(Phone.midlet).setCurrent(canvas);
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		assertEquals(Phone.midlet.getString(0), ((List) Phone.current()).getString(0));
		// While the canvas is hidden and the list is open, no tick passes.
		assertEquals(hidden, canvas.totalTicks);

		// the main list's second item asks first, then opens the race menu
		Phone.choose((List) Phone.current(), 1);
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof Form));
		assertEquals(Phone.midlet.getString(40), Phone.current().getTitle());
		// Form commands are only taken 500 ms after the form is shown.
		Thread.sleep(600);
		Phone.press("SOFT2");
		assertTrue(Phone.waitFor(5, () -> Phone.current() == canvas && canvas.mode == 8));
		assertEquals(208, canvas.menuId);
	}
}
