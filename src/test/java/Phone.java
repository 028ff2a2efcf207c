import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the game's Midlet in MicroEmulator without a window, and presses the phone's keys.
public class Phone
{
	public static Midlet midlet;

	// starts the Midlet with none of the game's record stores kept from an earlier run
	public static Midlet start()
	{
		// The emulator keeps each store as <name>.rs under a suite folder. The pattern matches
		// BMWF1_2005.rs and TRACK_0.rs to TRACK_9.rs only.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for(int i = 0; suites != null && i < suites.length; i++)
		{
			File[] stores = suites[i].listFiles();
			for(int j = 0; stores != null && j < stores.length; j++)
				if(stores[j].getName().matches("(BMWF1_2005|TRACK_\\d)\\.rs"))
					stores[j].delete();
		}
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come from the test class path.
			public InputStream getResourceAsStream( String name ) { return Phone.class.getResourceAsStream(name); }
		};
		DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
		Config.loadConfig(device, context);
		Common common = new Common(context);
		// --usesystemclassloader loads Midlet with the tests' own class loader; otherwise the cast
		// below throws ClassCastException and the tests see other static fields.
		common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--device", "siemens/device.xml", "Midlet")), device, J2SEDevice.class);
		common.initMIDlet(true);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	public static RaceCanvas canvas()
	{
		return (RaceCanvas) midlet.mainDisplayable;
	}

	public static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	// the pixels of the game canvas as paintFrame draws them now
	public static int[] screen()
	{
		// 132 x 176 is the device screen. The frame is painted into an off-screen image, not read
		// from the display.
		Image image = Image.createImage(132, 176);
		canvas().paintFrame(image.getGraphics());
		int[] pixels = new int[132 * 176];
		image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
		return pixels;
	}

	// whether the title at the top of the canvas has the width of the text of this id
	public static boolean title( int id )
	{
		int[] screen = screen();
		int left = 132;
		// This finds the leftmost white pixel in the top 20 rows.
		for(int i = 0; i < 20 * 132; i++)
			if((screen[i] & 0xFFFFFF) == 0xFFFFFF)
				left = Math.min(left, i % 132);
		// A centred title starts at 66 minus half its width: a text 40 wide starts at 46.
		return left == 66 - (canvas().textWidth(midlet.getString(id)) >> 1);
	}

	// the first record of a record store of the game, or null where there is no such store
	public static byte[] record( String store ) throws Exception
	{
		try
		{
			// With false a missing store throws and gives null; an existing store with no record
			// throws on getRecord.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		}
		catch(RecordStoreNotFoundException ex)
		{
			return null;
		}
	}

	// boots the game with no saved stores and opens the race menu on the canvas
	public static RaceCanvas raceMenu() throws Exception
	{
		start();
		// The result is ignored here; the check on the race menu below catches a failed start.
		waitFor(20, () -> canvas().loaded);
		press("5");
		waitFor(5, () -> current() instanceof List);
		choose((List) current(), 0);
		if(!waitFor(20, () -> current() == canvas() && canvas().sessionReady && canvas().mode == 8))
			throw new AssertionError("the race menu did not open");
		return canvas();
	}

	// boots the game and starts a single race on track slot 0, up to the green light
	public static RaceCanvas singleRace() throws Exception
	{
		raceMenu();
		// SELECT picks the single race, dismiss closes its first message, and SELECT again takes
		// track slot 0.
		press("SELECT");
		dismiss();
		press("SELECT");
		toGreenLight();
		return canvas();
	}

	// picks an item of a list with the centre key, once the list takes commands (500 ms apart)
	public static void choose( List list, int item ) throws Exception
	{
		// 600 ms is over the 500 ms the list needs before it takes commands.
		Thread.sleep(600);
		list.setSelectedIndex(item, true);
		press("SELECT");
	}

	// moves the cursor of the canvas menu to an item
	public static void cursor( int item ) throws Exception
	{
		// The item must exist in the menu, or this loop never ends.
		while(canvas().menuCursor != item)
			press("DOWN");
	}

	// presses the centre key on an open message and waits for it to close or give way to another
	public static void dismiss() throws Exception
	{
		if(!waitFor(3, () -> canvas().mode == 9))
			throw new AssertionError("no message is open");
		String shown = message();
		press("SELECT");
		// A message followed by one with other text counts as closed; the same text shown twice
		// fails.
		if(!waitFor(3, () -> canvas().mode != 9 || !message().equals(shown)))
			throw new AssertionError("the message stays open");
	}

	// the text of the open message, its lines joined by spaces
	public static String message()
	{
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < canvas().messageLines.size(); i++)
			text.append(i > 0 ? " " : "").append(canvas().messageLines.elementAt(i));
		return text.toString();
	}

	// a text as a message shows it, its line breaks made spaces
	public static String text( int id )
	{
		return midlet.getString(id).replace('\u00a7', ' ');
	}

	// closes the tutorial messages and the tyre choice until the start lights go out
	public static void toGreenLight() throws Exception
	{
		if(!waitFor(60, () ->
		{
			// The press happens inside the poll, so every open message is closed as it comes; each
			// press takes 240 ms.
			if(canvas().mode == 9)
				press("SELECT");
			return canvas().mode == 1;
		}))
			throw new AssertionError("the race did not start");
	}

	// types a code on the keypad
	public static void type( String digits ) throws Exception
	{
		for(int i = 0; i < digits.length(); i++)
			press(digits.substring(i, i + 1));
	}

	// once every car is on its first lap, the cheat puts the player on the last one; then gas to the line
	public static void finishWithCheat() throws Exception
	{
		RaceCanvas canvas = canvas();
		if(!waitFor(20, () ->
		{
			for(int i = 0; i < canvas.carCount; i++)
				if(canvas.cars[i].lap < 0 && i > 0)
					return false;
			return true;
		}))
			throw new AssertionError("the AI cars did not reach the line");
		type("16021942");
		drive(60000, 30, () -> canvas.mode == 5);
	}

	// drives the player's car round the track at about the given speed until the condition holds:
	// steers for the checkpoint two pieces ahead, gas below the speed, gas off above it
	public static void drive( int speed, double seconds, Callable<Boolean> until ) throws Exception
	{
		RaceCanvas canvas = canvas();
		Car car = canvas.cars[0];
		String steering = null;
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while(!until.call())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("the drive did not end");
			// Off the track, trackIndex is negative and segment gives the piece.
			int piece = car.trackIndex >= 0 ? car.trackIndex : car.segment;
			// Two checkpoints past the piece's own, wrapping at the end of the list.
			short[] target = canvas.checkpoints[(canvas.pieceGeometry[piece][2] + 2) % canvas.checkpoints.length];
			double dx = target[0] - (car.posX >> 10);
			double dy = target[1] - (car.posY >> 10);
			// atan2(dx, -dy) is 0 straight up and grows clockwise, because screen y grows
			// downward. Times 8/π gives 16 headings of 22.5°, and & 15 turns -1 into 15. A target
			// due right gives π/2, that is heading 4.
			int heading = (int) Math.round(Math.atan2(dx, -dy) * 8 / Math.PI) & 15;
			int turn = car.angleDelta(car.angle, heading);
			String wanted = turn < 0 ? "LEFT" : turn > 0 ? "RIGHT" : null;
			// A steering key is held across polls and changed only when the wanted turn changes.
			if(steering != null && !steering.equals(wanted))
				release(steering);
			if(wanted != null && !wanted.equals(steering))
				hold(wanted);
			steering = wanted;
			// Speed is set only on a straight heading and not while spinning. UP or DOWN is
			// pressed once, because holdingGas keeps the state between presses.
			if(canvas.mode == 1 && wanted == null && !car.spinning)
			{
				if(car.speed < speed && !car.holdingGas)
					press("UP");
				else if(car.speed > speed && car.holdingGas)
					press("DOWN");
			}
			Thread.sleep(40);
		}
		// This leaves no steering key held.
		if(steering != null)
			release(steering);
	}

	public static void hold( String name )
	{
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
	}

	public static void release( String name )
	{
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
	}

	// presses and releases a key of the phone by its name in the device profile (SOFT1, UP, SELECT, 5, ...)
	public static void press( String name ) throws Exception
	{
		hold(name);
		// 120 ms each way gives the game's loop time to see the key down and then up.
		Thread.sleep(120);
		release(name);
		Thread.sleep(120);
	}

	public static J2SEButton button( String name )
	{
		for(Object b : DeviceFactory.getDevice().getButtons())
			if(((J2SEButton) b).getName().equals(name))
				return (J2SEButton) b;
		// Soft keys are listed apart from the other buttons.
		for(Object b : DeviceFactory.getDevice().getSoftButtons())
			if(((J2SEButton) b).getName().equals(name))
				return (J2SEButton) b;
		throw new IllegalArgumentException(name);
	}

	// waits up to the given seconds for the condition to hold
	public static boolean waitFor( double seconds, Callable<Boolean> condition ) throws Exception
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while(System.currentTimeMillis() < end)
		{
			if(condition.call())
				return true;
			Thread.sleep(50);
		}
		// The condition is checked once more after the time runs out.
		return condition.call();
	}
}
