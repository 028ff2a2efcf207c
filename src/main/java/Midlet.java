import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Midlet extends MIDlet
{
	public boolean soundEnabled = true;
	public boolean musicEnabled;
	public boolean vibraEnabled;
	public boolean lightEnabled;
	public boolean pausePending;
	public Displayable mainDisplayable;
	public Command startCommand;
	public int recordCount;
	public String[] recordNames = new String[0];
	public int[] recordScores = new int[0];
	private static final Random random = new Random();
	private String[] strings;
	private RaceCanvas canvas;

	public void startApp()
	{
		// startApp runs again after every pause; the canvas is built only the first time, so a
		// resume keeps the race as it was.
		if(this.canvas != null)
			return;
		try
		{
			this.canvas = new RaceCanvas(this);
		}
		catch(IOException ex)
		{
			// startApp throws no checked exception here, so a failed load is rethrown unchecked,
			// keeping only its message text.
			throw new RuntimeException(ex.toString());
		}
		this.canvas.changeState(7);
	}

	public void pauseApp()
	{
		// Pausing only sets this flag; nothing is stopped here.
		this.pausePending = true;
	}

	public void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}

	public static String resourcePath( int id, String ext )
	{
		// For example, id 12 with "bin" gives "/12.bin".
		return "/" + id + "." + ext;
	}

	// the bytes of a resource of the jar, or null where there is none
	public static byte[] readResource( String path )
	{
		InputStream in = Midlet.class.getResourceAsStream(path);
		if(in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// A read of 0 bytes ends the loop as well as the end of the stream (-1).
			for(int n = in.read(buf); n > 0; n = in.read(buf))
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	public static byte[] loadBytes( int id )
	{
		return readResource(resourcePath(id, "bin"));
	}

	public static short[] loadShorts( int id )
	{
		// loadBytes gives null for a missing resource, and data.length then throws
		// NullPointerException.
		byte[] data = loadBytes(id);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Values are read big-endian, and an odd last byte is dropped: 7 bytes give 3 shorts.
		short[] values = new short[data.length / 2];
		try
		{
			for(int i = 0; i < values.length; i++)
				values[i] = in.readShort();
		}
		catch(IOException ex)
		{
		}
		return values;
	}

	public static int[] loadInts( int id )
	{
		byte[] data = loadBytes(id);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// 10 bytes give 2 ints; bytes past the last whole int are dropped.
		int[] values = new int[data.length / 4];
		try
		{
			for(int i = 0; i < values.length; i++)
				values[i] = in.readInt();
		}
		catch(IOException ex)
		{
		}
		return values;
	}

	// a whole number from 0 to n - 1
	public static int random( int n )
	{
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	// texts are kept in strings.txt, one "id=text" line each
	public String getString( int id )
	{
		if(this.strings == null)
		{
			// Ids in the file must be 0 to 299. A higher id or a non-number before "=" throws,
			// because only IOException is caught.
			this.strings = new String[300];
			try
			{
				String text = new String(readResource("/strings.txt"), "UTF-8");
				for(int start = 0; start < text.length(); )
				{
					int end = text.indexOf('\n', start);
					if(end < 0)
						end = text.length();
					// A "\r" before the line break stays at the end of the text.
					String line = text.substring(start, end);
					int eq = line.indexOf('=');
					// Lines with no "=", or with "=" first, are skipped.
					if(eq > 0)
						this.strings[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
					start = end + 1;
				}
			}
			catch(IOException ex)
			{
			}
		}
		// An id out of range, or one with no line in the file, gives null.
		return id >= 0 && id < this.strings.length ? this.strings[id] : null;
	}

	// a setting is kept in a record store named by its key, as its first record
	public String getSetting( String key )
	{
		try
		{
			// Opening with true creates an empty store, so even a read that returns null leaves
			// the store behind.
			RecordStore rs = RecordStore.openRecordStore(key, true);
			// Record ids start at 1, so the first record is id 1.
			String value = rs.getNumRecords() > 0 ? new String(rs.getRecord(1), "UTF-8") : null;
			rs.closeRecordStore();
			return value;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	// records are written at once, so flush needs no work of its own
	public void putSetting( String key, String value, boolean flush )
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes("UTF-8");
			// The first write adds the record that gets id 1; later writes replace it.
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception ex)
			{
			}
		}
	}

	// sounds kept as .bin resources are MIDI: loadSound takes 3 from this for the index of "audio/midi" in RaceCanvas.audioMimeTypes
	public int getAudioFormat()
	{
		return 3;
	}

	// the state that shows the high scores
	public int getScoreState( int score )
	{
		return 3;
	}
}
