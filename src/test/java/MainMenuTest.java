/*
 * Boots one emulated phone in boot() and runs its checks in name order, each reaching the main
 * list through openMainList. openMainList waits out the splash and presses a key only when the
 * list is not already shown, so any check can follow another. The z in the last check's name keeps
 * Exit last, because it ends the midlet the other checks share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The build-and-start jobs: splash, main list, Help, About, Exit, and the race menu on the canvas.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
	/**
	 * Shared by every check; zExit ends it.
	 */
	static Midlet midlet;

	@BeforeClass
	public static void boot() throws Exception
	{
		midlet = Phone.start();
	}

	static List openMainList() throws Exception
	{
		if(!(Phone.current() instanceof List))
		{
			// The canvas's loaded flag marks the end of the splash and loading, after which key 5
			// opens the list.
			assertTrue("splash and loading end", Phone.waitFor(20, () -> Phone.canvas().loaded));
			assertSame(Phone.canvas(), Phone.current());
			Phone.press("5");
			assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		}
		return (List) Phone.current();
	}

	@Test
	public void aKeyAfterTheSplashOpensTheMainList() throws Exception
	{
		List list = openMainList();
		assertEquals(midlet.getString(201), list.getTitle());
		// The list's four items in order have the texts 31, 2, 10 and 9; the last is Exit.
		String[] items = {midlet.getString(31), midlet.getString(2), midlet.getString(10), midlet.getString(9)};
		assertEquals(items.length, list.size());
		for(int i = 0; i < items.length; i++)
			assertEquals(items[i], list.getString(i));
	}

	@Test
	public void helpAndAboutOpenTheirFormsAndBackReturns() throws Exception
	{
		// items[i] pairs with titles[i]: item 1 opens the form titled by text 2, item 2 the one
		// titled by text 10, matching those items' own texts.
		int[] items = {1, 2};
		int[] titles = {2, 10};
		for(int i = 0; i < items.length; i++)
		{
			List list = openMainList();
			Phone.choose(list, items[i]);
			assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof Form));
			assertEquals(midlet.getString(titles[i]), Phone.current().getTitle());
			// Waits past the 500 ms that Phone.choose allows between commands before the soft key
			// is pressed.
			Thread.sleep(600);
			Phone.press("SOFT1");
			assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		}
	}

	@Test
	public void startOpensTheRaceMenuWhereUpAndDownMoveTheCursor() throws Exception
	{
		List list = openMainList();
		Phone.choose(list, 0);
		RaceCanvas canvas = Phone.canvas();
		// sessionReady together with mode 8 marks the race menu open, as Phone.raceMenu waits for
		// it.
		assertTrue(Phone.waitFor(20, () -> Phone.current() == canvas && canvas.sessionReady && canvas.mode == 8));
		assertEquals(208, canvas.menuId);
		// the menu is drawn: its background, and its title in the font's white glyphs
		int[] screen = Phone.screen();
		// The image is 132 wide, so index 30 * 132 + 2 is the pixel at x 2, y 30; the mask drops
		// alpha.
		assertEquals(0x2F4C84, screen[30 * 132 + 2] & 0xFFFFFF);
		boolean title = false;
		// The first 20 rows, 2640 pixels, must hold at least one white pixel of the title.
		for(int i = 0; i < 20 * 132; i++)
			title |= (screen[i] & 0xFFFFFF) == 0xFFFFFF;
		assertTrue(title);
		assertEquals(0, canvas.menuCursor);
		Phone.press("DOWN");
		assertTrue(Phone.waitFor(2, () -> canvas.menuCursor == 1));
		// From item 1, the first UP goes to 0 and the second wraps to the last item.
		Phone.press("UP");
		Phone.press("UP");
		assertTrue(Phone.waitFor(2, () -> canvas.menuCursor == canvas.menuItems.length - 1));
		// the race menu's Back returns to the main list
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
	}

	@Test
	public void zExitAsksFirstCancelReturnsAndOkEndsTheMidlet() throws Exception
	{
		List list = openMainList();
		Phone.choose(list, list.size() - 1);
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof Form));
		assertEquals(midlet.getString(9), Phone.current().getTitle());
		Thread.sleep(600);
		// SOFT1 cancels the Exit form and SOFT2 confirms it.
		Phone.press("SOFT1");
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof List));
		list = openMainList();
		Phone.choose(list, list.size() - 1);
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof Form));
		Thread.sleep(600);
		Phone.press("SOFT2");
		// Once the midlet has ended, the bridge no longer reports it as current.
		assertTrue(Phone.waitFor(5, () -> MIDletBridge.getCurrentMIDlet() != midlet));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
