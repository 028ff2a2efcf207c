/*
 * Writes a saved record into BMWF1_2005 right after Phone.start has deleted the stores of earlier
 * runs, then lets the game load. It checks that the game reads back the trophy byte, skips the
 * message marked as seen and, on showing another message, saves its flag next to the old one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Trophies and tutorial flags come back from the store BMWF1_2005 and go back into it.
public class SavedProgressTest
{
	@Test
	public void aSavedCupAndSeenMessagesComeBackAndNewOnesAreSaved() throws Exception
	{
		Phone.start();
		// what an earlier run saved: cup 1 won (time trial open), the single race message seen
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Trophy byte 5 is bits 1 and 4; 0x400 marks the single race message as seen.
		out.writeByte(1 | 4);
		out.writeShort(0x400);
		RecordStore rs = RecordStore.openRecordStore("BMWF1_2005", true);
		// Three bytes: the trophy byte and the two-byte flags.
		rs.addRecord(bytes.toByteArray(), 0, 3);
		rs.closeRecordStore();

		RaceCanvas canvas = Phone.canvas();
		Phone.waitFor(20, () -> canvas.loaded);
		Phone.press("5");
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof javax.microedition.lcdui.List));
		Phone.choose((javax.microedition.lcdui.List) Phone.current(), 0);
		assertTrue(Phone.waitFor(20, () -> canvas.sessionReady && canvas.mode == 8));
		assertEquals(5, canvas.trophyFlags);
		Phone.press("SELECT");
		// With 0x400 set, SELECT goes straight to track select, mode 4.
		assertTrue("no first-race message again", Phone.waitFor(3, () -> canvas.mode == 4));
		Phone.press("SOFT1");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 8));
		// Item 2 now shows text 260 instead of the lock text 228.
		Phone.cursor(2);
		Phone.press("SELECT");
		assertTrue(Phone.waitFor(3, () -> canvas.mode == 9));
		assertEquals(Phone.text(260), Phone.message());
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("BMWF1_2005")));
		assertEquals(5, saved.readByte());
		// 0x400 | 0x800 = 0xC00: the old flag is kept and 0x800 is added for the message just
		// shown.
		assertEquals(0x400 | 0x800, saved.readShort());
	}
}
