/*
 * Boots to the race menu and waits up to three seconds for a cached player of sound 250, then
 * checks that it is started and that no live player for sound 249 is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// The hints play through the phone's media player, cached one player a sound.
public class SoundTest
{
	@Test
	public void theMenuHintPlaysAndTheLoadingTuneIsReleasedWhenItStops() throws Exception
	{
		RaceCanvas canvas = Phone.raceMenu();
		assertTrue(Phone.waitFor(3, () -> player(canvas, 250) >= 0));
		int hint = player(canvas, 250);
		assertEquals(Player.STARTED, canvas.players[hint].getState());
		assertEquals("released by playerUpdate", -1, player(canvas, 249));
	}

	/**
	 * Scans the canvas's player cache. A slot counts only if both its sound id matches and its
	 * player is non-null, so a released slot gives -1.
	 */
	static int player( RaceCanvas canvas, int sound )
	{
		for(int i = 0; i < canvas.playerCount; i++)
			if(canvas.soundIds[i] == sound && canvas.players[i] != null)
				return i;
		return -1;
	}
}
